package com.mivorio.dev130378.app196718;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stream servers of the live stations, running on this machine: a tiny HTTP
 * server on 127.0.0.1 that answers a GET of a path it has been given with that path's bytes, and
 * any other path with 404. A station at path P gets a few bytes of silent MP3 audio at P and the
 * Shoutcast status page that RemoteInfoTask reads at P/7.html, built from the values given.
 * <p>
 * Beside the app, start it with {@code java stubs/com/mivorio/dev130378/app196718/StreamStatusServer.java 8765}:
 * it then serves the app's stations http://localhost:8765/one to /four, the file /files/morning.mp3
 * and the playlist /more.m3u until stopped with Ctrl-C.
 */
public class StreamStatusServer {

	private final ServerSocket serverSocket;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> types = new ConcurrentHashMap<>();
	private Thread thread;

	/**
	 * Listens on 127.0.0.1 at the port; 0 takes a free one (see getPort).
	 */
	public StreamStatusServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Serves the bytes at the path (e.g. "/one/7.html") from now on.
	 */
	public void put(String path, String contentType, byte[] body) {
		types.put(path, contentType);
		bodies.put(path, body);
	}

	/**
	 * Serves a station at the path: its audio, and its status page with these values.
	 */
	public void putStation(String path, int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		String page = "<html><body>" + currentListeners + "," + online + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners + "," + bitrate + "," + songTitle.replace("&", "&amp;").replace("<", "&lt;")
				+ "</body></html>";
		put(path + "/7.html", "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		put(path, "audio/mpeg", silence(20));
	}

	/**
	 * Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono): a header and zeros each.
	 */
	public static byte[] silence(int frames) {
		byte[] audio = new byte[frames * 417];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte)0xFF;
			audio[i + 1] = (byte)0xFB;
			audio[i + 2] = (byte)0x90;
			audio[i + 3] = (byte)0xC4;
		}
		return audio;
	}

	/**
	 * Answers requests on a thread of its own until stop.
	 */
	public void start() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						// A connection that raced with stop is not answered.
						if (serverSocket.isClosed()) {
							socket.close();
							break;
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								answer(socket);
							}
						}).start();
					} catch (IOException e) {
						// closed by stop
					}
				}
			}
		}, "StreamStatusServer");
		thread.setDaemon(true);
		thread.start();
	}

	// Returns once the port is free and nothing more is answered.
	public void stop() throws IOException {
		serverSocket.close();
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void answer(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			String line;
			while (((line = in.readLine()) != null) && (line.length() > 0)) {
				// the request headers are not used
			}
			// "GET /one/7.html?x=1 HTTP/1.1" asks for /one/7.html
			String path = (request != null) && (request.split(" ").length > 1) ? request.split(" ")[1].split("\\?")[0] : "";
			byte[] body = bodies.get(path);
			String type = types.get(path);
			String status = "200 OK";
			if (body == null) {
				status = "404 Not Found";
				type = "text/plain";
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * A server at the port with what the app's playlists name on this machine: the stations, the
	 * remote file and the remote playlist of more stations.
	 */
	public static StreamStatusServer app(int port) throws IOException {
		StreamStatusServer server = new StreamStatusServer(port);
		server.putStation("/one", 12, 1, 30, 500, 10, 128, "The Band - Morning Song");
		server.putStation("/two", 3, 1, 8, 100, 3, 64, "News at nine");
		server.putStation("/three", 5, 1, 9, 100, 4, 96, "Jazz till dawn");
		server.putStation("/four", 0, 0, 2, 100, 0, 32, "");
		server.put("/files/morning.mp3", "audio/mpeg", silence(40));
		String base = "http://localhost:" + server.getPort();
		server.put("/more.m3u", "audio/x-mpegurl", ("#EXTM3U\n" + base + "/three\n" + base + "/four\n").getBytes(StandardCharsets.UTF_8));
		return server;
	}

	/**
	 * Serves the app's stations on 127.0.0.1 at the port given (default 8765).
	 */
	public static void main(String[] args) throws IOException {
		StreamStatusServer server = app((args.length > 0) ? Integer.parseInt(args[0]) : 8765);
		System.out.println("StreamStatusServer on http://localhost:" + server.getPort() + "/ (Ctrl-C stops it)");
		server.start();
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			server.stop();
		}
	}
}
