/*
 * Runs the paths that reach servers against the StandIn process, which is started before each test
 * and destroyed after it. They are the stats fetch that fills Player's labels, the picture
 * addresses taken from station pages, a recording of a real stream, and the scheduled job that
 * uploads error logs. Background threads run for real here, so checks poll with waitFor instead of
 * a single idle.
 */
package pl.brimeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.v21.PlatformJobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs that reach outside servers, against stubs/StandIn.java. */
public class StandInTest extends Radio {
    File uploads;
    Process standIn;

    @Before
    public void standInUp() throws Exception {
        // A fresh temporary folder per test. StandIn stores received log files there.
        uploads = Files.createTempDirectory("logi").toFile();
        standIn = standIn(uploads);
    }

    @After
    public void standInDown() throws Exception {
        standIn.destroy();
        // Waiting for the exit keeps the next test's StandIn from starting while this one still
        // runs. The log test also calls this early, and destroy and waitFor on a process that has
        // already exited return at once.
        standIn.waitFor();
    }

    @Test
    public void nowPlayingAndPicturesComeFromTheStatsServiceAndStationPages() throws Exception {
        streams();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Player player = open(0);
        // The fetch runs in the background. The label shows the value with a "Nadaje: " prefix.
        waitFor(() -> player.nadaje.getText().toString().equals("Nadaje: DJ Ania"));
        assertEquals("Poranek z przebojami", player.audycja.getText().toString());
        assertEquals("Utwór: Zespół Próbny - Piosenka testowa", player.utwor.getText().toString());
        // Picture addresses come from the station pages. Slots 0 and 2 are checked here.
        assertEquals("http://radio.example/img/kanal1.png", service.icon_urls[0]);
        assertEquals("http://radio.example/img/kanal3.png", service.icon_urls[2]);
        // The service must hand the same addresses to Main's updateUI.
        assertArrayEquals(service.icon_urls, main.icon_urls);

        service.nadaje = "";
        player.nadaje.setText("");
        // The values are blanked and 15 s of main-looper time are advanced, so the next scheduled
        // fetch runs and must fill the label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> player.nadaje.getText().toString().equals("Nadaje: DJ Ania"));
    }

    @Test
    public void recordingKeepsTheStreamWhilePlaying() throws Exception {
        streams();
        Player player = open(0);
        // open(0) already plays, so this click stops playback. Recording is then refused with a
        // toast.
        player.button.performClick();
        idle();
        player.nagrywaj.performClick();
        idle();
        assertEquals("Najpierw rozpocznij odtwarzanie!", ShadowToast.getTextOfLatestToast());

        player.button.performClick();
        // Recording waits until the show name is known, because the file name uses it.
        waitFor(() -> service.state == PlayingService.PLAYING && service.audycja.equals("Poranek z przebojami"));
        player.nagrywaj.performClick();
        // Exactly one file must appear, and it must grow past 4000 bytes taken from the stream.
        waitFor(() -> {
            File[] files = U.recordings_dir().listFiles();
            return files.length == 1 && files[0].length() > 4000;
        });
        open(0); // The same station again: the recording goes on.
        // Half a second of real time lets the recording keep writing. The idle then refreshes the
        // button, which must still show a running time.
        Thread.sleep(500);
        idle();
        assertTrue(player.nagrywaj.getText().toString().matches("\\d\\d:\\d\\d"));
        player.nagrywaj.performClick();
        waitFor(() -> "Zapisano nagranie!".equals(ShadowToast.getTextOfLatestToast()));

        File recording = U.recordings_dir().listFiles()[0];
        // The file name starts with the performer and the show as the stats gave them, then the
        // opening bracket of the time.
        assertTrue(recording.getName().startsWith("DJ Ania - Poranek z przebojami ("));
        String audio = new String(Files.readAllBytes(Paths.get("stubs/audio.mp3")), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so this compares bytes. The recording must begin
        // with the first 4000 bytes of the served file.
        assertTrue(new String(Files.readAllBytes(recording.toPath()), StandardCharsets.ISO_8859_1).startsWith(audio.substring(0, 4000)));
    }

    @Test
    public void failedStartsAreLoggedAndTheScheduledJobUploadsOrKeepsTheLogs() throws Exception {
        File logs = new File(app.getFilesDir(), "logi");
        open(0); // No media info for the stream: MediaPlayer refuses it, as it does an unreachable one.
        // The name of the one log is kept so it can be found among the uploads.
        String log = logs.list()[0];
        // With StandIn up, every log is accepted and deleted, so the log folder ends up empty.
        assertEquals(Job.Result.SUCCESS, runReportJob());
        assertEquals(0, logs.list().length);
        // The upload keeps the file name and holds the stack trace from the failed start.
        assertTrue(new String(Files.readAllBytes(new File(uploads, log).toPath())).contains("at pl.brimeza.PlayingService.startPlaying"));

        // With StandIn stopped, the next upload cannot connect.
        standInDown();
        // This failed start writes a second log.
        open(1);
        // The next run is due one period later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(Job.Result.FAILURE, runReportJob());
        // The job fails and the log stays for a later run.
        assertEquals(1, logs.list().length);
    }

    /** What the OS does when the scheduled job is due: PlatformJobService gets the job's parameters. */
    private Job.Result runReportJob() throws Exception {
        // Picks the pending job that android-job gave to PlatformJobService.
        JobInfo job = null;
        for (JobInfo pending : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (pending.getService().getClassName().equals(PlatformJobService.class.getName())) job = pending;
        // JobParameters has no public constructor, so it is built by reflection. The job's id and
        // extras are passed, with empty values elsewhere, and the argument list must match the
        // constructor's parameter types exactly.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null), ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()), ClassParameter.from(Bundle.class, job.getTransientExtras()),
                ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
        // ReportJob must be scheduled as a periodic job.
        assertTrue(job.isPeriodic());
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        // True means the job goes on asynchronously after onStartJob returns.
        assertTrue(service.onStartJob(params));
        // Polls until the job reports that it is finished.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // Reads the result JobManager recorded under this job's id.
        return JobManager.instance().getAllJobResults().get(job.getId());
    }
}
