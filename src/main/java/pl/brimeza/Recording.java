/*
 * Saves the playing stream to an mp3 file on a background thread until stopRecording is called or
 * the stream ends, then has the media scanner index the file and shows the result as a toast. On
 * KitKat and later it writes an HTTP/1.0 request over a raw socket with Icy-MetaData 0, so the
 * server sends only audio. The volatile running flag is set from the main thread and read by the
 * copy loop.
 */
package pl.brimeza;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Recording extends AsyncTask<Integer, Void, String> {

	private volatile boolean running = false;
	private Context ctx;
	private String name;
	private String url;
	private File file;

	Recording(Context ctx, String name, String url) {
		this.ctx = ctx;
		this.name = name;
		this.url = url;
	}

	Stopwatch timer = new Stopwatch();

	@Override
	public String doInBackground(Integer... integers) {
		running = true;
		String date = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss").format(new Date());
		// A name "A - B" becomes "A - B (yyyy.MM.dd HH.mm.ss).mp3"; slashes and separators turn
		// into underscores so the name cannot create directories.
		file = new File(U.recordings_dir(), (name + " (" + date + ").mp3").replace('/', '_').replace(File.separatorChar, '_'));
		Socket socket = null;
		try {
			URL obj = new URL(url);

			InputStream in;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				in = obj.openStream();
			} else {
				// A URL without a port falls back to the scheme's default, 80 for http.
				socket = new Socket(obj.getHost(), obj.getPort() < 0 ? obj.getDefaultPort() : obj.getPort());
				socket.getOutputStream().write((
						"GET " + (obj.getFile().isEmpty() ? "/" : obj.getFile()) + " HTTP/1.0\r\n" +
								"user-agent: WinampMPEG/5.09\r\n" +
								"Icy-MetaData: 0\r\n" +
								"Connection: keep-alive\r\n" +
								"\r\n").getBytes());
				in = socket.getInputStream();
				// Skips the answer's headers: only the audio is saved.
				for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); )
					if (c != '\r') last = c;
			}

			FileOutputStream out = new FileOutputStream(file);
			int by;
			timer.start();
			// Bytes are copied one at a time, and running is checked after each read, so a stop
			// takes effect once the next byte arrives.
			while ((by = in.read()) != -1 && running) {
				out.write(by);
			}
			out.flush();
			out.close();
			if (socket != null) socket.close();
			timer.stop();
			// The client scans the file on connect and disconnects when the scan completes, so it
			// appears in media apps.
			mediaScannerConnection = new MediaScannerConnection(ctx.getApplicationContext(), scannerClient);
			mediaScannerConnection.connect();
			return "Zapisano nagranie!";
		} catch (Exception ex) {
			timer.stop();
			ex.printStackTrace();
			// Any failure becomes the toast text, including the exception message.
			return "Wystąpił błąd: " + ex.getMessage();
		}
	}

	@Override
	public void onPostExecute(String result) {
		Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
	}

	void stopRecording() {
		running = false;
	}

	private MediaScannerConnection mediaScannerConnection;
	private MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mediaScannerConnection.disconnect();
		}
	};
}
