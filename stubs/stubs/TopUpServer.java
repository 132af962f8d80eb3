// Stand-in for the operator's mobile top-up server: plain TCP with the binary framing
// topup.TopUpEngine reads and writes (type u16, length u16, attributes of id u16, length u16,
// value). Login with a nonce challenge checked against the user's password, country list,
// operators and services per country, amount quotes from its own price table, top-ups with a
// reference id and result, status check of pending top-ups. Loopback only, plain JDK.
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: {@code java stubs.TopUpServer [port] [user password]...} (default port 5090; 0 picks a
 * free port). From a test: {@code TopUpServer s = new TopUpServer(); s.addUser("1001", "secret");
 * s.start(0); ... s.stop();} and give the app {@code s.getPort()} as the StunInfo's
 * mobileTopUpServerPort (the host is the switch address, 127.0.0.1).
 *
 * Messages. Requests: 266 country list {769 login}; 527 challenge answer {770 md5(nonce+login+password)};
 * 267 operators {769, 770 md5(key+login+password), 799 country id}; 268 quote {774 amount, 802 operator id,
 * 803 service id, 769, 770}; 269 top-up {802, 773 amount, 774 mobile number, 769, 770}; 270 status check
 * {769, 770 md5(login+password), 784 reference id...}; 272 logout {769, 770}. Answers: 271 challenge
 * {770 nonce}; 514 login failed; 522 countries {770 key, 775 id+name...}; 523 operators {776 currency,
 * 772 id+name, 787 id+name...}; 524 quote {774, 778 cost, 800 status ("0" ok), 804 currency, 795 message};
 * 525 result {784 reference id, 791 status (1 done, 0 failed, 2 pending), 798 type, 795 message};
 * 526 statuses {784, 791, 798, 795 per top-up}. An answer's length is 4 plus its attribute bytes,
 * followed by 4 zero bytes.
 */
public final class TopUpServer {

	/** A service of an operator: the customer pays amount * rate + fee. */
	public static final class Service {
		public final int id;
		public final String name;
		public final double rate;
		public final double fee;

		public Service(int id, String name, double rate, double fee) {
			this.id = id;
			this.name = name;
			this.rate = rate;
			this.fee = fee;
		}
	}

	public static final class Operator {
		public final int id;
		public final String name;
		public final double maxAmount;
		public final List<Service> services = new CopyOnWriteArrayList<Service>();

		public Operator(int id, String name, double maxAmount) {
			this.id = id;
			this.name = name;
			this.maxAmount = maxAmount;
		}
	}

	public static final class Country {
		public final int id;
		public final String name;
		public final String currency;
		public final List<Operator> operators = new CopyOnWriteArrayList<Operator>();

		public Country(int id, String name, String currency) {
			this.id = id;
			this.name = name;
			this.currency = currency;
		}
	}

	/** One top-up done through the server. status: 1 done, 0 failed, 2 pending. */
	public static final class TopUp {
		public final int referenceId;
		public final String user;
		public final int operatorId;
		public final String mobileNumber;
		public final String amount;
		public volatile int status;

		public TopUp(int referenceId, String user, int operatorId, String mobileNumber, String amount, int status) {
			this.referenceId = referenceId;
			this.user = user;
			this.operatorId = operatorId;
			this.mobileNumber = mobileNumber;
			this.amount = amount;
			this.status = status;
		}
	}

	/** The system currency the costs are given in. */
	public volatile String systemCurrency = "USD";
	/** Numbers ending with this stay pending until their first status check. */
	public volatile String pendingSuffix = "000";

	public final Map<String, String> users = new ConcurrentHashMap<String, String>();
	public final List<Country> countries = new CopyOnWriteArrayList<Country>();
	public final List<TopUp> records = new CopyOnWriteArrayList<TopUp>();
	public final List<String> events = new CopyOnWriteArrayList<String>();

	private final SecureRandom random = new SecureRandom();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private volatile ServerSocket server;
	private int nextReference = 1001;

	public TopUpServer() {
		Country pakistan = new Country(92, "Pakistan", "PKR");
		Operator jazz = new Operator(1, "Jazz", 5000);
		jazz.services.add(new Service(11, "Prepaid", 0.0036, 0.10));
		jazz.services.add(new Service(12, "Postpaid", 0.0036, 0.20));
		Operator zong = new Operator(2, "Zong", 3000);
		zong.services.add(new Service(21, "Prepaid", 0.0035, 0.10));
		pakistan.operators.add(jazz);
		pakistan.operators.add(zong);
		Country bangladesh = new Country(880, "Bangladesh", "BDT");
		Operator gp = new Operator(3, "Grameenphone", 2000);
		gp.services.add(new Service(31, "Prepaid", 0.0085, 0.15));
		bangladesh.operators.add(gp);
		countries.add(pakistan);
		countries.add(bangladesh);
	}

	public void addUser(String login, String password) {
		users.put(login, password);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public TopUp record(int referenceId) {
		for (TopUp topUp : records) {
			if (topUp.referenceId == referenceId) {
				return topUp;
			}
		}
		return null;
	}

	public synchronized void start(int port) throws IOException {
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
						}, "TopUpServer-session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "TopUpServer");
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

	/** What one connection has agreed so far. */
	private static final class Session {
		String login = "";
		String nonce = "";
		String key = null;
	}

	private void serve(Socket socket) {
		Session session = new Session();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int type = in.readUnsignedShort();
				int length = in.readUnsignedShort();
				byte[] body = new byte[length];
				in.readFully(body);
				List<int[]> index = new ArrayList<int[]>();
				List<byte[]> values = new ArrayList<byte[]>();
				parse(body, index, values);
				byte[] answer = answer(session, type, index, values);
				if (type == 272) {
					events.add("logout " + session.login);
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

	private byte[] answer(Session session, int type, List<int[]> ids, List<byte[]> values) {
		switch (type) {
			case 266: {
				session.login = text(ids, values, 769);
				session.nonce = hex(8);
				events.add("challenge " + session.login);
				return message(271).string(770, session.nonce).build();
			}
			case 527: {
				String password = users.get(session.login);
				if (password == null || !md5(session.nonce + session.login + password).equals(text(ids, values, 770))) {
					events.add("login failed " + session.login);
					return message(514).build();
				}
				session.key = hex(8);
				events.add("login " + session.login);
				Message countryList = message(522).string(770, session.key);
				for (Country country : countries) {
					countryList.idName(775, country.id, country.name);
				}
				return countryList.build();
			}
			case 267: {
				if (!signed(session, ids, values)) {
					return message(514).build();
				}
				Country country = country(number(ids, values, 799));
				Message operators = message(523).string(776, country == null ? "" : country.currency);
				if (country != null) {
					for (Operator operator : country.operators) {
						operators.idName(772, operator.id, operator.name);
						for (Service service : operator.services) {
							operators.idName(787, service.id, service.name);
						}
					}
				}
				return operators.build();
			}
			case 268: {
				if (!signed(session, ids, values)) {
					return message(514).build();
				}
				String amountText = text(ids, values, 774);
				Operator operator = operator(number(ids, values, 802));
				Service service = operator == null ? null : service(operator, number(ids, values, 803));
				Message quote = message(524).string(774, amountText);
				double amount;
				try {
					amount = Double.parseDouble(amountText);
				} catch (NumberFormatException e) {
					amount = -1;
				}
				if (service == null) {
					return quote.string(800, "-1").string(795, "Unknown operator or service").build();
				}
				if (amount <= 0) {
					return quote.string(800, "-10").string(795, "Invalid amount").build();
				}
				if (amount > operator.maxAmount) {
					return quote.string(800, "-9").string(795, "Amount is too high").build();
				}
				double cost = amount * service.rate + service.fee;
				return quote.string(778, String.format(Locale.US, "%.2f", cost)).string(800, "0")
						.string(804, systemCurrency).string(795, "").build();
			}
			case 269: {
				if (!signed(session, ids, values)) {
					return message(514).build();
				}
				Operator operator = operator(number(ids, values, 802));
				String amount = text(ids, values, 773);
				String mobile = text(ids, values, 774);
				int status;
				String text;
				double value;
				try {
					value = Double.parseDouble(amount);
				} catch (NumberFormatException e) {
					value = -1;
				}
				if (operator == null || value <= 0 || value > operator.maxAmount || mobile.length() == 0) {
					status = 0;
					text = "Top-up failed";
				} else if (mobile.endsWith(pendingSuffix)) {
					status = 2;
					text = "Top-up is being processed";
				} else {
					status = 1;
					text = "Top-up done";
				}
				TopUp topUp;
				synchronized (this) {
					topUp = new TopUp(nextReference++, session.login, operator == null ? 0 : operator.id, mobile, amount, status);
				}
				records.add(topUp);
				events.add("topup " + topUp.referenceId + " " + mobile + " " + amount + " " + status);
				return message(525).string(784, String.valueOf(topUp.referenceId)).string(791, String.valueOf(status))
						.string(798, "topup").string(795, text).build();
			}
			case 270: {
				String password = users.get(text(ids, values, 769));
				if (password == null || !md5(text(ids, values, 769) + password).equals(text(ids, values, 770))) {
					return message(514).build();
				}
				Message statuses = message(526);
				for (int i = 0; i < ids.size(); i++) {
					if (ids.get(i)[0] != 784) {
						continue;
					}
					String reference = new String(values.get(i), StandardCharsets.UTF_8);
					TopUp topUp = null;
					try {
						topUp = record(Integer.parseInt(reference));
					} catch (NumberFormatException ignored) {
					}
					if (topUp == null) {
						statuses.string(784, reference).string(791, "0").string(798, "topup").string(795, "Unknown top-up");
						continue;
					}
					if (topUp.status == 2) {
						topUp.status = 1;
					}
					statuses.string(784, reference).string(791, String.valueOf(topUp.status)).string(798, "topup")
							.string(795, topUp.status == 1 ? "Top-up done" : "Top-up failed");
				}
				events.add("status " + text(ids, values, 769));
				return statuses.build();
			}
			default:
				return null;
		}
	}

	private boolean signed(Session session, List<int[]> ids, List<byte[]> values) {
		String login = text(ids, values, 769);
		String password = users.get(login);
		return password != null && session.key != null && login.equals(session.login)
				&& md5(session.key + login + password).equals(text(ids, values, 770));
	}

	private Country country(int id) {
		for (Country country : countries) {
			if (country.id == id) {
				return country;
			}
		}
		return null;
	}

	private Operator operator(int id) {
		for (Country country : countries) {
			for (Operator operator : country.operators) {
				if (operator.id == id) {
					return operator;
				}
			}
		}
		return null;
	}

	private static Service service(Operator operator, int id) {
		for (Service service : operator.services) {
			if (service.id == id) {
				return service;
			}
		}
		return null;
	}

	// ---- framing

	private static void parse(byte[] body, List<int[]> ids, List<byte[]> values) {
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
			ids.add(new int[] {id});
			values.add(value);
			pos += length;
		}
	}

	private static String text(List<int[]> ids, List<byte[]> values, int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i)[0] == id) {
				return new String(values.get(i), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	/** An integer attribute: 2 or 4 bytes big-endian. */
	private static int number(List<int[]> ids, List<byte[]> values, int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i)[0] == id) {
				int result = 0;
				for (byte b : values.get(i)) {
					result = (result << 8) | (b & 0xff);
				}
				return result;
			}
		}
		return -1;
	}

	private static Message message(int type) {
		return new Message(type);
	}

	private static final class Message {
		private final int type;
		private final ByteArrayOutputStream attributes = new ByteArrayOutputStream();

		Message(int type) {
			this.type = type;
		}

		Message string(int id, String value) {
			return bytes(id, value.getBytes(StandardCharsets.UTF_8));
		}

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

	private String hex(int bytes) {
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

	public static void main(String[] args) throws Exception {
		TopUpServer server = new TopUpServer();
		for (int i = 1; i + 1 < args.length; i += 2) {
			server.addUser(args[i], args[i + 1]);
		}
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5090);
		System.out.println("TopUpServer on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
