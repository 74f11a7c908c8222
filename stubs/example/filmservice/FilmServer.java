/*
 * Stand-in for the film web service at api.filmservice.example: a small HTTP server on loopback
 * that answers films/xml/list, films/xml/search and films/xml/film/{id} from catalogue.xml beside
 * it, in the XML shapes that FilmsParser reads, and each catalogue film's posters/{id}.png with
 * poster.png beside it (missing art: a plain placeholder, one solid shape). The app reaches it as
 * its HTTP proxy (useAsProxy sets http.proxyHost and http.proxyPort), so the requests keep the
 * service's host name.
 */
package example.filmservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FilmServer {

	public static final String HOST = "http://api.filmservice.example";
	static final int PAGE_SIZE = 4;

	private final HttpServer server;
	private final List<Element> films = new ArrayList<Element>();
	private final byte[] poster;

	private FilmServer(int port) throws Exception {
		try (InputStream in = FilmServer.class.getResourceAsStream("catalogue.xml")) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("Film");
			for (int i = 0; i < nodes.getLength(); i++)
				films.add((Element) nodes.item(i));
		}
		try (InputStream in = FilmServer.class.getResourceAsStream("poster.png")) {
			poster = in.readAllBytes();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the given loopback port; 0 takes a free one. */
	public static FilmServer start(int port) throws Exception {
		return new FilmServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy settings at this server. */
	public FilmServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		FilmServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Film service stand-in on 127.0.0.1:" + s.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = null;
		byte[] image = null;
		if (path.equals("/films/xml/list") || path.equals("/films/xml/search")) {
			body = list(query);
		} else if (path.startsWith("/films/xml/film/")) {
			Element film = find(path.substring("/films/xml/film/".length()));
			if (film != null)
				body = film(film);
		} else if (path.equals("/registry/xml")) {
			body = "<Registry><FilmsApi>" + HOST + "/films/xml</FilmsApi><ApiVersion>2</ApiVersion></Registry>";
		} else if (path.startsWith("/posters/") && path.endsWith(".png")) {
			if (find(path.substring("/posters/".length(), path.length() - ".png".length())) != null)
				image = poster;
		}
		byte[] bytes = image != null ? image : body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null && image == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private Element find(String id) {
		for (Element f : films)
			if (f.getAttribute("id").equals(id))
				return f;
		return null;
	}

	private String list(Map<String, String> query) {
		String tag = query.get("tag");
		String q = query.get("q");
		List<Element> found = new ArrayList<Element>();
		for (Element f : films) {
			if (tag != null && !hasTag(f, tag))
				continue;
			if (q != null && !text(f, "Title").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
				continue;
			found.add(f);
		}
		Comparator<Element> order = comparator(query.get("sort"));
		if (order != null)
			found.sort(order);

		int pagesCount = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(query.getOrDefault("p", "1")));
		} catch (NumberFormatException e) {
			// an unreadable page number asks for the first page
		}
		StringBuilder b = new StringBuilder("<Films>");
		tag(b, "Page", String.valueOf(page));
		tag(b, "PagesCount", String.valueOf(pagesCount));
		b.append("<Items>");
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			Element f = found.get(i);
			b.append("<Item>");
			tag(b, "Title", text(f, "Title"));
			tag(b, "URL", HOST + "/films/xml/film/" + f.getAttribute("id"));
			tag(b, "Poster", poster(f));
			tag(b, "Year", text(f, "Year"));
			entries(b, f, "Tag");
			b.append("</Item>");
		}
		return b.append("</Items></Films>").toString();
	}

	private static Comparator<Element> comparator(String sort) {
		if ("published-d".equals(sort))
			return Comparator.comparing((Element f) -> f.getAttribute("published")).reversed();
		if ("popularity-d".equals(sort))
			return Comparator.comparing((Element f) -> Integer.parseInt(f.getAttribute("popularity"))).reversed();
		if ("rating-cn-d".equals(sort))
			return Comparator.comparing(FilmServer::cnRank).reversed();
		return null;
	}

	private static float cnRank(Element f) {
		NodeList ratings = f.getElementsByTagName("Rating");
		for (int i = 0; i < ratings.getLength(); i++) {
			Element r = (Element) ratings.item(i);
			if (r.getAttribute("type").equals("cn"))
				return Float.parseFloat(r.getAttribute("rank"));
		}
		return 0;
	}

	private static boolean hasTag(Element f, String name) {
		NodeList tags = f.getElementsByTagName("Tag");
		for (int i = 0; i < tags.getLength(); i++)
			if (((Element) tags.item(i)).getAttribute("name").equals(name))
				return true;
		return false;
	}

	private String film(Element f) {
		StringBuilder b = new StringBuilder("<Film>");
		tag(b, "Id", f.getAttribute("id"));
		tag(b, "Title", text(f, "Title"));
		tag(b, "Year", text(f, "Year"));
		tag(b, "Poster", poster(f));
		tag(b, "Desc", text(f, "Desc"));
		entries(b, f, "Tag");
		b.append("<Ratings>");
		for (Element r : children(f, "Rating")) {
			b.append("<Rating>");
			tag(b, "Type", r.getAttribute("type"));
			tag(b, "Title", r.getTextContent());
			tag(b, "Count", r.getAttribute("count"));
			tag(b, "Max", r.getAttribute("max"));
			tag(b, "Rank", r.getAttribute("rank"));
			b.append("</Rating>");
		}
		b.append("</Ratings>");
		entries(b, f, "Director");
		entries(b, f, "Actor");
		b.append("<Items>");
		for (Element file : children(f, "File")) {
			b.append("<Item>");
			tag(b, "Title", file.getAttribute("title"));
			tag(b, "Magnet", file.getTextContent());
			tag(b, "Size", file.getAttribute("size"));
			tag(b, "Length", file.getAttribute("length"));
			b.append("</Item>");
		}
		return b.append("</Items></Film>").toString();
	}

	/** The film's elements of a kind (Tag, Director, Actor) as a list of Id, Name and Title. */
	private static void entries(StringBuilder b, Element f, String kind) {
		b.append("<").append(kind).append("s>");
		for (Element p : children(f, kind)) {
			b.append("<").append(kind).append(">");
			tag(b, "Id", p.getAttribute("id"));
			tag(b, "Name", p.getAttribute("name"));
			tag(b, "Title", p.getTextContent());
			b.append("</").append(kind).append(">");
		}
		b.append("</").append(kind).append("s>");
	}


	private static String poster(Element f) {
		return HOST + "/posters/" + f.getAttribute("id") + ".png";
	}

	private static List<Element> children(Element f, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = f.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static String text(Element f, String name) {
		return f.getElementsByTagName(name).item(0).getTextContent();
	}

	private static void tag(StringBuilder b, String name, String text) {
		b.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
	}
}
