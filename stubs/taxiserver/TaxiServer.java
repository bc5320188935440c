// Stand-in for the taxi server, which can't be had here. On loopback it takes the app's frames ('#', 4-byte
// little-endian length, UTF-8 JSON, '*') and answers getCities, getStreets2 and order from the cities, streets
// and places in data.txt beside it; on a second port it takes the app's HTTP sendKey request and prints the pair.
// Start: java -cp target/classes taxiserver.TaxiServer [framePort=3410] [httpPort=80] [dataFile]
package taxiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaxiServer {
	final Map<String, String> cities = new LinkedHashMap<>();
	final Map<String, List<String>> streets = new HashMap<>();
	final List<Socket> clients = new CopyOnWriteArrayList<>();
	public final ServerSocket frames;
	public final HttpServer http;

	public TaxiServer(int framePort, int httpPort, String dataFile) throws IOException {
		String city = null;
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.contains("\t")) {
				streets.get(city).add(line);
			} else {
				String[] c = line.split(":", 2);
				city = c[0];
				cities.put(city, c[1]);
				streets.put(city, new ArrayList<String>());
			}
		}
		InetAddress lo = InetAddress.getLoopbackAddress();
		frames = new ServerSocket(framePort, 50, lo);
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/sendKey", ex -> {
			Map<String, String> q = new HashMap<>();
			for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
			}
			System.out.println("sendKey login=" + q.get("login") + " key=" + q.get("key"));
			byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		http.start();
		new Thread(this::accept).start();
	}

	void accept() {
		try {
			while (true) {
				Socket s = frames.accept();
				clients.add(s);
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
			// the server was closed
		}
	}

	void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (in.read() == '#') {
				byte[] data = new byte[Integer.reverseBytes(in.readInt())];
				in.readFully(data);
				in.read();
				String reply = answer(new String(data, StandardCharsets.UTF_8));
				if (reply == null) continue;
				byte[] b = reply.getBytes(StandardCharsets.UTF_8);
				ByteBuffer f = ByteBuffer.allocate(b.length + 6).order(ByteOrder.LITTLE_ENDIAN);
				f.put((byte) '#').putInt(b.length).put(b).put((byte) '*');
				out.write(f.array());
				out.flush();
			}
			s.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	String answer(String request) {
		Map<String, String> r = parse(request);
		String act = r.get("act");
		List<String> rows = new ArrayList<>();
		if ("getCities".equals(act)) {
			for (Map.Entry<String, String> c : cities.entrySet()) rows.add(c.getKey() + ":" + c.getValue());
		} else if ("getStreets2".equals(act)) {
			String mask = r.get("mask").toLowerCase();
			for (String s : streets.getOrDefault(r.get("city_id"), rows))
				if (s.substring(s.indexOf('\t') + 1).toLowerCase().contains(mask)) rows.add(s);
		} else if ("order".equals(act)) {
			rows.add("Заказ принят: " + r.get("name") + " (" + r.get("login") + "), от " + point(r.get("from"))
					+ " до " + point(r.get("to")));
		} else {
			return null;
		}
		return "{\"act\":" + quote(act) + ",\"text\":" + quote(String.join("\n", rows)) + "}";
	}

	// "city;street;house;entrance;flat" as a readable address
	String point(String p) {
		String[] f = (p == null ? "" : p).split(";", -1);
		if (f.length < 5) return "(не указано)";
		String s = cities.getOrDefault(f[0], f[0]) + ", " + f[1];
		if (!f[2].isEmpty() && !f[2].equals("0")) s += ", д. " + f[2];
		if (!f[4].isEmpty() && !f[4].equals("0")) s += ", кв. " + f[4];
		return s;
	}

	public void close() throws IOException {
		frames.close();
		http.stop(0);
		for (Socket s : clients) s.close();
	}

	// A flat JSON object: each key with its string (or bare) value
	static Map<String, String> parse(String json) {
		Map<String, String> m = new HashMap<>();
		int i = json.indexOf('{') + 1;
		while ((i = json.indexOf('"', i)) >= 0) {
			StringBuilder key = new StringBuilder(), val = new StringBuilder();
			i = string(json, i, key);
			i = json.indexOf(':', i) + 1;
			while (json.charAt(i) == ' ') i++;
			if (json.charAt(i) == '"') i = string(json, i, val);
			else while (",}".indexOf(json.charAt(i)) < 0) val.append(json.charAt(i++));
			m.put(key.toString(), val.toString().trim());
		}
		return m;
	}

	// Reads the string literal whose opening quote is at i; returns the index after its closing quote
	static int string(String s, int i, StringBuilder out) {
		for (i++; s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
				}
			}
			out.append(c);
		}
		return i + 1;
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		TaxiServer s = new TaxiServer(args.length > 0 ? Integer.parseInt(args[0]) : 3410,
				args.length > 1 ? Integer.parseInt(args[1]) : 80,
				args.length > 2 ? args[2] : "stubs/taxiserver/data.txt");
		System.out.println("Taxi server stand-in: frames on " + s.frames.getLocalSocketAddress()
				+ ", sendKey on " + s.http.getAddress());
	}
}
