/*
 * Runs the HTTPS and HTTP listeners that GoogleStub and DropboxStub answer on. One self-signed
 * certificate names every host in HOSTS and is trusted only through the trust store written beside
 * it, unlike the real hosts, whose certificates chain to public authorities.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in listener for Google's and Dropbox's servers, which can't be reached from here: one HTTPS
 * server on 127.0.0.1:443 serving the host names in stubs/hosts, plus plain HTTP on 127.0.0.1:80
 * for the Dropbox media links that the SDK turns into http:// URLs. GoogleStub and DropboxStub hang
 * their handlers on it by path. The certificate is made at start with the JDK's keytool into
 * target/stubs, with a trust store beside it that the client JVM is pointed at.
 */
public class StubServer {

	static final String[] HOSTS = {"www.googleapis.com", "accounts.google.com", "api.dropbox.com", "api-content.dropbox.com", "www.dropbox.com"};
	static final File DIR = new File("target/stubs");
	static final String PASSWORD = "changeit";

	private static HttpsServer https;
	private static HttpServer http;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in listening on 127.0.0.1:443 (and :80 for media links) for " + String.join(", ", HOSTS));
		Thread.currentThread().join();
	}

	public static synchronized void start() throws Exception {
		if (https != null) {
			return;
		}
		File keyStore = certificate();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		GoogleStub.register(https);
		DropboxStub.register(https, http);
		https.start();
		http.start();
	}

	public static synchronized void stop() {
		if (https != null) {
			https.stop(0);
			http.stop(0);
			https = null;
			http = null;
		}
	}

	/** Makes the key pair and the trust store once; later starts reuse them. */
	private static File certificate() throws Exception {
		File keyStore = new File(DIR, "keystore.p12");
		File trustStore = new File(DIR, "truststore.p12");
		if (keyStore.exists() && trustStore.exists()) {
			return keyStore;
		}
		DIR.mkdirs();
		keyStore.delete();
		trustStore.delete();
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : HOSTS) {
			san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
		}
		File cert = new File(DIR, "stub.crt");
		keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", keyStore.getPath(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-keystore", trustStore.getPath(),
				"-storetype", "PKCS12", "-storepass", PASSWORD);
		return keyStore;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + String.join(" ", args));
		}
	}

	/** Query string or form body as a map, decoded. */
	static Map<String, String> params(String text) {
		Map<String, String> result = new HashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return params(exchange.getRequestURI().getRawQuery());
	}

	/** The request body, gunzipped when the client sent it gzip-encoded. */
	static byte[] body(HttpExchange exchange) throws IOException {
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			return new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		}
		return raw;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}
}
