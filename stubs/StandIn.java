/*
 * Stand-in for the radio's outside servers, for the tests and the start (README): the station
 * streams (ICY on each station's port), the https stats service (stations.tsv), the station pages
 * and pictures (files in www/) and the log server (keeps each upload as a file), on 127.0.0.1.
 * Run from the project's root: java stubs/StandIn.java stubs KEYSTORE PASSWORD UPLOAD_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Main reads stations.tsv, binds a loopback socket on each station's port and starts its looping
 * ICY stream, then serves www files and log uploads on port 80, and last the TLS stats handler on
 * 443, printing its ready line only once all have started. The stats handler finds a station in
 * the same map by the ip and port fields of its form body and returns only three of its columns as
 * JSON. An upload keeps only the last path element of its name parameter, so a later upload with
 * that name replaces the file.
 */
public class StandIn {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		Path uploads = Files.createDirectories(Path.of(args[3]));
		byte[] audio = Files.readAllBytes(dir.resolve("audio.mp3"));

		// host:port -> {host, port, name, SERVERGENRE, SERVERTITLE, SONGTITLE, kbit/s}
		Map<String, String[]> stations = new HashMap<>();
		for (String line : Files.readAllLines(dir.resolve("stations.tsv"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] station = line.split("\t");
			stations.put(station[0] + ":" + station[1], station);
			stream(new ServerSocket(Integer.parseInt(station[1]), 50, LOOPBACK), station, audio);
		}

		HttpServer www = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 0);
		www.createContext("/", exchange -> {
			Path file = dir.resolve("www").resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(dir.resolve("www")) || !Files.isRegularFile(file))
				answer(exchange, 404, new byte[0]);
			else
				answer(exchange, 200, Files.readAllBytes(file));
		});
		www.createContext("/logi/upload.php", exchange -> {
			String name = form(exchange.getRequestURI().getRawQuery()).get("name");
			if (!exchange.getRequestMethod().equals("POST") || name == null) {
				answer(exchange, 400, new byte[0]);
				return;
			}
			Files.write(uploads.resolve(Path.of(name).getFileName()), exchange.getRequestBody().readAllBytes());
			answer(exchange, 200, new byte[0]);
		});
		start(www);

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
			keys.load(in, args[2].toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, args[2].toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer stats = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 0);
		stats.setHttpsConfigurator(new HttpsConfigurator(tls));
		stats.createContext("/statystyki/shoutcast_data.php", exchange -> {
			Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] station = stations.get(params.get("ip") + ":" + params.get("port"));
			if (station == null)
				answer(exchange, 404, new byte[0]);
			else
				answer(exchange, 200, ("{\"SERVERGENRE\":" + json(station[3]) + ",\"SERVERTITLE\":" + json(station[4])
						+ ",\"SONGTITLE\":" + json(station[5]) + "}").getBytes(StandardCharsets.UTF_8));
		});
		start(stats);
		System.out.println("StandIn: gotowy");
	}

	/** Sends the audio file's bytes to each listener, looped at about the station's bitrate, until it goes. */
	static void stream(ServerSocket server, String[] station, byte[] audio) {
		int tenth = Integer.parseInt(station[6]) * 1000 / 8 / 10;
		new Thread(() -> {
			while (true) {
				try {
					Socket listener = server.accept();
					new Thread(() -> {
						try (Socket socket = listener) {
							InputStream in = socket.getInputStream();
							// The request ends with an empty line.
							for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); )
								if (c != '\r') last = c;
							OutputStream out = socket.getOutputStream();
							out.write(("ICY 200 OK\r\nicy-name: " + station[2] + "\r\nicy-br: " + station[6]
									+ "\r\ncontent-type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
							byte[] chunk = new byte[tenth];
							for (int at = 0; ; at = (at + tenth) % audio.length) {
								for (int i = 0; i < tenth; i++)
									chunk[i] = audio[(at + i) % audio.length];
								out.write(chunk);
								Thread.sleep(100);
							}
						} catch (IOException | InterruptedException gone) {
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	static void start(HttpServer server) {
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static Map<String, String> form(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return params;
	}

	static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		// -1: no body; 0 would announce a chunked one.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
