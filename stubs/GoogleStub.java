/*
 * Serves Google's OAuth 2 endpoints and a Drive v2 from memory, so codes, tokens and files last
 * only as long as the JVM. Each handler is synchronized on the class, so requests run one at a
 * time.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for Google's sign-in at accounts.google.com/o/oauth2, a plain one: the consent page
 * changes nothing, its Allow link (the same URL with &allow=yes) redirects to the redirect_uri with
 * a new code, and the token endpoint trades only the codes and refresh tokens issued here.
 * Also a small working Drive v2 at www.googleapis.com/drive/v2 (uploads under /upload/drive/v2):
 * one account whose files and folders are kept in memory with their content, answering the calls
 * that GoogleDriveFunc and its background tasks make, to access tokens issued here only.
 */
class GoogleStub {

	static final String ROOT = "0AROOTFOLDER";
	private static final String BASE = "https://www.googleapis.com/drive/v2/files/";
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");

	/** One file or folder; a single parent, as the code uses. */
	private static final class Item {
		String id = "0B" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
		String title = "Untitled";
		String mimeType = "application/octet-stream";
		String description = "";
		String parent = ROOT;
		byte[] content;
		Date modified = new Date();
	}

	private static final Map<String, Item> items = new LinkedHashMap<String, Item>();
	/** Resumable upload sessions: the metadata sent first, and the file being updated or null. */
	private static final Map<String, Object[]> uploads = new HashMap<String, Object[]>();

	private static final Set<String> codes = new HashSet<String>();
	private static final Set<String> accessTokens = new HashSet<String>();
	private static final Set<String> refreshTokens = new HashSet<String>();

	static void register(HttpsServer server) {
		server.createContext("/o/oauth2/auth", GoogleStub::consent);
		server.createContext("/o/oauth2/token", GoogleStub::token);
		server.createContext("/drive/v2/", GoogleStub::drive);
		server.createContext("/upload/drive/v2/", GoogleStub::drive);
	}

	/** True when the request carries an access token issued here. */
	static synchronized boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7));
	}

	private static synchronized void consent(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String redirectUri = query.get("redirect_uri");
		// Any client_id and redirect_uri are accepted and no Google account is signed in, unlike
		// Google, which checks both against the registered client.
		if (!"yes".equals(query.get("allow"))) {
			String allow = exchange.getRequestURI() + "&allow=yes";
			StubServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><body><p>" + query.get("client_id")
					+ " asks for your Google Drive.</p><a href=\"" + allow.replace("&", "&amp;") + "\">Allow</a></body></html>");
			return;
		}
		if (redirectUri == null) {
			StubServer.send(exchange, 400, "text/plain", "redirect_uri missing");
			return;
		}
		String code = "4/" + UUID.randomUUID();
		codes.add(code);
		exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
				+ "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
		StubServer.send(exchange, 302, null, (byte[]) null);
	}

	@SuppressWarnings("unchecked")
	private static synchronized void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubServer.params(new String(StubServer.body(exchange), StandardCharsets.UTF_8));
		String grant = form.get("grant_type");
		String refreshToken;
		// The client_id and client_secret in the form are not checked here, unlike Google's token
		// endpoint.
		if ("authorization_code".equals(grant) && codes.remove(form.get("code"))) {
			refreshToken = "1/" + UUID.randomUUID();
			refreshTokens.add(refreshToken);
		} else if ("refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"))) {
			refreshToken = form.get("refresh_token");
		} else {
			JSONObject error = new JSONObject();
			error.put("error", "invalid_grant");
			StubServer.send(exchange, 400, "application/json", error.toJSONString());
			return;
		}
		String accessToken = "ya29." + UUID.randomUUID();
		accessTokens.add(accessToken);
		JSONObject json = new JSONObject();
		json.put("access_token", accessToken);
		json.put("token_type", "Bearer");
		// Access tokens stay valid for the life of the process, despite the one-hour expires_in
		// that Google's tokens keep.
		json.put("expires_in", 3600);
		json.put("refresh_token", refreshToken);
		StubServer.send(exchange, 200, "application/json", json.toJSONString());
	}

	private static synchronized void drive(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			error(exchange, 401, "authError", "Invalid Credentials");
			return;
		}
		String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
				? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		boolean upload = path.startsWith("/upload/");
		String[] parts = path.substring(path.indexOf("/v2/") + 4).split("/");
		Map<String, String> query = StubServer.query(exchange);
		byte[] body = StubServer.body(exchange);

		if (parts[0].equals("about")) {
			JSONObject about = new JSONObject();
			about.put("kind", "drive#about");
			about.put("rootFolderId", ROOT);
			json(exchange, 200, about);
			return;
		}
		if (!parts[0].equals("files")) {
			error(exchange, 404, "notFound", "Not Found");
			return;
		}
		if (upload && query.containsKey("upload_id")) {
			Object[] session = uploads.remove(query.get("upload_id"));
			if (session == null) {
				error(exchange, 404, "notFound", "Upload session not found");
				return;
			}
			Item item = session[1] != null ? (Item) session[1] : new Item();
			apply(item, (JSONObject) session[0]);
			// The body of the single upload request is taken as the whole content; Content-Range
			// chunks, which Drive answers with 308 until the upload completes, are not supported.
			item.content = body;
			item.modified = new Date();
			items.put(item.id, item);
			json(exchange, 200, resource(item));
			return;
		}
		if (parts.length == 1) {
			JSONObject metadata = parse(body);
			if (method.equals("GET")) {
				// Only an "'id' in parents" term of q filters the list: any other term is ignored,
				// without one every item is listed, and there is no paging.
				Matcher matcher = IN_PARENTS.matcher(query.getOrDefault("q", ""));
				String parent = matcher.find() ? matcher.group(1) : null;
				JSONArray list = new JSONArray();
				for (Item item : items.values()) {
					if (parent == null || parent.equals(item.parent)) {
						list.add(resource(item));
					}
				}
				JSONObject fileList = new JSONObject();
				fileList.put("kind", "drive#fileList");
				fileList.put("items", list);
				json(exchange, 200, fileList);
			} else if (method.equals("POST") && missingParent(exchange, metadata)) {
				return;
			} else if (method.equals("POST") && upload) {
				startUpload(exchange, metadata, null);
			} else if (method.equals("POST")) {
				Item item = new Item();
				apply(item, metadata);
				items.put(item.id, item);
				json(exchange, 200, resource(item));
			} else {
				error(exchange, 405, "methodNotAllowed", "Method not allowed");
			}
			return;
		}

		Item item = items.get(parts[1]);
		if (item == null) {
			error(exchange, 404, "notFound", "File not found: " + parts[1]);
			return;
		}
		JSONObject metadata = parse(body);
		if (parts.length == 3 && parts[2].equals("parents") && method.equals("GET")) {
			JSONArray list = new JSONArray();
			list.add(parent(item));
			JSONObject parentList = new JSONObject();
			parentList.put("kind", "drive#parentList");
			parentList.put("items", list);
			json(exchange, 200, parentList);
		} else if (parts.length == 3 && parts[2].equals("copy") && method.equals("POST")) {
			if (missingParent(exchange, metadata)) {
				return;
			}
			Item copy = new Item();
			copy.title = item.title;
			copy.mimeType = item.mimeType;
			copy.description = item.description;
			copy.parent = item.parent;
			copy.content = item.content;
			apply(copy, metadata);
			items.put(copy.id, copy);
			json(exchange, 200, resource(copy));
		} else if (parts.length > 2) {
			error(exchange, 404, "notFound", "Not Found");
		} else if (method.equals("GET") && "media".equals(query.get("alt")) && item.content != null) {
			StubServer.send(exchange, 200, item.mimeType, item.content);
		} else if (method.equals("GET")) {
			json(exchange, 200, resource(item));
		} else if (method.equals("PUT") && upload) {
			startUpload(exchange, metadata, item);
		} else if (method.equals("PATCH") || method.equals("PUT")) {
			if (missingParent(exchange, metadata)) {
				return;
			}
			apply(item, metadata);
			item.modified = new Date();
			json(exchange, 200, resource(item));
		} else if (method.equals("DELETE")) {
			delete(item.id);
			StubServer.send(exchange, 204, null, (byte[]) null);
		} else {
			error(exchange, 405, "methodNotAllowed", "Method not allowed");
		}
	}

	/** The first step of a resumable upload: keeps the metadata and names the upload URL. */
	private static void startUpload(HttpExchange exchange, JSONObject metadata, Item item) throws IOException {
		String uploadId = UUID.randomUUID().toString();
		uploads.put(uploadId, new Object[] {metadata, item});
		exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v2/files"
				+ (item == null ? "" : "/" + item.id) + "?uploadType=resumable&upload_id=" + uploadId);
		StubServer.send(exchange, 200, null, (byte[]) null);
	}

	private static void delete(String id) {
		items.remove(id);
		for (Item child : new ArrayList<Item>(items.values())) {
			if (id.equals(child.parent)) {
				delete(child.id);
			}
		}
	}

	private static JSONObject parse(byte[] body) {
		Object parsed = body.length == 0 ? null : JSONValue.parse(new String(body, StandardCharsets.UTF_8));
		return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
	}

	/** The first parent named in the metadata, or null when it names none. */
	private static String parentOf(JSONObject metadata) {
		JSONArray parents = (JSONArray) metadata.get("parents");
		// Only the first parent is kept, though Drive v2 lets a file have several.
		return parents == null || parents.isEmpty() ? null : (String) ((JSONObject) parents.get(0)).get("id");
	}

	/** Answers 404 when the metadata names a parent that isn't the root or a folder here. */
	private static boolean missingParent(HttpExchange exchange, JSONObject metadata) throws IOException {
		String parent = parentOf(metadata);
		Item folder = parent == null ? null : items.get(parent);
		if (parent == null || parent.equals(ROOT) || (folder != null && folder.content == null
				&& folder.mimeType.equals("application/vnd.google-apps.folder"))) {
			return false;
		}
		error(exchange, 404, "notFound", "File not found: " + parent);
		return true;
	}

	private static void apply(Item item, JSONObject metadata) {
		if (metadata.get("title") instanceof String) {
			item.title = (String) metadata.get("title");
		}
		if (metadata.get("mimeType") instanceof String) {
			item.mimeType = (String) metadata.get("mimeType");
		}
		if (metadata.get("description") instanceof String) {
			item.description = (String) metadata.get("description");
		}
		if (parentOf(metadata) != null) {
			item.parent = parentOf(metadata);
		}
	}

	private static JSONObject parent(Item item) {
		JSONObject parent = new JSONObject();
		parent.put("id", item.parent);
		parent.put("isRoot", item.parent.equals(ROOT));
		return parent;
	}

	private static JSONObject resource(Item item) {
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		boolean folder = item.mimeType.equals("application/vnd.google-apps.folder");
		JSONObject json = new JSONObject();
		json.put("kind", "drive#file");
		json.put("id", item.id);
		json.put("title", item.title);
		json.put("mimeType", item.mimeType);
		json.put("description", item.description);
		JSONArray parents = new JSONArray();
		parents.add(parent(item));
		json.put("parents", parents);
		json.put("modifiedDate", rfc3339.format(item.modified));
		if (folder) {
			json.put("alternateLink", "https://drive.google.com/folderview?id=" + item.id);
		} else {
			json.put("alternateLink", "https://drive.google.com/file/d/" + item.id + "/view");
			int dot = item.title.lastIndexOf('.');
			json.put("fileExtension", dot < 0 ? "" : item.title.substring(dot + 1));
		}
		if (item.content != null) {
			json.put("fileSize", String.valueOf(item.content.length));
			json.put("downloadUrl", BASE + item.id + "?alt=media");
			json.put("webContentLink", BASE + item.id + "?alt=media");
			// The raw content URL, not an image preview as Drive gives.
			json.put("thumbnailLink", BASE + item.id + "?alt=media");
		}
		return json;
	}

	private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
		StubServer.send(exchange, status, "application/json; charset=UTF-8", json.toJSONString());
	}

	/** Google's JSON error body, whose status line the client puts first in the message. */
	private static void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
		JSONObject detail = new JSONObject();
		detail.put("domain", "global");
		detail.put("reason", reason);
		detail.put("message", message);
		JSONArray errors = new JSONArray();
		errors.add(detail);
		JSONObject error = new JSONObject();
		error.put("errors", errors);
		error.put("code", status);
		error.put("message", message);
		JSONObject json = new JSONObject();
		json.put("error", error);
		json(exchange, status, json);
	}
}
