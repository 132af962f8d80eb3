// Stand-in for the operator's mobile top-up server: plain TCP with the binary framing
// topup.TopUpEngine reads and writes (type u16, length u16, attributes of id u16, length u16,
// value). Login with a nonce challenge checked against the user's password, country list,
// operators and services per country, amount quotes from its own price table, top-ups with a
// reference id and result, status check of pending top-ups. Loopback only, plain JDK.
package stubs;

import java.nio.charset.StandardCharsets;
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
public final class TopUpServer extends TlvServer<TopUpServer.Session> {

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

	public TopUp record(int referenceId) {
		for (TopUp topUp : records) {
			if (topUp.referenceId == referenceId) {
				return topUp;
			}
		}
		return null;
	}

	/** What one connection has agreed so far. */
	static final class Session {
		String login = "";
		String nonce = "";
		String key = null;
	}

	@Override
	Session newSession() {
		return new Session();
	}

	@Override
	boolean ends(Session session, int type) {
		if (type == 272) {
			events.add("logout " + session.login);
			return true;
		}
		return false;
	}

	@Override
	byte[] answer(Session session, int type, List<Integer> ids, List<byte[]> values) {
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
					if (ids.get(i) != 784) {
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

	private boolean signed(Session session, List<Integer> ids, List<byte[]> values) {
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
