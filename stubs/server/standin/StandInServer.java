/*
 * StandInServer: a stand-in for the magazine API at magazine.example and for the
 * store sheet feed at spreadsheets.google.com, for running and testing the app here.
 *
 * It serves http on 127.0.0.1:80 and https on 127.0.0.1:443 with the same handler,
 * and builds every answer from the JSON files in the data directory (articles,
 * authors, the daily post and the stores): it filters, slices, pages and searches
 * them for each request, and draws a small PNG for every image the data names.
 *
 * System properties:
 *   standin.data      the data directory (default stubs/data)
 *   standin.keystore  a PKCS12 keystore holding the server key (alias standin)
 *   standin.password  the keystore password
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {

	private static final String[] CATEGORIES = {
		"home", "culture", "design", "art", "photography", "science_tech", "fashion", "life"
	};

	private static final Pattern CATEGORY = Pattern.compile("/api/category/([^/]+)/?");
	private static final Pattern AUTHOR = Pattern.compile("/api/author/(\\d+)/?");
	private static final Pattern ARTICLE = Pattern.compile("/api/article/(\\d+)/?");
	private static final Pattern AVATAR = Pattern.compile("/api/(magazine|mag)/get_user_avatar/?");
	private static final Pattern DAILY = Pattern.compile("/api/flipermag/get_daily_gallery_post/?");
	private static final Pattern SEARCH = Pattern.compile("/api/flipermag/get_search_results/?");
	private static final Pattern SHEET = Pattern.compile("/feeds/list/[^/]+/od6/public/values/?");
	private static final Pattern IMAGE_URL =
			Pattern.compile("https?://magazine\\.example(/wp-content/uploads/[A-Za-z0-9-]+\\.png)");

	/* The data, newest article first. */
	private final List<JSONObject> mArticles = new ArrayList<JSONObject>();
	private final Map<Integer, JSONObject> mAuthors = new HashMap<Integer, JSONObject>();
	private final Set<String> mImagePaths = new HashSet<String>();
	private JSONObject mDaily;
	private JSONArray mStores;

	/* Answers that a test's own call puts in place of the real ones, by path. */
	private final Map<String, String> mOverrides = new HashMap<String, String>();
	private HttpServer mHttp;
	private HttpsServer mHttps;
	private ExecutorService mExecutor;

	private StandInServer() {
	}

	/** Loads the data and binds http on 127.0.0.1:80 and https on 127.0.0.1:443. */
	public static StandInServer start() {
		StandInServer s = new StandInServer();
		try {
			s.loadData(System.getProperty("standin.data", "stubs/data"));
			SSLContext ssl = s.makeSslContext();
			s.mExecutor = Executors.newFixedThreadPool(6, r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			});
			s.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			s.mHttp.createContext("/", s);
			s.mHttp.setExecutor(s.mExecutor);
			s.mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			s.mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.mHttps.createContext("/", s);
			s.mHttps.setExecutor(s.mExecutor);
			s.mHttp.start();
			s.mHttps.start();
		} catch (Exception e) {
			s.stop();
			throw new IllegalStateException("stand-in server could not start: " + e, e);
		}
		return s;
	}

	/**
	 * For a test's own call: answers this path (any query) with this status and body line. A 301
	 * or 302 sends the body as its Location too; an empty body sends no bytes.
	 */
	public void override(String path, int status, String body) {
		mOverrides.put(path, status + " " + body);
	}

	/** Stops both servers at once, so the ports are free again. */
	public void stop() {
		if (mHttp != null) mHttp.stop(0);
		if (mHttps != null) mHttps.stop(0);
		if (mExecutor != null) mExecutor.shutdownNow();
		mHttp = null;
		mHttps = null;
		mExecutor = null;
	}

	private SSLContext makeSslContext() throws Exception {
		String file = System.getProperty("standin.keystore");
		if (file == null) throw new IllegalStateException("standin.keystore is not set");
		char[] password = System.getProperty("standin.password", "").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		// No provider names here: under Robolectric Conscrypt comes first, and asking
		// for SunJSSE by name makes the client see "Connection reset".
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	private void loadData(String dir) throws IOException, JSONException {
		String articlesText = read(dir, "articles.json");
		String authorsText = read(dir, "authors.json");
		String dailyText = read(dir, "daily.json");
		JSONArray articles = new JSONArray(articlesText);
		for (int i = 0; i < articles.length(); i++) mArticles.add(articles.getJSONObject(i));
		Collections.sort(mArticles, (a, b) -> {
			int c = b.optString("date").compareTo(a.optString("date"));
			return c != 0 ? c : b.optInt("id") - a.optInt("id");
		});
		JSONArray authors = new JSONArray(authorsText);
		for (int i = 0; i < authors.length(); i++) {
			JSONObject a = authors.getJSONObject(i);
			mAuthors.put(a.getInt("id"), a);
		}
		mDaily = new JSONObject(dailyText);
		mStores = new JSONArray(read(dir, "stores.json"));
		// Every image URL named anywhere in the data files gets a picture. The raw text is
		// searched, as org.json writes "/" as "\/".
		Matcher m = IMAGE_URL.matcher(articlesText + authorsText + dailyText);
		while (m.find()) mImagePaths.add(m.group(1));
	}

	private static String read(String dir, String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			Map<String, String> q = parseQuery(uri.getRawQuery());
			Matcher m;
			String override = mOverrides.get(path);
			if (override != null) {
				int space = override.indexOf(' ');
				String body = override.substring(space + 1);
				int status = Integer.parseInt(override.substring(0, space));
				if (status == 301 || status == 302) ex.getResponseHeaders().set("Location", body);
				send(ex, status, "application/json; charset=utf-8",
						(body.isEmpty() ? "" : body + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/wp-content/uploads/")) {
				if (mImagePaths.contains(path)) send(ex, 200, "image/png", png(path));
				else notFound(ex);
			} else if ((m = CATEGORY.matcher(path)).matches()) {
				category(ex, m.group(1), intParam(q, "num", 10), intParam(q, "offset", 0));
			} else if ((m = AUTHOR.matcher(path)).matches()) {
				author(ex, Integer.parseInt(m.group(1)));
			} else if ((m = ARTICLE.matcher(path)).matches()) {
				article(ex, Integer.parseInt(m.group(1)));
			} else if (AVATAR.matcher(path).matches()) {
				JSONObject a = mAuthors.get(intParam(q, "id", -1));
				if (a == null) notFound(ex);
				else sendJson(ex, new JSONObject().put("avatar", a.getString("avatar")));
			} else if (DAILY.matcher(path).matches()) {
				daily(ex);
			} else if (SEARCH.matcher(path).matches()) {
				search(ex, q.containsKey("search") ? q.get("search") : "",
						intParam(q, "page", 1), intParam(q, "count", 10));
			} else if (SHEET.matcher(path).matches()) {
				sheet(ex);
			} else {
				notFound(ex);
			}
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=utf-8", ("error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the answer had already begun
			}
		} finally {
			ex.close();
		}
	}

	private void category(HttpExchange ex, String slug, int num, int offset) throws Exception {
		boolean known = false;
		for (String c : CATEGORIES) known |= c.equals(slug);
		if (!known) {
			notFound(ex);
			return;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : mArticles) {
			if (slug.equals("home") || slug.equals(a.getString("category"))) list.add(a);
		}
		offset = Math.max(offset, 0);
		JSONArray out = new JSONArray();
		for (int i = offset; i < list.size() && out.length() < Math.max(num, 0); i++) {
			out.put(articleJson(list.get(i)));
		}
		sendJson(ex, new JSONObject().put("num", out.length())
				.put("offset", offset + out.length()).put("articles", out));
	}

	private void author(HttpExchange ex, int id) throws Exception {
		JSONObject author = mAuthors.get(id);
		if (author == null) {
			notFound(ex);
			return;
		}
		JSONArray out = new JSONArray();
		for (JSONObject a : mArticles) {
			if (a.getInt("author") == id) out.put(articleJson(a));
		}
		sendJson(ex, new JSONObject().put("about", author.getString("about")).put("articles", out));
	}

	private void article(HttpExchange ex, int id) throws Exception {
		JSONObject found = mDaily.getInt("id") == id ? mDaily : null;
		for (JSONObject a : mArticles) {
			if (a.getInt("id") == id) found = a;
		}
		if (found == null) notFound(ex);
		else sendJson(ex, new JSONObject().put("content", entities(found.getString("content"))));
	}

	private void daily(HttpExchange ex) throws Exception {
		JSONObject thumb = new JSONObject().put("url", mDaily.getString("cover"));
		JSONObject images = new JSONObject().put("post-thumbnail", thumb);
		JSONArray attachments = new JSONArray().put(new JSONObject().put("images", images));
		JSONObject post = copy(mDaily, "id", "title", "url", "excerpt")
				.put("attachments", attachments)
				.put("date", mDaily.getString("date"))
				.put("tags", mDaily.getString("tags"))
				.put("content", entities(mDaily.getString("content")));
		sendJson(ex, new JSONObject().put("posts", new JSONArray().put(post)));
	}

	private void search(HttpExchange ex, String keyword, int page, int count) throws Exception {
		String k = keyword.toLowerCase(Locale.ROOT);
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject a : mArticles) {
			if (k.length() == 0) break;
			if (a.getString("title").toLowerCase(Locale.ROOT).contains(k)
					|| a.getString("excerpt").toLowerCase(Locale.ROOT).contains(k)) hits.add(a);
		}
		if (count < 1) count = 10;
		if (page < 1) page = 1;
		int pages = (hits.size() + count - 1) / count;
		JSONArray posts = new JSONArray();
		int first = (int) Math.min((long) (page - 1) * count, hits.size());
		for (int i = first; i < hits.size() && posts.length() < count; i++) {
			JSONObject a = hits.get(i);
			JSONObject au = mAuthors.get(a.getInt("author"));
			JSONObject author = new JSONObject().put("id", au.getInt("id"))
					.put("nickname", au.getString("display_name")).put("url", au.getString("url"));
			posts.put(copy(a, "id", "title", "url", "excerpt")
					.put("thumbnail", a.getString("cover"))
					.put("date", a.getString("date"))
					.put("tags", a.getString("tags"))
					.put("author", author));
		}
		sendJson(ex, new JSONObject().put("pages", pages).put("page", page).put("posts", posts));
	}

	/**
	 * Each entry holds only the five gsx$ columns as {"$t": value}, whereas entries of the Sheets
	 * list feed also carry fields such as id, title, content and link.
	 */
	private void sheet(HttpExchange ex) throws Exception {
		String[] fields = { "store", "address", "tel", "county", "part" };
		JSONArray entries = new JSONArray();
		for (int i = 0; i < mStores.length(); i++) {
			JSONObject store = mStores.getJSONObject(i);
			JSONObject entry = new JSONObject();
			for (String f : fields) entry.put("gsx$" + f, new JSONObject().put("$t", store.optString(f)));
			entries.put(entry);
		}
		sendJson(ex, new JSONObject().put("feed", new JSONObject().put("entry", entries)));
	}

	/* The article object of the category and author answers. */
	private JSONObject articleJson(JSONObject a) throws JSONException {
		JSONObject au = mAuthors.get(a.getInt("author"));
		JSONObject author = copy(au, "id", "username", "display_name", "avatar", "url");
		return copy(a, "id", "title", "url", "excerpt", "cover", "date", "tags").put("author", author);
	}

	/* The API writes a body's HTML with entities; the app decodes it back to markup. */
	private static String entities(String html) {
		return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String k : keys) to.put(k, from.get(k));
		return to;
	}

	/* A small picture of one colour, worked out from the path. */
	private static byte[] png(String path) throws IOException {
		int rgb = path.hashCode() & 0xffffff;
		BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				// a malformed pair is skipped
			}
		}
		return q;
	}

	private static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		// org.json writes the whole object on one line, as the app reads only the first line.
		send(ex, 200, "application/json; charset=utf-8",
				(json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "application/json; charset=utf-8",
				"{\"error\":\"not found\"}\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
