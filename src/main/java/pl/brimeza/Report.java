/*
 * Uploads every file in the app's "logi" folder through U.uploadFile, either on a background
 * thread or synchronously through executeSync.
 */
package pl.brimeza;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class Report extends AsyncTask<String, String, Boolean> {

	private Context context;

	Report(Context context) {
		this.context = context;
	}

	@Override
	public Boolean doInBackground(String... strings) {
		return executeSync(context);
	}

	static Boolean executeSync(Context context) {
		try {
			// A missing folder makes listFiles return null and the loop throw, which is caught and
			// gives false; one failed upload skips the rest.
			for (File logfile : new File(context.getFilesDir() + "/logi").listFiles()) {
				U.uploadFile(logfile);
			}
			return true;
		} catch (Exception ignore) {
		}
		return false;
	}

}
