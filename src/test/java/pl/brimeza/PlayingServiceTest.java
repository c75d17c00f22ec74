/*
 * Checks the PlayingService paths that do not go through Player: its foreground notification and
 * that notification's actions. It also checks the interruptions that stop playback (a ringing
 * call, a headset unplug, lost audio focus) and the media button that starts it again. Each step
 * fires the platform event through Robolectric and idles the main looper before asserting the
 * service state.
 */
package pl.brimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;

public class PlayingServiceTest extends Radio {

    @Test
    public void notificationShowsTheShowAndItsActionsWork() throws Exception {
        streams();
        open(1);
        // The fields are set directly and foreground is called to rebuild the notification from
        // them.
        service.nadaje = "DJ Ania";
        service.audycja = "Poranek";
        service.foreground();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DJ Ania", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Poranek", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Zatrzymaj", notification.actions[0].title.toString());

        // The first action stops playback without stopping the service.
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(PlayingService.NONE, service.state);

        // The content intent must start both the station list and the station's screen for the
        // station that was playing.
        notification.contentIntent.send();
        idle();
        // The latest first: the station's screen over the station list.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("position", -1));
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The second action of the current notification stops the service itself.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        assertEquals(PlayingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // waitFor sleeps for real between idles, so the service gets time to post its runnable
        // again before onDestroy is called.
        waitFor(() -> service.handler.hasCallbacks(service.runnable));
        service.onDestroy(); // as the OS does once it is stopped
        assertFalse(service.handler.hasCallbacks(service.runnable));
    }

    @Test
    public void callUnpluggedHeadsetAndLostFocusStopAndMediaButtonToggles() {
        streams();
        open(0);
        // No idle is needed: Robolectric delivers the call state to registered listeners at once.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertEquals(PlayingService.NONE, service.state);

        // Playback is stopped at this point, so the button press starts it again.
        mediaButton();
        assertEquals(PlayingService.PLAYING, service.state);
        // A headset plug broadcast with state 0 means the headset was removed.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(PlayingService.NONE, service.state);

        mediaButton();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener given with the last focus request gets a permanent loss and must stop
        // playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlayingService.NONE, service.state);
    }

    /** A headset key press, as the OS hands it to the registered media button receiver. */
    private void mediaButton() {
        // The explicit component sends the event only to MediaButtonReceiver. A down event alone
        // is enough, because up events are ignored.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle();
    }
}
