/*
 * Stand-in for the SHOUTcast (v1) server behind the app's live streams, which can't be had here.
 * It serves, on one port of this machine (localhost only):
 *   GET /stream  one audio file's bytes in a loop, at the file's bitrate, holding the connection;
 *                each open stream connection is a listener (at most MAX_LISTENERS).
 *   GET /7.html  the SHOUTcast status page "current,status,peak,max,unique,bitrate,songtitle",
 *                computed from the open stream connections, the file's bitrate and its name. Like
 *                a real server it gives the page only to a browser's User-Agent ("Mozilla").
 *   GET /name    the file "name" of the stubs/ folder, e.g. /live.m3u.
 * Run from the project folder: java stubs/StreamServer.java [port] [audio file]
 * (port 8000; the audio file defaults to the first .mp3 under assets/Audio60410).
 * Tests start it in-process: new StreamServer(0, file).start() ... stop().
 */
package com.garvalix.maktaba.sawtiya;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public final class StreamServer {

	static final int MAX_LISTENERS = 32;

	private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final File root = new File("stubs");
	private final byte[] audio;
	private final int bitrate;
	private final String songTitle;
	private final ServerSocket server;
	private final Set<Socket> listeners = new HashSet<>();
	private int peak;

	/** Port 0 takes a free port; see getPort(). */
	public StreamServer(int port, File audioFile) throws IOException {
		audio = Files.readAllBytes(audioFile.toPath());
		bitrate = bitrate(audio);
		songTitle = audioFile.getName().replaceFirst("\\.[^.]*$", "");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		File audioFile = args.length > 1 ? new File(args[1]) : defaultTrack();
		StreamServer server = new StreamServer(port, audioFile).start();
		System.out.println("Streaming " + audioFile + " (" + server.bitrate + " kbit/s) at http://localhost:"
				+ server.getPort() + "/stream, status at /7.html");
		Thread.currentThread().join();
	}

	/** The first .mp3 under assets/Audio60410 of the project folder. */
	public static File defaultTrack() throws IOException {
		try (Stream<Path> paths = Files.walk(Path.of("assets", "Audio60410"))) {
			return paths.filter(p -> p.toString().endsWith(".mp3")).sorted().findFirst()
					.orElseThrow(() -> new IOException("no .mp3 under assets/Audio60410")).toFile();
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public StreamServer start() {
		Thread thread = new Thread(this::accept, "StreamServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Closes the port and every stream connection. */
	public void stop() throws IOException {
		server.close();
		synchronized (listeners) {
			for (Socket listener : listeners) {
				listener.close();
			}
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread thread = new Thread(() -> serve(client), "StreamServer client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			boolean browser = false;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				browser |= line.toLowerCase().startsWith("user-agent:") && line.contains("Mozilla");
			}
			String[] parts = request != null ? request.split(" ") : new String[0];
			String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
			OutputStream out = socket.getOutputStream();
			File file = new File(root, path);
			if (parts.length < 2 || !parts[0].equals("GET")) {
				respond(out, "405 Method Not Allowed", "text/plain", "GET only");
			} else if (path.equals("/stream")) {
				stream(socket, out);
			} else if (path.equals("/7.html")) {
				if (browser) {
					respond(out, "200 OK", "text/html", status());
				} else {
					respond(out, "403 Forbidden", "text/plain", "browsers only");
				}
			} else if (!path.contains("..") && file.isFile()) {
				respond(out, "200 OK", path.endsWith(".m3u") ? "audio/x-mpegurl" : "text/plain",
						new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} else {
				respond(out, "404 Not Found", "text/plain", "not found");
			}
		} catch (IOException | InterruptedException e) {
			// the client went away, or stop() closed the connection
		}
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
		synchronized (listeners) {
			if (listeners.size() >= MAX_LISTENERS) {
				respond(out, "503 Service Unavailable", "text/plain", "server full");
				return;
			}
			listeners.add(socket);
			peak = Math.max(peak, listeners.size());
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + songTitle + "\r\nicy-br: "
					+ bitrate + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// A quarter of a second of audio at a time, paced at the bitrate (kbit/s = bits/ms).
			int chunk = bitrate * 1000 / 8 / 4;
			for (int position = 0; ; ) {
				int n = Math.min(chunk, audio.length - position);
				out.write(audio, position, n);
				out.flush();
				Thread.sleep(n * 8L / bitrate);
				position = (position + n) % audio.length;
			}
		} finally {
			synchronized (listeners) {
				listeners.remove(socket);
			}
		}
	}

	/** The body of the status page; status 1: the source (the audio file) is on. */
	private String status() {
		synchronized (listeners) {
			Set<InetAddress> addresses = new HashSet<>();
			for (Socket listener : listeners) {
				addresses.add(listener.getInetAddress());
			}
			return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size()
					+ "," + bitrate + "," + songTitle + "</body></html>";
		}
	}

	/** The bitrate (kbit/s) of the first MPEG audio layer III frame, after any ID3v2 tag; else 128. */
	private static int bitrate(byte[] data) {
		int i = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		}
		for (; i + 2 < data.length; i++) {
			int index = (data[i + 2] >> 4) & 15;
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2 && index > 0 && index < 15) {
				return ((data[i + 1] >> 3) & 3) == 3 ? MPEG1_BITRATES[index] : MPEG2_BITRATES[index];
			}
		}
		return 128;
	}
}
