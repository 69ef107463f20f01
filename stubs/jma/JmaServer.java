/*
 * Stand-in for the JMA web server (www.jma.go.jp), which can't be reached from here. stubs/hosts
 * sends that name to 127.0.0.1, where this serves on port 80 what the app asks for: the frame
 * list (radarSelect.html), made from the clock, and a radar PNG for each tile and listed time,
 * transparent but for a rain shape placed from the time and the tile. Anything else is a 404.
 */
package jma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class JmaServer {
	private static final long STEP = 5 * 60 * 1000;
	private static final Pattern IMAGE = Pattern
			.compile("/jp/contents/img/radar/(1/10000|2/(\\d{5}))/(\\d{12})\\.png");
	private static HttpServer sServer;
	private static volatile List<Date> sListed;
	/** How many times a full frame list holds: 3 hours and one step, every 5 minutes. */
	public static final int FULL_LIST_LENGTH = 37;
	/** How many times the frame list holds. A test may list fewer. */
	public static volatile int sListLength = FULL_LIST_LENGTH;

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			sServer.createContext("/", JmaServer::handle);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	/** The listed times, newest first: every 5 minutes from now, rounded down. */
	private static List<Date> times() {
		long newest = System.currentTimeMillis() / STEP * STEP;
		List<Date> times = new ArrayList<Date>();
		for (int i = 0; i < sListLength; i++) {
			times.add(new Date(newest - i * STEP));
		}
		return times;
	}

	/** The times of the frame list that was served last. */
	public static List<Date> listed() {
		return sListed;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		List<String> list = new ArrayList<String>();
		List<String> basenames = new ArrayList<String>();
		List<Date> times = times();
		SimpleDateFormat label = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		SimpleDateFormat basename = new SimpleDateFormat("yyyyMMddHHmm");
		for (Date time : times) {
			list.add(label.format(time));
			basenames.add(basename.format(time));
		}
		byte[] body = null;
		Matcher m = IMAGE.matcher(path);
		if (path.equals("/jp/contents/radarSelect.html")) {
			sListed = times;
			body = String.join("\n", list).getBytes(StandardCharsets.UTF_8);
		} else if (m.matches() && basenames.contains(m.group(3))) {
			int tile = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			body = rain(basenames.indexOf(m.group(3)), tile);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		}
		exchange.close();
	}

	/** A 640x960 PNG with one rain ellipse that moves east with each 5-minute step. */
	private static byte[] rain(int age, int tile) throws IOException {
		BufferedImage image = new BufferedImage(640, 960, BufferedImage.TYPE_INT_ARGB);
		int cx = 120 + (36 - age) * 10 + tile % 7 * 10;
		int cy = 300 + tile % 5 * 80;
		for (int y = 0; y < 960; y++) {
			for (int x = 0; x < 640; x++) {
				double dx = (x - cx) / 110.0, dy = (y - cy) / 70.0;
				if (dx * dx + dy * dy <= 1) {
					image.setRGB(x, y, 0xFF2040FF);
				}
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(image, "png", os);
		return os.toByteArray();
	}
}
