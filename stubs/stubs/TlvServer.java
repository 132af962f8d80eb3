// The shared part of the two stand-ins TopUpServer and MobileMoneyServer: the loopback accept
// loop with a thread per connection, the framing both read and write (type u16, length u16,
// attributes of id u16, length u16, value; an answer's length is 4 plus its attribute bytes,
// followed by 4 zero bytes, in one write), the attribute helpers, random hex and MD5. Each server
// keeps its own protocol in answer(). Plain JDK.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** S is what one connection has agreed so far. */
public abstract class TlvServer<S> {

	private final SecureRandom random = new SecureRandom();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private volatile ServerSocket server;

	/** A fresh state for a new connection. */
	abstract S newSession();

	/** The answer to one request, or null for none. */
	abstract byte[] answer(S session, int type, List<Integer> ids, List<byte[]> values);

	/** Whether the connection ends after this request (its answer, if any, is not sent). */
	boolean ends(S session, int type) {
		return false;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void start(int port) throws IOException {
		final String name = getClass().getSimpleName();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (server != null && !server.isClosed()) {
					try {
						final Socket socket = server.accept();
						clients.add(socket);
						Thread session = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, name + "-session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, name);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException ignored) {
		}
		for (Socket socket : clients) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		clients.clear();
	}

	private void serve(Socket socket) {
		S session = newSession();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int type = in.readUnsignedShort();
				int length = in.readUnsignedShort();
				byte[] body = new byte[length];
				in.readFully(body);
				List<Integer> ids = new ArrayList<Integer>();
				List<byte[]> values = new ArrayList<byte[]>();
				parse(body, ids, values);
				byte[] answer = answer(session, type, ids, values);
				if (ends(session, type)) {
					break;
				}
				if (answer != null) {
					out.write(answer);
					out.flush();
				}
			}
		} catch (IOException e) {
			// client gone
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			clients.remove(socket);
		}
	}

	// ---- framing

	private static void parse(byte[] body, List<Integer> ids, List<byte[]> values) {
		int pos = 0;
		while (pos + 4 <= body.length) {
			int id = ((body[pos] & 0xff) << 8) | (body[pos + 1] & 0xff);
			int length = ((body[pos + 2] & 0xff) << 8) | (body[pos + 3] & 0xff);
			pos += 4;
			if (id == 0 || pos + length > body.length) {
				break;
			}
			byte[] value = new byte[length];
			System.arraycopy(body, pos, value, 0, length);
			ids.add(id);
			values.add(value);
			pos += length;
		}
	}

	static String text(List<Integer> ids, List<byte[]> values, int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i) == id) {
				return new String(values.get(i), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	/** An integer attribute: 2 or 4 bytes big-endian. */
	static int number(List<Integer> ids, List<byte[]> values, int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i) == id) {
				int result = 0;
				for (byte b : values.get(i)) {
					result = (result << 8) | (b & 0xff);
				}
				return result;
			}
		}
		return -1;
	}

	static Message message(int type) {
		return new Message(type);
	}

	static final class Message {
		private final int type;
		private final ByteArrayOutputStream attributes = new ByteArrayOutputStream();

		Message(int type) {
			this.type = type;
		}

		Message string(int id, String value) {
			return bytes(id, value.getBytes(StandardCharsets.UTF_8));
		}

		/** An item id (u16) followed by its name. */
		Message idName(int id, int itemId, String name) {
			byte[] text = name.getBytes(StandardCharsets.UTF_8);
			byte[] value = new byte[2 + text.length];
			value[0] = (byte) (itemId >> 8);
			value[1] = (byte) itemId;
			System.arraycopy(text, 0, value, 2, text.length);
			return bytes(id, value);
		}

		private Message bytes(int id, byte[] value) {
			short16(attributes, id);
			short16(attributes, value.length);
			attributes.write(value, 0, value.length);
			return this;
		}

		byte[] build() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			short16(out, type);
			short16(out, 4 + attributes.size());
			byte[] body = attributes.toByteArray();
			out.write(body, 0, body.length);
			out.write(new byte[4], 0, 4);
			return out.toByteArray();
		}

		private static void short16(ByteArrayOutputStream out, int value) {
			out.write((value >> 8) & 0xff);
			out.write(value & 0xff);
		}
	}

	String hex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02x", b & 0xff));
		}
		return text.toString();
	}

	/** Lowercase hex MD5 of the UTF-8 text, as the app hashes. */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
