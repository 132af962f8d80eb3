/*
 * Parses a received datagram into a SIP message and answers questions about it. parse finds the
 * blank line that ends the headers and checks that the start line carries SIP/2.0. It splits the
 * headers into name/value pairs in order and copies out the body. The private constructor reads
 * the start line as a response (status, reason) or a request (method, URI), and parse adds the
 * headers straight after construction. The accessors read headers case-insensitively and pull
 * users and parameters out of URI-style values.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One SIP request or response as read from a datagram: the start line, the headers in order and
 * the body (Content-Length bytes after the blank line).
 */
public final class SipMessage {

	public final byte[] raw;
	public final String startLine;
	public final boolean isResponse;
	public final int statusCode;
	public final String reason;
	public final String method;
	public final String requestUri;
	/**
	 * Pairs are kept in arrival order; header() returns only the first match, so later duplicates
	 * are never returned.
	 */
	private final List<String[]> headers = new ArrayList<String[]>();
	public final byte[] body;

	private SipMessage(byte[] raw, String startLine, byte[] body) {
		this.raw = raw;
		this.startLine = startLine;
		this.body = body;
		String[] parts = startLine.split(" ", 3);
		if (startLine.startsWith("SIP/2.0")) {
			isResponse = true;
			// A non-numeric status throws here, and parse turns that into null; "SIP/2.0 200 OK"
			// gives 200 and "OK".
			statusCode = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			reason = parts.length > 2 ? parts[2] : "";
			method = "";
			requestUri = "";
		} else {
			isResponse = false;
			statusCode = 0;
			reason = "";
			method = parts[0];
			requestUri = parts.length > 1 ? parts[1] : "";
		}
	}

	/** Returns null when the datagram is not a SIP message. */
	public static SipMessage parse(byte[] data, int length) {
		int headerEnd = -1;
		// headerEnd is the index of the first CR in the CRLFCRLF that ends the headers.
		for (int i = 0; i + 3 < length; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
				headerEnd = i;
				break;
			}
		}
		if (headerEnd < 0) {
			return null;
		}
		String head = new String(data, 0, headerEnd, StandardCharsets.UTF_8);
		String[] lines = head.split("\r\n");
		// Responses start with SIP/2.0, and requests such as "INVITE sip:a@b SIP/2.0" end with it.
		if (lines.length == 0 || (!lines[0].startsWith("SIP/2.0") && !lines[0].endsWith("SIP/2.0"))) {
			return null;
		}
		byte[] raw = new byte[length];
		System.arraycopy(data, 0, raw, 0, length);
		List<String[]> headers = new ArrayList<String[]>();
		// The body defaults to every byte after the blank line, and Content-Length can only shrink
		// it: with 100 bytes left, 40 gives 40, 500 gives 100, and a negative value gives an empty
		// body.
		int contentLength = length - (headerEnd + 4);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lines with no colon, or with the colon first, are dropped.
			if (colon > 0) {
				String name = lines[i].substring(0, colon).trim();
				String value = lines[i].substring(colon + 1).trim();
				headers.add(new String[] { name, value });
				if (name.equalsIgnoreCase("Content-Length")) {
					try {
						// An unparsable value is ignored, and with several Content-Length headers
						// the smallest wins.
						contentLength = Math.min(contentLength, Integer.parseInt(value));
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		byte[] body = new byte[Math.max(0, contentLength)];
		System.arraycopy(data, headerEnd + 4, body, 0, body.length);
		try {
			SipMessage message = new SipMessage(raw, lines[0], body);
			message.headers.addAll(headers);
			return message;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The first header of that name (case-insensitive), or null. */
	public String header(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	public String header(String name, String fallback) {
		String value = header(name);
		return value == null ? fallback : value;
	}

	public String callId() {
		return header("Call-ID", "");
	}

	public int cseq() {
		String cseq = header("CSeq", "0");
		try {
			// "314 INVITE" gives 314; a missing or malformed CSeq gives 0.
			return Integer.parseInt(cseq.split(" ")[0].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String cseqMethod() {
		String[] cseq = header("CSeq", "").split(" ");
		return cseq.length > 1 ? cseq[1].trim() : "";
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The user part of a header holding a SIP URI, such as From or To: "<sip:USER@host>;tag=x". */
	public String user(String headerName) {
		return uriUser(header(headerName, ""));
	}

	public String tag(String headerName) {
		return param(header(headerName, ""), "tag");
	}

	public static String uriUser(String value) {
		int start = value.indexOf("sip:");
		if (start < 0) {
			return "";
		}
		start += 4;
		int end = start;
		// "<sip:alice@host>" gives "alice"; "sip:host" with no user gives "host".
		while (end < value.length() && "@>;: ".indexOf(value.charAt(end)) < 0) {
			end++;
		}
		return value.substring(start, end);
	}

	/** A ";name=value" parameter of a header value, or "". */
	public static String param(String value, String name) {
		int i = value.indexOf(name + "=");
		// Skips matches inside a longer word, so "xtag=1;tag=2" yields "2"; a match at index 0 is
		// accepted as is.
		while (i > 0 && value.charAt(i - 1) != ';' && value.charAt(i - 1) != ' ' && value.charAt(i - 1) != ',') {
			i = value.indexOf(name + "=", i + 1);
		}
		if (i < 0) {
			return "";
		}
		i += name.length() + 1;
		int end = i;
		while (end < value.length() && ";,> ".indexOf(value.charAt(end)) < 0) {
			end++;
		}
		return value.substring(i, end).replace("\"", "");
	}
}
