/*
 * Runs once per process start: gives android-job a creator that builds a ReportJob only for
 * ReportJob.TAG and returns null for other tags, then schedules that job.
 */
package pl.brimeza;

import android.app.Application;

import com.evernote.android.job.JobManager;

/** Registers ReportJob with android-job and schedules the periodic upload of error logs. */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		JobManager.create(this).addJobCreator(tag -> ReportJob.TAG.equals(tag) ? new ReportJob() : null);
		ReportJob.scheduleAdvancedJob();
	}
}
