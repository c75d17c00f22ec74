/*
 * Drives Player through Robolectric against the single PlayingService that Radio binds. The tests
 * cover the station's title and bar colour, the play button, the volume bar both ways, the link
 * buttons, the recordings and about menus, the exit dialog, the no-network dialog and switching
 * stations. The helpers opened and exitDialog click a menu item and hand back what it produced.
 * queued looks into the main looper's message list to see whether a callback is still pending.
 * idle after each step runs the work that Player and the service post to the main looper.
 */
package pl.brimeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends Radio {

    @Test
    public void stationScreenPlaysItsStationAndTogglesWithTheButton() {
        // Without media info for the streams, preparing fails, so the tests that need playback
        // register it first.
        streams();
        Player player = open(1);
        // Radio hands this service to bindService, so Player must end up holding that exact
        // instance.
        assertSame(service, player.service);
        assertEquals("Kanał 2", player.getTitle().toString());
        // The action bar's background is read by reflection. It must carry the colour from the
        // station's style.
        ColorDrawable bar = ReflectionHelpers.getField(player.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(app.getResources().getColor(R.color.kanal2), bar.getColor());

        assertEquals(PlayingService.PLAYING, service.state);
        // While playing, the button shows the Stopwatch time in mm:ss form instead of a label.
        assertTrue(player.button.getText().toString().matches("\\d\\d:\\d\\d"));
        player.button.performClick();
        // The stop runs through posted work, so the looper is idled before the state is checked.
        idle();
        assertEquals(PlayingService.NONE, service.state);
        assertEquals("Odtwarzaj", player.button.getText().toString());
    }

    @Test
    public void volumeBarSetsAndFollowsTheMusicVolume() {
        Player player = open(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A right key on the bar raises its progress by one step. Player must pass that step on to
        // the music stream volume.
        player.volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Elsewhere: the OS stores the new volume in the system settings, which notifies observers.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A volume change made outside the app reaches Player only through this settings URI. The
        // idle lets the observer's callback run, and the bar must then follow.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle();
        assertEquals(2, player.volume.getProgress());
    }

    @Test
    public void linksOpenTheStationAddressOrSayThereIsNone() {
        Player player = open(2);
        player.ramowka.performClick();
        // Each link button starts a view intent whose data is the station's address for that link.
        assertEquals(U.stations()[2].ramowka, shadowOf(player).getNextStartedActivity().getDataString());

        player.czat.performClick();
        // Station 2 has a null czat address, so nothing starts and a toast explains why.
        assertNull(shadowOf(player).getNextStartedActivity());
        assertEquals("Brak adresu dla tego kanału", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingsMenuListsSavedRecordingsOrSaysThereAreNone() throws Exception {
        Player player = open(0);
        shadowOf(player).clickMenuItem(R.id.recordings);
        // With no saved files, the menu item shows a toast and opens no screen.
        assertEquals("Brak zapisanych nagrań", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getNextStartedActivity());

        // createNewFile returning true also confirms the file did not exist already.
        assertTrue(new File(U.recordings_dir(), "DJ - Audycja (2026.12.16 10.00.00).mp3").createNewFile());
        Intent next = opened(player, R.id.recordings);
        assertEquals(Nagrania.class.getName(), next.getComponent().getClassName());
        Nagrania nagrania = Robolectric.buildActivity(Nagrania.class, next).setup().get();
        // The only file is item 0 of the sorted list.
        assertEquals("DJ - Audycja (2026.12.16 10.00.00).mp3", list(nagrania).getAdapter().getItem(0));
    }

    @Test
    public void menuOpensAboutPagesSharingAndUpCloses() {
        Player player = open(0);
        shadowOf(player).clickMenuItem(R.id.info);
        assertEquals("O aplikacji", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals("http://radio.example", opened(player, R.id.website).getDataString());
        assertTrue(opened(player, R.id.yt).getDataString().startsWith("https://www.youtube.com/"));
        assertEquals("https://facebook.com/radiostation", opened(player, R.id.fb).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertTrue(opened(player, R.id.fb).getDataString().startsWith("fb://page/"));

        // Sharing starts a chooser. EXTRA_INTENT holds the inner send intent with the share text.
        Intent share = opened(player, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // SuperActiviy enabled the up arrow, and up must finish the screen.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
    }

    /**
     * Returns the intent the item started, or null when it started none.
     */
    private static Intent opened(Player player, int item) {
        shadowOf(player).clickMenuItem(item);
        return shadowOf(player).getNextStartedActivity();
    }

    @Test
    public void exitDialogExitsHidesOrCancels() {
        streams();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Player player = open(0);

        // The neutral button only closes the dialog, so the station screen stays open.
        exitDialog(player).getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(player.isFinishing());

        // The negative button closes both screens through their static handles but leaves playback
        // running.
        exitDialog(player).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(player.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(PlayingService.PLAYING, service.state);

        Player again = open(0);
        // The positive button stops playback and also stops the service.
        exitDialog(again).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(again.isFinishing());
        assertEquals(PlayingService.NONE, service.state);
        assertEquals(PlayingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Opens the exit dialog from the menu and checks by its title that it is the right one.
     */
    private static MaterialDialog exitDialog(Player player) {
        shadowOf(player).clickMenuItem(R.id.exit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wyjście", dialog.getTitleView().getText().toString());
        return dialog;
    }

    @Test
    public void withoutNetworkTheDialogExitsOnClose() {
        // A null network info makes U.isConnected false, so Player opens the no-connection dialog
        // instead of playing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Player player = open(0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Brak połączenia", dialog.getTitleView().getText().toString());
        // Dismissing that dialog, however it happens, must finish the screen once posted work has
        // run.
        dialog.dismiss();
        idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void anotherStationStopsTheFirstAndPlaysItself() {
        streams();
        // The intent has no position extra, and playback must start all the same.
        ActivityController<Player> first = Robolectric.buildActivity(Player.class, new Intent(app, Player.class)).setup();
        idle();
        assertEquals(PlayingService.PLAYING, service.state);
        open(1);
        assertEquals(PlayingService.PLAYING, service.state);
        // The second screen switches the service to station 1 rather than leaving the first one
        // playing.
        assertEquals(1, service.playing_position);
        // The player's source is the station's address and port, matching what streams registered.
        assertEquals(DataSource.toDataSource("http://radio.example:8002"), shadowOf(service.mp).getDataSource());

        // Closed, it stops its label refresh.
        first.destroy();
        idle();
        // After destroy, the first screen's refresh runnable must no longer sit in the main queue.
        assertFalse(queued(first.get().runnable));

        // Another station while one still loads.
        app.sendBroadcast(new Intent(PlayingService.ACTION_CHANGE_CHANNEL).putExtra("position", 0));
        // Two changes are sent back to back before any work runs. The service must end on the last
        // one.
        app.sendBroadcast(new Intent(PlayingService.ACTION_CHANGE_CHANNEL).putExtra("position", 2));
        idle();
        assertEquals(DataSource.toDataSource("http://radio.example:8004"), shadowOf(service.mp).getDataSource());
    }

    private static boolean queued(Runnable runnable) {
        // Walks the queue's private mMessages linked list through each message's next field by
        // reflection. It returns true as soon as one message's callback is the given runnable.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() == runnable) return true;
        return false;
    }
}
