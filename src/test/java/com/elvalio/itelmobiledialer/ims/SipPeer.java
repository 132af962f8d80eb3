/*
 * A UDP SIP client on loopback for one user. It registers with the switch using digest
 * authentication, builds requests and sends them to the switch's SIP port. A daemon thread records
 * every packet received and answers any incoming request other than ACK with 200 OK. await polls
 * what has been recorded through AppHarness.waitUntil. The constructor returns only after the
 * authenticated REGISTER is acknowledged.
 */
package com.elvalio.itelmobiledialer.ims;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.elvalio.itelmobiledialer.AppHarness;

import stubs.OperatorSwitch;

/** A second user of the switch for the chat tests: registers, sends requests, answers 200 to what it gets. */
final class SipPeer {
	final String user;
	/**
	 * The listener thread appends while the test thread iterates in await, so a copy-on-write list
	 * is used.
	 */
	final List<String> received = new CopyOnWriteArrayList<String>();
	private final DatagramSocket socket;
	private final InetSocketAddress sw;
	/**
	 * Each request takes the next number as its CSeq and From tag, so the challenged REGISTER is 1
	 * and the authenticated one is 2.
	 */
	private int seq = 1;

	SipPeer(OperatorSwitch s, String user, String password) throws Exception {
		this.user = user;
		sw = new InetSocketAddress(InetAddress.getLoopbackAddress(), s.getSipPort());
		// An ephemeral loopback port; request puts it in Via so the switch's replies come back
		// here.
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread t = new Thread(() -> {
			// One buffer of the largest UDP payload size is reused; each packet's text is copied
			// out before the next receive.
			byte[] buf = new byte[65535];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
					received.add(text);
					// Responses and ACKs get no answer, since answering them would start a
					// response loop.
					if (!text.startsWith("SIP/2.0") && !text.startsWith("ACK")) {
						// The start line becomes the 200 status line, and everything from the
						// Content-Length header on becomes an empty body. For example,
						// "Content-Length: 5" followed by a blank line and "hello" becomes
						// "Content-Length: 0" followed by a blank line.
						send(text.replaceFirst("^[^\r]*", "SIP/2.0 200 OK").replaceFirst("Content-Length: \\d+\r\n\r\n[\\s\\S]*$",
								"Content-Length: 0\r\n\r\n"));
					}
				} catch (Exception e) {
					// Any failure, including the socket being closed by close(), ends the thread.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		String uri = "sip:" + OperatorSwitch.DOMAIN;
		send(request("REGISTER", user, "Expires: 3600\r\n", ""));
		String challenge = await("401");
		// The quoted nonce value is pulled out of WWW-Authenticate; if the pattern does not match,
		// the whole header value is left.
		String nonce = header(challenge, "WWW-Authenticate").replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
		// A digest response without qop: MD5 of (MD5 of user:realm:password), the nonce, and MD5
		// of method:uri, joined with colons.
		String response = md5(md5(user + ":" + OperatorSwitch.REALM + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
		send(request("REGISTER", user, "Expires: 3600\r\nAuthorization: Digest username=\"" + user + "\", realm=\""
				+ OperatorSwitch.REALM + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n", ""));
		await("SIP/2.0 200 OK\r\n[\\s\\S]*CSeq: 2 REGISTER");
	}

	/**
	 * The branch is made unique from the sequence number and nanoTime. Content-Length counts UTF-8
	 * bytes, not characters, so a body "é" gives 2.
	 */
	String request(String method, String to, String headers, String body) {
		int n = seq++;
		return method + " sip:" + to + "@" + OperatorSwitch.DOMAIN + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:"
				+ socket.getLocalPort() + ";branch=z9hG4bK" + n + System.nanoTime() + "\r\nFrom: <sip:" + user + "@"
				+ OperatorSwitch.DOMAIN + ">;tag=" + n + "\r\nTo: <sip:" + to + "@" + OperatorSwitch.DOMAIN + ">\r\nCall-ID: "
				+ System.nanoTime() + user + "\r\nCSeq: " + n + " " + method + "\r\n" + headers + "Content-Length: "
				+ body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	void message(String to, String headers, String text) {
		send(request("MESSAGE", to, headers, text));
	}

	void send(String text) {
		try {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, sw));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a packet matching the regex (found anywhere in it) and returns it. */
	String await(String regex) {
		// Returns the first recorded packet that matches, in arrival order, so a later await can
		// match the same packet again.
		Pattern p = Pattern.compile(regex);
		String[] hit = new String[1];
		AppHarness.waitUntil(user + " receiving " + regex, () -> {
			for (String r : received) {
				if (p.matcher(r).find()) {
					hit[0] = r;
					return true;
				}
			}
			return false;
		});
		return hit[0];
	}

	static String header(String packet, String name) {
		// Multiline mode anchors the name at the start of a line and takes the value up to CR. The
		// name goes into the regex unescaped, and null is returned when the header is absent.
		Matcher m = Pattern.compile("(?m)^" + name + ": ([^\r]*)").matcher(packet);
		return m.find() ? m.group(1) : null;
	}

	void close() {
		socket.close();
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// Each byte becomes two lower-case hex digits, so the result is always 32 characters
			// long.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
