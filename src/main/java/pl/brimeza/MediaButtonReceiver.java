/*
 * Turns each media-button key press into one PlayingService.ACTION_START_STOP broadcast, so a
 * headset key toggles playback.
 */
package pl.brimeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/** Media buttons (a headset's, or those the media session hands on) toggle play/stop. */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent with no key event yields null here and is ignored.
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press sends a down and an up event: only the down one toggles.
		if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
			context.sendBroadcast(new Intent(PlayingService.ACTION_START_STOP));
	}
}
