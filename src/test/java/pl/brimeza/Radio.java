/*
 * Base of every test class. Before each test it creates one PlayingService and registers its
 * binder, so any bindService call from the screens reaches that instance. After each test it
 * clears the Glide and JobManager singletons. The helpers register playable streams, open screens,
 * pull the list out of a screen, advance the paused main looper and wait for background work. They
 * also start the StandIn process that the network tests talk to.
 */
package pl.brimeza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.bumptech.glide.Glide;
import com.evernote.android.job.JobManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: the service is created and handed to bindService as the OS
 * would, streams get media info (there is no audio device), and the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Radio {
    /**
     * Robolectric's application for the current test. Each test gets a fresh one.
     */
    final Application app = RuntimeEnvironment.getApplication();
    PlayingService service;

    @Before
    public void bindable() {
        // setupService runs onCreate, so service.mp exists by the next line.
        service = Robolectric.setupService(PlayingService.class);
        // The emulating behaviour is chosen for calls made in an invalid player state, instead of
        // the shadow's default.
        shadowOf(service.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Every bindService for this component gets this binder, so the screens and the tests
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayingService.class), service.onBind(null));
    }

    @After
    public void singletons() {
        // These singletons outlive a test. Clearing them keeps the next test from reusing objects
        // tied to the previous application.
        Glide.tearDown();
        // destroy is reached by reflection.
        ReflectionHelpers.callInstanceMethod(JobManager.instance(), "destroy");
    }

    /** Every station's stream can be prepared. */
    static void streams() {
        for (Station station : U.stations())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://" + station.address + ":" + station.port), new MediaInfo(3600000, 0));
    }

    Player open(int position) {
        // setup runs create, start and resume. The idle then runs what those posted, such as the
        // bind and the start of playback.
        Player player = Robolectric.buildActivity(Player.class, new Intent(app, Player.class).putExtra("position", position)).setup().get();
        idle();
        return player;
    }

    /** The list that Main and Nagrania show as their whole screen. */
    static ListView list(Activity screen) {
        // The first child of the content frame is the view passed to setContentView.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs what is due on the main looper, Player's 250 ms refresh included. */
    static void idle() {
        // Advances the paused main looper by 300 ms, which is more than one 250 ms refresh. Work
        // delayed by no more than that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Idles the main looper until the condition holds, while background work runs for real. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 s of real time. Between checks it sleeps 50 ms and idles the main
        // looper.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Starts stubs/StandIn.java, with the key this JVM trusts, and waits until it serves. */
    static Process standIn(File uploads) throws Exception {
        // Runs the single source file with this JVM's java launcher. Its arguments are the stubs
        // folder, the trust store path and password, and the folder to put uploads in. Errors go
        // straight to the test output.
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandIn.java", "stubs",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"), uploads.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the first line of output. A missing line, or one without "gotowy", fails
        // the test.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue("StandIn did not start", line != null && line.contains("gotowy"));
        return standIn;
    }
}
