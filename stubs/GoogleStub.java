import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONObject;

/**
 * Stand-in for Google's sign-in at accounts.google.com/o/oauth2, a plain one: the consent page
 * changes nothing, its Allow link (the same URL with &allow=yes) redirects to the redirect_uri with
 * a new code, and the token endpoint trades only the codes and refresh tokens issued here.
 */
class GoogleStub {

	private static final Set<String> codes = new HashSet<String>();
	private static final Set<String> accessTokens = new HashSet<String>();
	private static final Set<String> refreshTokens = new HashSet<String>();

	static void register(HttpsServer server) {
		server.createContext("/o/oauth2/auth", GoogleStub::consent);
		server.createContext("/o/oauth2/token", GoogleStub::token);
	}

	/** True when the request carries an access token issued here. */
	static synchronized boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7));
	}

	private static synchronized void consent(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String redirectUri = query.get("redirect_uri");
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
		json.put("expires_in", 3600);
		json.put("refresh_token", refreshToken);
		StubServer.send(exchange, 200, "application/json", json.toJSONString());
	}
}
