/*
 * Stand-in for the app's backend (www.speedtrack.example and www.backend.example), which can't be
 * had here. It listens on 127.0.0.1 as the HTTP proxy that the JVM's proxy settings name: a CONNECT
 * is answered with TLS under its own certificate (backend.keyStore), a plain request directly.
 * Drivers, garages and badges start from backend/data.json; registrations and Facebook logins add
 * drivers while it runs, and uploaded races are kept under backend.dir.
 */
package fi.fenrotec.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

	private static BackendStandIn running;

	private final List<JSONObject> drivers = new ArrayList<JSONObject>();
	private final Map<String, JSONObject> byToken = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> byFacebookToken = new HashMap<String, JSONObject>();
	private SSLSocketFactory tls;
	private int uploads;

	/** Starts the stand-in once per JVM on the proxy port and loads its data file. */
	public static synchronized BackendStandIn start() throws Exception {
		if (running != null)
			return running;
		BackendStandIn backend = new BackendStandIn();
		final ServerSocket server;
		try {
			server = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
		} catch (BindException alreadyServedInThisJvm) {
			return running = backend;
		}
		backend.load();
		backend.tls = tlsFactory();
		final BackendStandIn serving = backend;
		Thread acceptor = new Thread("backend-stand-in") {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						new Thread() {
							public void run() {
								serving.serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return running = backend;
	}

	/** The folder where uploaded races are kept. */
	public static File uploadDir() {
		return new File(System.getProperty("backend.dir"), "uploads");
	}

	private static SSLSocketFactory tlsFactory() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("backend.keyStore"));
		keyStore.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context.getSocketFactory();
	}

	private synchronized void load() throws Exception {
		InputStream in = BackendStandIn.class.getResourceAsStream("/backend/data.json");
		JSONArray seeded = new JSONObject(new String(readAll(in, -1), StandardCharsets.UTF_8)).getJSONArray("drivers");
		for (int i = 0; i < seeded.length(); i++)
			add(seeded.getJSONObject(i));
	}

	private JSONObject add(JSONObject driver) throws JSONException {
		String token = UUID.randomUUID().toString();
		driver.put("authentication_token", token);
		if (!driver.has("vehicles"))
			driver.put("vehicles", new JSONArray());
		if (!driver.has("badges"))
			driver.put("badges", new JSONArray());
		drivers.add(driver);
		byToken.put(token, driver);
		return driver;
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = readHeaders(in);
			if (request[0].equals("CONNECT")) {
				String[] hostPort = request[1].split(":");
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				SSLSocket secure = (SSLSocket) tls.createSocket(socket, hostPort[0], Integer.parseInt(hostPort[1]), true);
				secure.setUseClientMode(false);
				in = secure.getInputStream();
				request = readLine(in).split(" ");
				headers = readHeaders(in);
				answer(secure.getOutputStream(), request[0], request[1], headers, body(in, headers));
				secure.close();
			} else {
				// An absolute-form request is not forwarded to its origin as a proxy would do. The
				// scheme and host are cut off, and the path is answered here.
				String target = request[1].replaceFirst("^http://[^/]*", "");
				answer(socket.getOutputStream(), request[0], target, headers, body(in, headers));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void answer(OutputStream out, String method, String target, Map<String, String> headers, byte[] body)
			throws Exception {
		String path = target.split("\\?")[0];
		Map<String, String> query = new HashMap<String, String>();
		if (target.contains("?"))
			for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
				query.put(pair.split("=")[0], pair.contains("=") ? URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8") : "");
		Object[] reply;
		synchronized (this) {
			reply = route(method, path, query, headers, body);
		}
		byte[] content = reply[1] instanceof byte[] ? (byte[]) reply[1] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
		String type = reply[1] instanceof byte[] ? "image/png" : "application/json; charset=utf-8";
		out.write(("HTTP/1.1 " + reply[0] + " Stand-in\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.flush();
	}

	/** Answers one request with {status, JSON or image bytes}. */
	private Object[] route(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body)
			throws Exception {
		if (path.equals("/api/register/") && method.equals("POST"))
			return register(new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("driver"));
		if (path.equals("/api/login/") && method.equals("POST")) {
			JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("driver");
			for (JSONObject driver : drivers)
				if (driver.getString("email").equals(login.optString("email"))
						&& driver.optString("password").equals(login.optString("password")))
					return new Object[] { 200, publicJSON(driver) };
			return new Object[] { 401, error("Invalid email or password.") };
		}
		if (path.equals("/api/login_with_facebook")) {
			String code = query.get("code");
			if (code == null || code.isEmpty() || code.equals("null"))
				return new Object[] { 401, error("Facebook access token is missing.") };
			JSONObject driver = byFacebookToken.get(code);
			if (driver == null) {
				int number = byFacebookToken.size() + 1;
				driver = add(new JSONObject().put("email", "facebook" + number + "@example.com")
						.put("facebook_uid", "fb" + number).put("firstname", "Facebook").put("lastname", "Driver " + number)
						.put("location", "").put("nickname", "Facebook driver " + number).put("new_driver", true));
				byFacebookToken.put(code, driver);
			}
			return new Object[] { 200, publicJSON(driver) };
		}
		if (path.startsWith("/api/")) {
			String token = query.get("auth_token");
			if (method.equals("POST") && path.equals("/api/eula"))
				token = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("auth_token");
			Map<String, byte[]> parts = null;
			if (path.equals("/api/my/races/create")) {
				parts = multipart(headers.get("content-type"), body);
				token = parts.containsKey("auth_token") ? new String(parts.get("auth_token"), StandardCharsets.UTF_8) : null;
			}
			JSONObject driver = token == null ? null : byToken.get(token);
			if (driver == null)
				return new Object[] { 401, error("You need to sign in before continuing.") };
			if (path.equals("/api/eula")) {
				driver.put("eula_accepted", true);
				return new Object[] { 200, publicJSON(driver) };
			}
			if (path.equals("/api/my/vehicles/"))
				return new Object[] { 200, driver.getJSONArray("vehicles") };
			if (path.equals("/api/my/badges/"))
				return new Object[] { 200, driver.getJSONArray("badges") };
			if (path.equals("/api/my/races/create") && parts.containsKey("data_file")) {
				File dir = uploadDir();
				dir.mkdirs();
				FileOutputStream out = new FileOutputStream(new File(dir, driver.getString("email") + "-" + System.currentTimeMillis() + "-" + (++uploads) + ".db"));
				out.write(parts.get("data_file"));
				out.close();
				return new Object[] { 201, new JSONObject().put("status", "created") };
			}
			return new Object[] { 404, error("No such API call.") };
		}
		InputStream asset = BackendStandIn.class.getResourceAsStream("/backend" + path);
		if (asset == null || path.contains(".."))
			return new Object[] { 404, error("Not found.") };
		return new Object[] { 200, readAll(asset, -1) };
	}

	private Object[] register(JSONObject form) throws JSONException {
		JSONObject errors = new JSONObject();
		String email = form.optString("email").trim();
		if (email.isEmpty())
			fieldError(errors, "email", "can't be blank");
		for (JSONObject driver : drivers)
			if (driver.getString("email").equalsIgnoreCase(email))
				fieldError(errors, "email", "has already been taken");
		if (form.optString("password").isEmpty())
			fieldError(errors, "password", "can't be blank");
		if (!form.optString("password").equals(form.optString("password_confirmation")))
			fieldError(errors, "password", "doesn't match confirmation");
		if (errors.length() > 0)
			return new Object[] { 422, errors };
		JSONObject driver = add(new JSONObject().put("email", email).put("password", form.optString("password"))
				.put("firstname", form.optString("first_name")).put("lastname", form.optString("last_name"))
				.put("location", form.optString("location")).put("nickname", form.optString("first_name"))
				.put("new_driver", true));
		return new Object[] { 201, publicJSON(driver) };
	}

	private static void fieldError(JSONObject errors, String field, String message) throws JSONException {
		if (!errors.has(field))
			errors.put(field, new JSONArray());
		errors.getJSONArray(field).put(message);
	}

	private static JSONObject publicJSON(JSONObject driver) throws JSONException {
		return new JSONObject().put("authentication_token", driver.getString("authentication_token"))
				.put("email", driver.getString("email")).put("facebook_uid", driver.optString("facebook_uid"))
				.put("firstname", driver.optString("firstname")).put("lastname", driver.optString("lastname"))
				.put("location", driver.optString("location")).put("nickname", driver.optString("nickname"))
				.put("avatar_image_url", driver.optString("avatar_image_url"))
				.put("new_driver", driver.optBoolean("new_driver")).put("confirmed?", true)
				.put("eula_accepted", driver.optBoolean("eula_accepted"));
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("error", message);
	}

	/** Splits a multipart/form-data body into its parts by name. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		if (contentType == null || !contentType.contains("boundary="))
			return parts;
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd)
				continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(headerEnd + 4, part.length() - 2);
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String line; !(line = readLine(in)).isEmpty();)
			headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
		return headers;
	}

	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
				out.write(readAll(in, size));
			readLine(in);
			return out.toByteArray();
		}
		return readAll(in, headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0);
	}

	/** Reads count bytes, or everything when count is -1. */
	private static byte[] readAll(InputStream in, int count) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (count != 0) {
			int read = in.read(buffer, 0, count < 0 ? buffer.length : Math.min(count, buffer.length));
			if (read == -1)
				break;
			out.write(buffer, 0, read);
			if (count > 0)
				count -= read;
		}
		return out.toByteArray();
	}
}
