// Stand-in for the venue search service that MapGauge.showSearchDialog queries: a small HTTP
// server on 127.0.0.1 answering GET /v1/venues.json?geolat=..&geolong=..&l=..&q=.. with the
// venues of venues.txt whose name contains q (ignoring case), nearest first, at most l.
// Run: java -cp target/classes venuesearch.VenueSearchServer [port]   (default port 8080)
package venuesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueSearchServer {

	static class Venue {
		String name, address;
		double lat, lon;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Venue search on http://127.0.0.1:" + port
				+ " (set the preference venue_search_url to this address)");
	}

	public static HttpServer start(int port) throws IOException {
		final List<Venue> venues = load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/venues.json", exchange -> answer(exchange, venues));
		server.start();
		return server;
	}

	/** venues.txt from the class path, else from stubs/venuesearch/ under the working directory. */
	static List<Venue> load() throws IOException {
		InputStream in = VenueSearchServer.class.getResourceAsStream("venues.txt");
		if (in == null)
			in = new FileInputStream("stubs/venuesearch/venues.txt");
		List<Venue> venues = new ArrayList<Venue>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] f = line.split("\\|");
				Venue v = new Venue();
				v.name = f[0];
				v.lat = Double.parseDouble(f[1]);
				v.lon = Double.parseDouble(f[2]);
				v.address = f[3];
				venues.add(v);
			}
		}
		return venues;
	}

	static void answer(HttpExchange exchange, List<Venue> venues) throws IOException {
		int status = 200;
		String body;
		try {
			Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
			final double lat = Double.parseDouble(q.get("geolat"));
			final double lon = Double.parseDouble(q.get("geolong"));
			int limit = q.containsKey("l") ? Integer.parseInt(q.get("l")) : 10;
			String keyword = q.getOrDefault("q", "").toLowerCase();
			List<Venue> found = new ArrayList<Venue>();
			for (Venue v : venues)
				if (v.name.toLowerCase().contains(keyword))
					found.add(v);
			found.sort(Comparator.comparingDouble(v -> distance(lat, lon, v.lat, v.lon)));
			StringBuilder json = new StringBuilder("{\"groups\":[{\"venues\":[");
			for (int i = 0; i < Math.min(limit, found.size()); i++) {
				Venue v = found.get(i);
				json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(v.name))
						.append(",\"geolat\":").append(v.lat).append(",\"geolong\":").append(v.lon)
						.append(",\"address\":").append(quote(v.address)).append('}');
			}
			body = json.append("]}]}").toString();
		} catch (RuntimeException e) {
			status = 400;
			body = "{\"error\":\"bad parameters\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
