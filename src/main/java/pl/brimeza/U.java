/*
 * Gathers the static helpers. The station table is built on the first call and reused after that.
 * Error logs are files under files/logi, which uploadFile later sends one at a time. post and
 * uploadFile both go through send, which opens a POST, sets both timeouts and writes the whole
 * body before the caller reads the answer.
 */
package pl.brimeza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers: the station table, the recordings folder, the network check, error logs and the
 * HTTP calls to the stats and log servers.
 */
class U {

	static final String LOG_SERVER = "http://radio.example/logi/upload.php";

	private static Station[] stations;

	static Station[] stations() {
		// Built lazily without locking. Each Station's first argument is its index, and Main uses
		// it to address picture slots.
		if (stations == null) stations = new Station[]{
				new Station(0, "Kanał 1", "radio.example", 8000, "http://radio.example:8000/stats",
						"http://radio.example/ramowka/1", "http://radio.example/pozdrowienia/1", "http://radio.example/czat/1", "http://radio.example/lista/1", "http://radio.example:8000/;",
						R.drawable.kanal1, R.style.Kanal1, "http://radio.example/kanal1.html", "http://radio.example/"),
				new Station(1, "Kanał 2", "radio.example", 8002, "http://radio.example:8002/stats",
						"http://radio.example/ramowka/2", "http://radio.example/pozdrowienia/2", "http://radio.example/czat/2", "http://radio.example/lista/2", "http://radio.example:8002/;",
						R.drawable.kanal2, R.style.Kanal2, "http://radio.example/kanal2.html", "http://radio.example/"),
				// This station has no chat.
				new Station(2, "Kanał 3", "radio.example", 8004, "http://radio.example:8004/stats",
						"http://radio.example/ramowka/3", "http://radio.example/pozdrowienia/3", null, "http://radio.example/lista/3", "http://radio.example:8004/;",
						R.drawable.kanal3, R.style.Kanal3, "http://radio.example/kanal3.html", "http://radio.example/")
		};
		return stations;
	}

	static File recordings_dir() {
		// The mkdirs result is ignored, because it is also false when the folder already exists.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Radio");
		dir.mkdirs();
		return dir;
	}

	static boolean isConnected(Context context) {
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Writes the stack trace to a new file in files/logi, which Report uploads. */
	static void extractLogToFile(Context context, Exception e) {
		File dir = new File(context.getFilesDir(), "logi");
		dir.mkdirs();
		// The millisecond prefix orders logs by time. createTempFile adds its own unique part, so
		// two logs in the same millisecond still get distinct names.
		try (PrintWriter out = new PrintWriter(new FileOutputStream(File.createTempFile("log_" + System.currentTimeMillis() + "_", ".txt", dir)))) {
			out.println(new Date());
			e.printStackTrace(out);
		} catch (IOException io) {
			// A log that cannot be written is only printed to standard error. The exception passed
			// in is not rethrown.
			io.printStackTrace();
		}
	}

	/** Sends params as a form POST and returns the response body. */
	static String post(String url, Map<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (body.length() > 0) body.append('&');
			// Keys and values are form-encoded, and a null value becomes the text "null". Example:
			// a=1 and b="x y" give a=1&b=x+y, in the map's iteration order.
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = send(url, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
		try {
			// An error status makes getInputStream throw an IOException, so callers see failures
			// as exceptions. disconnect runs either way.
			return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	/** Sends one log file to the log server and deletes it once the server has accepted it. */
	static void uploadFile(File file) throws IOException {
		// The encoded file name goes in the query. The whole file is read into memory as the body.
		HttpURLConnection connection = send(LOG_SERVER + "?name=" + URLEncoder.encode(file.getName(), "UTF-8"), "text/plain", FileUtils.readFileToByteArray(file));
		int code = connection.getResponseCode();
		connection.disconnect();
		// Any status other than 200 leaves the file on disk. The file also stays when
		// getResponseCode throws, so a later run retries it.
		if (code != HttpURLConnection.HTTP_OK) throw new IOException("Serwer logów odrzucił " + file.getName() + ": " + code);
		FileUtils.forceDelete(file);
	}

	private static HttpURLConnection send(String url, String type, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", type);
		// Closing the stream finishes the request body before the caller reads the status or the
		// response.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		return connection;
	}
}
