/*
 * Answers Dropbox API v1 calls from memory, so every file, token and link is lost when the JVM
 * ends, unlike Dropbox, which keeps them. One tree serves both the "dropbox" and "sandbox" roots,
 * where Dropbox keeps the sandbox apart in an app folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for Dropbox API v1. The sign-in is a plain one: request tokens at
 * api.dropbox.com/1/oauth/request_token, the authorize page at www.dropbox.com/1/oauth/authorize
 * (changing nothing; the same URL with &allow=yes is the user's Allow), and access tokens at
 * /1/oauth/access_token for approved request tokens only. The files are a small working
 * replacement: one tree kept in memory with its content, named by both roots "dropbox" and
 * "sandbox", answering the calls that DropboxFunc makes, to access tokens issued here only. Media
 * links are served on the HTTPS listener and, since the SDK turns them into http:// URLs, on the
 * plain HTTP one too.
 */
class DropboxStub {

	/** A file (content set) or a folder (content null) at its full path. */
	private static final class Item {
		byte[] content;
		Date modified = new Date();
	}

	private static final TreeMap<String, Item> tree = new TreeMap<String, Item>(String.CASE_INSENSITIVE_ORDER);
	/** Token key to secret, for request tokens and access tokens apart. */
	private static final Map<String, String> requestTokens = new HashMap<String, String>();
	private static final Set<String> approved = new HashSet<String>();
	private static final Map<String, String> accessTokens = new HashMap<String, String>();
	/** Media link key to the path it serves. */
	private static final Map<String, String> links = new HashMap<String, String>();

	static void register(HttpsServer https, HttpServer http) {
		https.createContext("/1/", DropboxStub::api);
		http.createContext("/1/view/", DropboxStub::api);
	}

	private static synchronized void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(2);
		String call = path.indexOf('/', 1) < 0 ? path : path.substring(0, path.indexOf('/', 1));
		Map<String, String> params = StubServer.query(exchange);
		byte[] body = StubServer.body(exchange);
		if (exchange.getRequestMethod().equals("POST")) {
			params.putAll(StubServer.params(new String(body, StandardCharsets.UTF_8)));
		}
		Map<String, String> oauth = oauth(exchange);
		String token = oauth.get("oauth_token");
		String signature = oauth.getOrDefault("oauth_signature", "");
		// Reads the signature as consumer secret, '&', token secret, as in OAuth's PLAINTEXT
		// method; the consumer key and consumer secret are never checked here, unlike Dropbox,
		// which rejects an unknown app.
		String tokenSecret = signature.substring(signature.indexOf('&') + 1);

		if (path.equals("/oauth/request_token")) {
			tokens(exchange, requestTokens, null);
		} else if (path.equals("/oauth/authorize")) {
			String key = params.get("oauth_token");
			if (!requestTokens.containsKey(key)) {
				error(exchange, 404, "Unknown request token");
			} else if ("yes".equals(params.get("allow"))) {
				// Approval needs no signed-in Dropbox account here: any request for the page with
				// allow=yes approves the token.
				approved.add(key);
				StubServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><body><p>Allowed.</p></body></html>");
			} else {
				StubServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><body><p>An app asks for your Dropbox.</p><a href=\""
						+ (exchange.getRequestURI() + "&allow=yes").replace("&", "&amp;") + "\">Allow</a></body></html>");
			}
		} else if (path.equals("/oauth/access_token")) {
			if (token == null || !approved.contains(token) || !requestTokens.get(token).equals(tokenSecret)) {
				error(exchange, 401, "Request token has not been authorized");
			} else {
				approved.remove(token);
				requestTokens.remove(token);
				tokens(exchange, accessTokens, "&uid=1");
			}
		} else if (call.equals("/view")) {
			String linked = links.get(path.substring(6));
			Item item = linked == null ? null : tree.get(linked);
			if (item == null || item.content == null) {
				error(exchange, 404, "Link not found");
			} else {
				StubServer.send(exchange, 200, "application/octet-stream", item.content);
			}
		} else if (token == null || !tokenSecret.equals(accessTokens.get(token))) {
			error(exchange, 401, "Invalid or expired access token");
		} else {
			files(exchange, call, path.substring(call.length()), params, body);
		}
	}

	private static void files(HttpExchange exchange, String call, String rest, Map<String, String> params, byte[] body) throws IOException {
		String target = rest.startsWith("/dropbox") || rest.startsWith("/sandbox") ? normal(rest.substring(8)) : null;
		if (call.equals("/fileops")) {
			target = normal(params.get(params.containsKey("from_path") ? "from_path" : "path"));
		}
		Item item = target == null ? null : target.equals("/") ? new Item() : tree.get(target);

		// The overwrite and parent_rev parameters are ignored, so an upload always replaces the
		// file at its path, where Dropbox can store a renamed copy instead.
		if (call.equals("/files_put") && target != null && !target.equals("/")) {
			folders(parent(target));
			Item file = new Item();
			file.content = body;
			tree.put(target, file);
			json(exchange, entry(target, file));
		} else if (rest.equals("/create_folder")) {
			if (item != null) {
				error(exchange, 403, "At path '" + target + "' there's already a folder or file.");
			} else {
				folders(target);
				json(exchange, entry(target, tree.get(target)));
			}
		} else if (item == null) {
			error(exchange, 404, "Path '" + target + "' not found");
		} else if (call.equals("/metadata")) {
			JSONObject json = entry(target, item);
			if (item.content == null && !"false".equals(params.get("list"))) {
				JSONArray contents = new JSONArray();
				for (String child : children(target)) {
					contents.add(entry(child, tree.get(child)));
				}
				json.put("contents", contents);
			}
			json(exchange, json);
		} else if (call.equals("/files") && item.content != null) {
			exchange.getResponseHeaders().set("x-dropbox-metadata", entry(target, item).toJSONString());
			StubServer.send(exchange, 200, "application/octet-stream", item.content);
		} else if (rest.equals("/delete") && !target.equals("/")) {
			JSONObject json = entry(target, item);
			for (String path : subtree(target)) {
				tree.remove(path);
			}
			json.put("is_deleted", true);
			json(exchange, json);
		} else if (rest.equals("/move") && !target.equals("/")) {
			String to = normal(params.get("to_path"));
			if (tree.containsKey(to) || to.equals("/")) {
				error(exchange, 403, "A file or folder already exists at path '" + to + "'.");
				return;
			}
			folders(parent(to));
			for (String path : subtree(target)) {
				tree.put(to + path.substring(target.length()), tree.remove(path));
			}
			json(exchange, entry(to, tree.get(to)));
		} else if (call.equals("/media") && item.content != null) {
			String key = UUID.randomUUID().toString().replace("-", "");
			// Links stay in the map for the life of the process and are never checked against the
			// expiry they report, unlike Dropbox, whose media links stop working after it.
			links.put(key, target);
			JSONObject json = new JSONObject();
			json.put("url", "https://api-content.dropbox.com:443/1/view/" + key);
			json.put("expires", date(new Date(System.currentTimeMillis() + 4 * 3600 * 1000)));
			json(exchange, json);
		} else if (call.equals("/thumbnails") && item.content != null) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(item.content));
			if (image == null) {
				error(exchange, 415, "Image is invalid and cannot be thumbnailed.");
				return;
			}
			// Any size or format parameter is ignored: the thumbnail is always a 128×128 JPEG
			// stretched to fill the square, unlike Dropbox, which honours the requested size and
			// keeps the aspect ratio.
			BufferedImage thumbnail = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
			thumbnail.createGraphics().drawImage(image, 0, 0, 128, 128, null);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "jpg", jpeg);
			exchange.getResponseHeaders().set("x-dropbox-metadata", entry(target, item).toJSONString());
			StubServer.send(exchange, 200, "image/jpeg", jpeg.toByteArray());
		} else {
			error(exchange, 404, "Not found");
		}
	}

	/** The parameters of an OAuth Authorization header, unquoted. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2) {
					result.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	/** Issues a new token pair into the given map and answers it form-encoded, as the SDK reads it. */
	private static void tokens(HttpExchange exchange, Map<String, String> issued, String extra) throws IOException {
		String key = UUID.randomUUID().toString().replace("-", "");
		String secret = UUID.randomUUID().toString().replace("-", "");
		issued.put(key, secret);
		StubServer.send(exchange, 200, "text/plain", "oauth_token_secret=" + secret + "&oauth_token=" + key + (extra == null ? "" : extra));
	}

	private static String normal(String path) {
		if (path == null) {
			return null;
		}
		path = ("/" + path).replaceAll("/+", "/");
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String parent(String path) {
		return path.lastIndexOf('/') <= 0 ? "/" : path.substring(0, path.lastIndexOf('/'));
	}

	/** Creates the folder and any missing folders above it. */
	private static void folders(String path) {
		if (!path.equals("/") && !tree.containsKey(path)) {
			folders(parent(path));
			tree.put(path, new Item());
		}
	}

	private static ArrayList<String> children(String folder) {
		ArrayList<String> result = new ArrayList<String>();
		for (String path : tree.keySet()) {
			if (!path.equals(folder) && parent(path).equalsIgnoreCase(folder)) {
				result.add(path);
			}
		}
		return result;
	}

	private static ArrayList<String> subtree(String top) {
		ArrayList<String> result = new ArrayList<String>();
		for (String path : tree.keySet()) {
			if (path.equalsIgnoreCase(top) || path.toLowerCase(Locale.ROOT).startsWith(top.toLowerCase(Locale.ROOT) + "/")) {
				result.add(path);
			}
		}
		return result;
	}

	private static String date(Date date) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
	}

	private static JSONObject entry(String path, Item item) {
		JSONObject json = new JSONObject();
		long bytes = item.content == null ? 0 : item.content.length;
		json.put("path", path);
		// The root is always reported as "dropbox", even for sandbox calls, where Dropbox reports
		// "app_folder".
		json.put("root", "dropbox");
		json.put("is_dir", item.content == null);
		json.put("bytes", bytes);
		json.put("size", bytes < 1024 ? bytes + " bytes" : bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", bytes / 1024.0)
				: String.format(Locale.US, "%.1f MB", bytes / 1048576.0));
		json.put("modified", date(item.modified));
		json.put("rev", Long.toHexString(item.modified.getTime()));
		// Always false here, even for images, which Dropbox marks true.
		json.put("thumb_exists", false);
		json.put("icon", item.content == null ? "folder" : "page_white");
		if (item.content != null) {
			json.put("mime_type", "application/octet-stream");
		}
		return json;
	}

	private static void json(HttpExchange exchange, JSONObject json) throws IOException {
		StubServer.send(exchange, 200, "application/json", json.toJSONString());
	}

	/** Dropbox's JSON error body, {"error": "..."}, which the SDK puts in the exception's text. */
	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		JSONObject json = new JSONObject();
		json.put("error", message);
		StubServer.send(exchange, status, "application/json", json.toJSONString());
	}
}
