/*
 * Schedules a periodic job every 30 minutes, with a 10-minute flex window, that runs only on a
 * connected network and uploads the log files. The job reports success only when the device is
 * online and every upload succeeds. setUpdateCurrent replaces an existing schedule under this tag
 * instead of adding another.
 */
package pl.brimeza;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class ReportJob extends Job {

	static final String TAG = "ReportJob";

	@Override
	protected Result onRunJob(Params params) {
		Context ctx = getContext();
		if (U.isConnected(ctx) && Report.executeSync(ctx)) {
			return Result.SUCCESS;
		}
		return Result.FAILURE;
	}

	static void scheduleAdvancedJob() {
		new JobRequest.Builder(TAG)
				.setRequiresCharging(false)
				.setRequiresDeviceIdle(false)
				.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
				.setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(10))
				.setRequirementsEnforced(true)
				.setUpdateCurrent(true)
				.build()
				.schedule();
	}

}
