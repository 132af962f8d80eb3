// Stand-in for the operator's mobile-money server: plain TCP with the framing
// mobilemoney.MobileMoneyClient reads and request.RequestBuilder writes (type u16, length u16,
// attributes of id u16, length u16, value). Login with a nonce challenge and PIN hash, country
// list, banks and products per country, amount quotes with costs and a session key, transfers
// with a transaction id and status (done, failed, pending), status check of pending transfers,
// from its own accounts and fees. Loopback only, plain JDK.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage: {@code java stubs.MobileMoneyServer [port] [user pin balance]...} (default port 5092; 0
 * picks a free port). From a test: {@code MobileMoneyServer s = new MobileMoneyServer();
 * s.addAccount("1001", "secret", 100); s.start(0); ... s.stop();} and give the app "127.0.0.1" and
 * {@code s.getPort()} as the StunInfo's moneyTransferIP and moneyTransferPort.
 *
 * Requests (769 user and 770 md5(nonce + user + pin) in each): 1154 login {1153 nonce}; 266 country
 * list {769}; 1156 banks {799 country id}; 1158 quote {799, 1100 bank, 611 product, 774 account,
 * 773 amount}; 1160 transfer {799, 1100, 611, 774, 1101 name, 773}, signed with the quote's session
 * key instead of the nonce; 270 status check {1165 transaction id...}. Answers: 1155 login {1103 status
 * ("6" = log in with this nonce, "1" = logged in), 1153 nonce, 799/796 country id and name...};
 * 514 login failed; 522 countries; 1157 banks {776 currency, 1100 bank, 611 product...}; 1159 quote
 * {791 result ("0" ok, "-2" low balance, "-8" too low, "-9" too high, "-10" invalid), 795 message,
 * 780 SMS cost, 778 cost, 1153 session key}; 1161 transfer {1165 id, 791 status (1 done, 0 failed,
 * 2 pending), 795 message}; 526 statuses {1165, 791, 795 per transfer}. A request with a stale
 * nonce gets 1155 "6" with a fresh one. An answer's length is 4 plus its attribute bytes, followed
 * by 4 zero bytes, in one write.
 */
public final class MobileMoneyServer extends TlvServer<MobileMoneyServer.Session> {

	public static final class Account {
		public final String user;
		public volatile String pin;
		public volatile double balance;

		Account(String user, String pin, double balance) {
			this.user = user;
			this.pin = pin;
			this.balance = balance;
		}
	}

	public static final class Bank {
		public final String name;
		public final List<String> products = new CopyOnWriteArrayList<String>();

		public Bank(String name, String... products) {
			this.name = name;
			for (String product : products) {
				this.products.add(product);
			}
		}
	}

	public static final class Country {
		public final int id;
		public final String name;
		public final String currency;
		public final List<Bank> banks = new CopyOnWriteArrayList<Bank>();

		public Country(int id, String name, String currency) {
			this.id = id;
			this.name = name;
			this.currency = currency;
		}
	}

	/** status: 1 done, 0 failed, 2 pending. */
	public static final class Transfer {
		public final int id;
		public final String user;
		public final String account;
		public final String name;
		public final String bank;
		public final String product;
		public final String amount;
		public volatile int status;

		public Transfer(int id, String user, String account, String name, String bank, String product, String amount, int status) {
			this.id = id;
			this.user = user;
			this.account = account;
			this.name = name;
			this.bank = bank;
			this.product = product;
			this.amount = amount;
			this.status = status;
		}
	}

	public volatile double minAmount = 1;
	public volatile double maxAmount = 1000;
	/** Fee in percent of the amount, and the fixed SMS cost. */
	public volatile double feePercent = 2;
	public volatile double smsCost = 0.10;
	/** Transfers to accounts starting with this stay pending until their first status check. */
	public volatile String pendingPrefix = "9";

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	public final List<Country> countries = new CopyOnWriteArrayList<Country>();
	public final List<Transfer> transfers = new CopyOnWriteArrayList<Transfer>();
	public final List<String> events = new CopyOnWriteArrayList<String>();

	private int nextId = 5001;

	public MobileMoneyServer() {
		Country pakistan = new Country(92, "Pakistan", "PKR");
		pakistan.banks.add(new Bank("Meezan Bank", "Account credit", "Cash pickup"));
		pakistan.banks.add(new Bank("JazzCash", "Wallet"));
		Country kenya = new Country(254, "Kenya", "KES");
		kenya.banks.add(new Bank("M-Pesa", "Wallet"));
		countries.add(pakistan);
		countries.add(kenya);
	}

	public Account addAccount(String user, String pin, double balance) {
		Account account = new Account(user, pin, balance);
		accounts.put(user, account);
		return account;
	}

	public Transfer transfer(int id) {
		for (Transfer transfer : transfers) {
			if (transfer.id == id) {
				return transfer;
			}
		}
		return null;
	}

	/** What one connection has agreed so far. */
	static final class Session {
		String nonce = "";
		boolean loggedIn;
		String sessionKey = null;
		String quotedAmount = null;
		double quotedCost;
	}

	@Override
	Session newSession() {
		return new Session();
	}

	@Override
	byte[] answer(Session session, int type, List<Integer> ids, List<byte[]> values) {
		String user = text(ids, values, 769);
		Account account = accounts.get(user);
		switch (type) {
			case 1154: {
				if (session.nonce.length() == 0 || !session.nonce.equals(text(ids, values, 1153))) {
					return challenge(session);
				}
				if (account == null || !signed(session.nonce, account, ids, values)) {
					events.add("login failed " + user);
					return message(514).build();
				}
				session.loggedIn = true;
				events.add("login " + user);
				Message login = message(1155).string(1103, "1").string(1153, session.nonce);
				addCountries(login);
				return login.build();
			}
			case 266: {
				if (!session.loggedIn || account == null) {
					return message(514).build();
				}
				Message list = message(522);
				addCountries(list);
				return list.build();
			}
			case 1156: {
				if (!session.loggedIn || account == null || !signed(session.nonce, account, ids, values)) {
					return challenge(session);
				}
				Country country = country(number(ids, values, 799));
				Message banks = message(1157).string(776, country == null ? "" : country.currency);
				if (country != null) {
					for (Bank bank : country.banks) {
						banks.string(1100, bank.name);
						for (String product : bank.products) {
							banks.string(611, product);
						}
					}
				}
				return banks.build();
			}
			case 1158: {
				if (!session.loggedIn || account == null || !signed(session.nonce, account, ids, values)) {
					return challenge(session);
				}
				String amountText = text(ids, values, 773);
				double amount;
				try {
					amount = Double.parseDouble(amountText);
				} catch (NumberFormatException e) {
					amount = -1;
				}
				Message quote = message(1159);
				if (amount <= 0) {
					return quote.string(791, "-10").string(795, "").build();
				}
				if (amount < minAmount) {
					return quote.string(791, "-8").string(795, "").build();
				}
				if (amount > maxAmount) {
					return quote.string(791, "-9").string(795, "").build();
				}
				double cost = amount * (1 + feePercent / 100);
				if (cost + smsCost > account.balance) {
					return quote.string(791, "-2").string(795, "").build();
				}
				session.sessionKey = hex(8);
				session.quotedAmount = amountText;
				session.quotedCost = cost + smsCost;
				return quote.string(791, "0").string(795, "").string(780, String.format(Locale.US, "%.2f", smsCost))
						.string(778, String.format(Locale.US, "%.2f", cost)).string(1153, session.sessionKey).build();
			}
			case 1160: {
				if (!session.loggedIn || account == null || session.sessionKey == null
						|| !signed(session.sessionKey, account, ids, values)) {
					return message(1161).string(1165, "").string(791, "0").string(795, "Transfer not authorised").build();
				}
				String amount = text(ids, values, 773);
				String to = text(ids, values, 774);
				int status;
				String text;
				if (!amount.equals(session.quotedAmount)) {
					status = 0;
					text = "The amount differs from the quote";
				} else if (session.quotedCost > account.balance) {
					status = 0;
					text = "Your balance is too low";
				} else {
					account.balance -= session.quotedCost;
					if (to.startsWith(pendingPrefix)) {
						status = 2;
						text = "Transfer is being processed";
					} else {
						status = 1;
						text = "Transfer done";
					}
				}
				session.sessionKey = null;
				Transfer transfer;
				synchronized (this) {
					transfer = new Transfer(nextId++, user, to, text(ids, values, 1101), text(ids, values, 1100),
							text(ids, values, 611), amount, status);
				}
				transfers.add(transfer);
				events.add("transfer " + transfer.id + " " + to + " " + amount + " " + status);
				return message(1161).string(1165, String.valueOf(transfer.id)).string(791, String.valueOf(status))
						.string(795, text).build();
			}
			case 270: {
				if (account == null || session.nonce.length() == 0 || !signed(session.nonce, account, ids, values)) {
					return challenge(session);
				}
				Message statuses = message(526);
				for (int i = 0; i < ids.size(); i++) {
					if (ids.get(i) != 1165) {
						continue;
					}
					String id = new String(values.get(i), StandardCharsets.UTF_8);
					Transfer transfer = null;
					try {
						transfer = transfer(Integer.parseInt(id));
					} catch (NumberFormatException ignored) {
					}
					if (transfer == null || !transfer.user.equals(user)) {
						statuses.string(1165, id).string(791, "0").string(795, "Unknown transfer");
						continue;
					}
					if (transfer.status == 2) {
						transfer.status = 1;
					}
					statuses.string(1165, id).string(791, String.valueOf(transfer.status))
							.string(795, transfer.status == 1 ? "Transfer done" : "Transfer failed");
				}
				events.add("status " + user);
				return statuses.build();
			}
			default:
				return null;
		}
	}

	/** A fresh nonce to log in (or sign the request again) with. */
	private byte[] challenge(Session session) {
		session.nonce = hex(8);
		session.loggedIn = false;
		return message(1155).string(1103, "6").string(1153, session.nonce).build();
	}

	private void addCountries(Message message) {
		for (Country country : countries) {
			message.string(799, String.valueOf(country.id)).string(796, country.name);
		}
	}

	private static boolean signed(String key, Account account, List<Integer> ids, List<byte[]> values) {
		return md5(key + account.user + account.pin).equals(text(ids, values, 770));
	}

	private Country country(int id) {
		for (Country country : countries) {
			if (country.id == id) {
				return country;
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		MobileMoneyServer server = new MobileMoneyServer();
		for (int i = 1; i + 2 < args.length; i += 3) {
			server.addAccount(args[i], args[i + 1], Double.parseDouble(args[i + 2]));
		}
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5092);
		System.out.println("MobileMoneyServer on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
