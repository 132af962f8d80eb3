// Stand-in for the operator's profile-picture HTTP server (StunInfo.profilePictureBaseUrl, the
// provisioning field "picture_url"): multipart/form-data POSTs with requesttype getNonce,
// uploadImage or downloadImage, answered "key=value,key=value" (or the raw JPEG on a download).
// It keeps one picture per user with its Fletcher-32 hash and checks the password field,
// lowercase hex MD5(nonce + username + user's password). Loopback only, plain JDK.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: {@code java stubs.ProfilePictureServer [port]} (default 8089, the stand-in switch's
 * picture_url). From a test: {@code new ProfilePictureServer().start(0)}, add the users, and put
 * {@code url()} in the switch's operator map as "picture_url" before the app provisions.
 * Codes: getNonce 110 new nonce, 111 hash known, 112 hash unknown, 109 unknown user; uploadImage
 * status 0, 106 bad nonce, 108 bad password, 109, 113 missing field; downloadImage the JPEG or
 * code 115 (no picture) / 106 / 108 / 109.
 */
public class ProfilePictureServer {

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
	/** Per user: the JPEG bytes and their hash. */
	public final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, String> hashes = new ConcurrentHashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public void addUser(String name, String password) {
		passwords.put(name, password);
	}

	public synchronized void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/picture";
	}

	private void handle(HttpExchange exchange) {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, byte[]> form = parse(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			String type = text(form, "requesttype");
			String user = text(form, "username");
			byte[] answer;
			if (user == null || !passwords.containsKey(user)) {
				answer = "code=109,nonce=0".getBytes(StandardCharsets.UTF_8);
			} else if ("getNonce".equals(type)) {
				String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				nonces.put(user, nonce);
				String hash = text(form, "hash");
				int code = hash == null ? 110 : hashes.containsValue(hash) ? 111 : 112;
				answer = ("code=" + code + ",nonce=" + nonce).getBytes(StandardCharsets.UTF_8);
			} else {
				answer = authorised(form, user, type);
			}
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private byte[] authorised(Map<String, byte[]> form, String user, String type) throws Exception {
		String nonce = text(form, "nonce");
		if (nonce == null || !nonce.equals(nonces.remove(user))) {
			return "status=106".getBytes(StandardCharsets.UTF_8);
		}
		if (!OperatorSwitch.md5(nonce + user + passwords.get(user)).equals(text(form, "password"))) {
			return "status=108".getBytes(StandardCharsets.UTF_8);
		}
		if ("uploadImage".equals(type)) {
			String hash = text(form, "hash");
			byte[] image = form.get("imageFile");
			if (hash == null) {
				return "status=113".getBytes(StandardCharsets.UTF_8);
			}
			if (image == null) {
				for (Map.Entry<String, String> e : hashes.entrySet()) {
					if (e.getValue().equals(hash)) {
						image = pictures.get(e.getKey());
					}
				}
			}
			if (image == null) {
				return "status=113".getBytes(StandardCharsets.UTF_8);
			}
			pictures.put(user, image);
			hashes.put(user, hash);
			return "status=0".getBytes(StandardCharsets.UTF_8);
		}
		if ("downloadImage".equals(type)) {
			String target = text(form, "targetUsername");
			byte[] image = pictures.get(target == null ? user : target);
			return image == null ? "code=115".getBytes(StandardCharsets.UTF_8) : image;
		}
		return "status=114".getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Map<String, byte[]> form, String name) {
		byte[] value = form.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by their field name. */
	private static Map<String, byte[]> parse(byte[] body, String contentType) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return form;
		}
		byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
				int n = headers.indexOf("name=\"");
				if (n >= 0) {
					String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
					byte[] value = new byte[next - 2 - (headersEnd + 4)];
					System.arraycopy(body, headersEnd + 4, value, 0, value.length);
					form.put(name, value);
				}
			}
			start = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		ProfilePictureServer s = new ProfilePictureServer();
		s.addUser("15550001", "secret1");
		s.addUser("15550002", "secret2");
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("ProfilePictureServer: " + s.url() + " (users 15550001, 15550002)");
		Thread.currentThread().join();
	}
}
