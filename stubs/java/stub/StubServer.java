/*
 * Stand-in for the real quote and news services (Yahoo Finance quotes, charts, search and news;
 * Google Finance quote pages and list quotes), which can't be reached here. A small HTTPS server
 * on the loopback address (or system property stub.address), port 443, that answers the app's
 * requests from the data file (system property stub.data, default stubs/data/market.json) and
 * the request itself.
 * Clients reach it through -Djdk.net.hosts.file=stubs/hosts; its key store is the PKCS12 file
 * named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword), which is
 * also the clients' trust store. It reads request lines itself: HttpURLConnection sends '^' and
 * '|' raw, which the JDK's HttpsServer refuses.
 */
package stub;

import static stub.Market.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final String JSON = "application/json;charset=utf-8";
	private static final String HTML = "text/html;charset=utf-8";
	private static final String TEXT = "text/plain;charset=utf-8";
	private static final String[] LABELS = {"Previous close", "Day range", "Year range", "Market cap",
			"Avg Volume", "P/E ratio", "Dividend yield", "Primary exchange"};
	private static final String[] LABELS_ZH = {"前次收盤價", "當日股價範圍", "一年股價範圍", "總市值",
			"平均交易量", "本益比", "殖利率", "證券交易所"};
	private static final Map<String, String> SIGNS = Map.of("USD", "$", "TWD", "NT$", "HKD", "HK$");

	private static Market market;
	private static String crumb;
	private static String cookie;

	/**
	 * Starts the server in this process and returns once it listens; later calls do nothing. The
	 * flag is a system property because Robolectric may load this class once per sandbox.
	 */
	public static synchronized void start() {
		if (System.getProperty("stub.server.started") != null)
			return;
		try {
			market = new Market(System.getProperty("stub.data", "stubs/data/market.json"));
			crumb = token(56);
			cookie = token(200);
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			String address = System.getProperty("stub.address");
			ServerSocket server = context.getServerSocketFactory().createServerSocket(443, 50,
					address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address));
			daemon(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						daemon(() -> serve(s));
					} catch (IOException e) {
					}
				}
			});
			System.setProperty("stub.server.started", "true");
		} catch (Exception e) {
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		t.start();
	}

	private static String token(int bits) {
		return new BigInteger(bits, new SecureRandom()).toString(36);
	}

	/** One answer: status, content type, body and an optional Set-Cookie value. */
	private record Reply(int code, String type, String body, String setCookie) {
		Reply(int code, String type, CharSequence body) {
			this(code, type, body.toString(), null);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r')
				b.append((char) c);
		return b.toString();
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			String host = "";
			for (String h; !(h = readLine(in)).isEmpty();) {
				int k = h.indexOf(':');
				if (k > 0 && h.substring(0, k).trim().equalsIgnoreCase("host"))
					host = h.substring(k + 1).trim().replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			}
			// Only the request target and the Host header are used; the method, the other headers
			// and any body are ignored. Cookies and the user agent therefore never change an
			// answer, as they can on the real services.
			Reply r = request.length > 1 ? answer(host, request[1]) : new Reply(400, TEXT, "Bad Request");
			byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
			String reason = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 404, "Not Found",
					422, "Unprocessable Entity").get(r.code());
			// Every reply closes the connection, so unlike the real HTTPS services, a client never
			// reuses one.
			String head = "HTTP/1.1 " + r.code() + " " + reason + "\r\nContent-Type: " + r.type()
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
					+ (r.setCookie() == null ? "" : "Set-Cookie: " + r.setCookie() + "\r\n") + "\r\n";
			OutputStream out = s.getOutputStream();
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		} catch (IOException e) {
		}
	}

	/** %-decoded, or as it is when it holds a stray '%'. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Reply answer(String host, String target) {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = new HashMap<>();
		if (q >= 0)
			for (String pair : target.substring(q + 1).split("&")) {
				int k = pair.indexOf('=');
				if (k > 0)
					p.put(pair.substring(0, k), decode(pair.substring(k + 1)));
			}
		switch (host) {
		case "finance.yahoo.com":
			// Any other path on this host gives the crumb page with its A3 cookie, whereas the
			// real site serves a different page for each path.
			return path.startsWith("/rss") ? rss() : crumbPage();
		case "query1.finance.yahoo.com":
		case "query2.finance.yahoo.com":
			// The crumb goes to any caller, and quote checks only the crumb and never the A3
			// cookie, while Yahoo ties a crumb to the cookie of its session.
			if (path.equals("/v1/test/getcrumb"))
				return new Reply(200, TEXT, crumb);
			if (path.equals("/v7/finance/quote"))
				return quote(p);
			if (path.equals("/v7/finance/spark"))
				return spark(p);
			if (path.equals("/v1/finance/search"))
				return search(p.getOrDefault("q", ""));
			if (path.startsWith("/v8/finance/chart/"))
				return chart(decode(path.substring(18)), p);
			break;
		case "finance.mobile.yahoo.com":
			if (path.equals("/dp/newsfeed"))
				return newsFeed(p.getOrDefault("category", ""));
			break;
		case "www.google.com":
			if (path.startsWith("/finance/quote/"))
				return googlePage(decode(path.substring(15)), p.getOrDefault("hl", ""));
			if (path.equals("/finance/info"))
				return googleInfo(p.getOrDefault("q", ""));
			break;
		}
		return new Reply(404, TEXT, "Not Found");
	}

	// ---- JSON writing

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}

	/** A field of the symbol's data as a JSON string. */
	private static String qs(Map<String, Object> m, String key) {
		return q(str(m, key));
	}

	static String n(double v) {
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
	}

	/** A JSON object from keys and values already written as JSON; a null value leaves its key out. */
	private static String obj(String... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				b.append(b.length() > 1 ? "," : "").append(q(kv[i])).append(':').append(kv[i + 1]);
		return b.append('}').toString();
	}

	private static String rawFmt(double raw, String fmt) {
		return obj("raw", n(raw), "fmt", q(fmt));
	}

	/** A data field in {raw, fmt} form with the given decimals; null when the data lacks it. */
	private static String rawFmt(Map<String, Object> m, String key, int decimals) {
		return has(m, key) ? rawFmt(num(m, key), fmt(num(m, key), decimals)) : null;
	}

	/** {raw, fmt, longFmt}, as for volume and market cap; null when the data lacks it. */
	private static String rawLong(Map<String, Object> m, String key) {
		double v = num(m, key);
		return has(m, key) ? obj("raw", n(v), "fmt", q(abbr(v)), "longFmt", q(fmt(v, 0))) : null;
	}

	private static Reply error(int code, String root, String name, String description) {
		String error = obj("code", q(name), "description", q(description));
		return new Reply(code, JSON, obj(root, obj("result", "null", "error", error)));
	}

	private static String format(ZonedDateTime t, String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.US).format(t);
	}

	/** The known symbols of a comma-separated list, each once, in the order asked. */
	private static Set<Map<String, Object>> known(String list) {
		Set<Map<String, Object>> out = new LinkedHashSet<>();
		for (String s : (list == null ? "" : list).split(","))
			if (market.find(s) != null)
				out.add(market.find(s));
		return out;
	}

	// ---- Yahoo

	private static Reply crumbPage() {
		return new Reply(200, HTML, "<!DOCTYPE html>\n<html lang=\"en-US\"><head><meta charset=\"utf-8\">"
				+ "<title>Yahoo Finance</title></head><body>\n<script type=\"application/json\">\n{\n"
				+ "  \"context\": {\n    \"crumb\": \"" + crumb + "\",\n    \"region\": \"US\"\n  }\n}\n"
				+ "</script>\n</body></html>\n",
				"A3=d=" + cookie + "; Max-Age=31557600; Domain=.yahoo.com; Path=/; Secure; HttpOnly");
	}

	private static Reply quote(Map<String, String> p) {
		if (!crumb.equals(p.get("crumb")))
			return error(401, "finance", "Unauthorized", "Invalid Crumb");
		List<String> result = new ArrayList<>();
		for (Map<String, Object> m : known(p.get("symbols"))) {
			int d = decimals(m);
			double price = num(m, "price"), prev = num(m, "prevClose");
			double change = round(price - prev, d), percent = round(change / prev * 100, 2);
			ZonedDateTime t = market.time(m);
			// marketState is always CLOSED and the time is the close on the data's date, whereas
			// Yahoo reports REGULAR, PRE, POST or CLOSED as the session goes.
			result.add(obj("symbol", qs(m, "symbol"), "shortName", qs(m, "name"), "longName", qs(m, "name"),
					"quoteType", qs(m, "type"), "exchange", qs(m, "exchange"), "fullExchangeName", qs(m, "exchDisp"),
					"currency", qs(m, "currency"), "exchangeTimezoneName", qs(m, "tz"),
					"exchangeTimezoneShortName", q(format(t, "z")),
					"gmtOffSetMilliseconds", n(t.getOffset().getTotalSeconds() * 1000L), "marketState", q("CLOSED"),
					"regularMarketPrice", rawFmt(m, "price", d), "regularMarketChange", rawFmt(change, fmt(change, d)),
					"regularMarketChangePercent", rawFmt(percent, fmt(percent, 2) + "%"),
					"regularMarketTime", rawFmt(t.toEpochSecond(), format(t, "h:mma z")),
					"regularMarketPreviousClose", rawFmt(m, "prevClose", d), "regularMarketOpen", rawFmt(m, "open", d),
					"regularMarketDayHigh", rawFmt(m, "high", d), "regularMarketDayLow", rawFmt(m, "low", d),
					"regularMarketVolume", rawLong(m, "volume"), "fiftyTwoWeekHigh", rawFmt(m, "high52", d),
					"fiftyTwoWeekLow", rawFmt(m, "low52", d), "trailingPE", rawFmt(m, "pe", 2),
					"epsTrailingTwelveMonths", rawFmt(m, "eps", 2), "marketCap", rawLong(m, "marketCap"),
					"beta", rawFmt(m, "beta", 2)));
		}
		String list = "[" + String.join(",", result) + "]";
		return new Reply(200, JSON, obj("quoteResponse", obj("result", list, "error", "null")));
	}

	/**
	 * A chart result of the symbol: meta, timestamps and bars (closes only when closeOnly); null
	 * when the range or interval is not known.
	 */
	private static String chartResult(Map<String, Object> m, String range, String interval, boolean closeOnly) {
		ZonedDateTime start = market.start(m, range);
		long secs = Market.seconds(interval);
		if (start == null || secs == 0)
			return null;
		ZonedDateTime t = market.time(m);
		String meta = obj("currency", qs(m, "currency"), "symbol", qs(m, "symbol"), "exchangeName", qs(m, "exchange"),
				"fullExchangeName", qs(m, "exchDisp"), "instrumentType", qs(m, "type"),
				"regularMarketTime", n(t.toEpochSecond()), "gmtoffset", n(t.getOffset().getTotalSeconds()),
				"timezone", q(format(t, "z")), "exchangeTimezoneName", qs(m, "tz"),
				"regularMarketPrice", n(num(m, "price")), "fiftyTwoWeekHigh", n(num(m, "high52")),
				"fiftyTwoWeekLow", n(num(m, "low52")), "regularMarketDayHigh", n(num(m, "high")),
				"regularMarketDayLow", n(num(m, "low")), "regularMarketVolume", n(num(m, "volume")),
				"longName", qs(m, "name"), "shortName", qs(m, "name"),
				"chartPreviousClose", n(market.value(m, start.toEpochSecond())), "previousClose", n(num(m, "prevClose")),
				"priceHint", n(decimals(m)), "dataGranularity", q(interval), "range", q(range));
		StringJoiner times = new StringJoiner(",", "[", "]");
		StringJoiner[] bars = new StringJoiner[5];
		for (int i = 0; i < 5; i++)
			bars[i] = new StringJoiner(",", "[", "]");
		for (long time : market.times(m, start, interval)) {
			times.add(n(time));
			double[] bar = market.bar(m, time, secs);
			for (int i = 0; i < 5; i++)
				bars[i].add(n(bar[i]));
		}
		String[] c = new String[5];
		for (int i = 0; i < 5; i++)
			c[i] = closeOnly && i != 3 ? null : bars[i].toString();
		return obj("meta", meta, "timestamp", times.toString(), "indicators",
				obj("quote", "[" + obj("open", c[0], "high", c[1], "low", c[2], "close", c[3], "volume", c[4]) + "]"));
	}

	private static Reply spark(Map<String, String> p) {
		List<String> result = new ArrayList<>();
		for (Map<String, Object> m : known(p.get("symbols"))) {
			String c = chartResult(m, p.getOrDefault("range", "1d"), p.getOrDefault("interval", "5m"), true);
			if (c == null)
				return error(422, "spark", "Unprocessable Entity", "Invalid input - range or interval");
			result.add(obj("symbol", qs(m, "symbol"), "response", "[" + c + "]"));
		}
		return new Reply(200, JSON, obj("spark", obj("result", "[" + String.join(",", result) + "]", "error", "null")));
	}

	private static Reply chart(String symbol, Map<String, String> p) {
		Map<String, Object> m = market.find(symbol);
		if (m == null)
			return error(404, "chart", "Not Found", "No data found");
		String c = chartResult(m, p.getOrDefault("range", "1mo"), p.getOrDefault("interval", "1d"), false);
		return c == null ? error(422, "chart", "Unprocessable Entity", "Invalid input - range or interval")
				: new Reply(200, JSON, obj("chart", obj("result", "[" + c + "]", "error", "null")));
	}

	/** Symbols or names holding the text (case ignored), exact symbols first. */
	private static Reply search(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		List<String> found = new ArrayList<>();
		for (Map<String, Object> m : market.symbols) {
			String symbol = str(m, "symbol").toLowerCase(Locale.ROOT), type = str(m, "type");
			if (t.isEmpty() || !symbol.contains(t) && !str(m, "name").toLowerCase(Locale.ROOT).contains(t))
				continue;
			// Exact symbol matches go first and the rest keep the data file's order, and news and
			// explains are always empty. Yahoo's search ranks by relevance and can also return
			// news.
			found.add(symbol.equals(t) ? 0 : found.size(), obj("exchange", qs(m, "exchange"), "shortname", qs(m, "name"),
					"quoteType", q(type), "symbol", qs(m, "symbol"), "index", q("quotes"),
					"typeDisp", q(type.charAt(0) + type.substring(1).toLowerCase(Locale.ROOT)),
					"longname", qs(m, "name"), "exchDisp", qs(m, "exchDisp"), "isYahooFinance", "true"));
		}
		String list = "[" + String.join(",", found) + "]";
		return new Reply(200, JSON, obj("explains", "[]", "count", n(found.size()), "quotes", list, "news", "[]"));
	}

	@SuppressWarnings("unchecked")
	private static Reply newsFeed(String symbol) {
		List<String> result = new ArrayList<>();
		// Items come only from the data file, matched case-insensitively against each item's
		// symbols list, so a symbol with no items gets an empty result instead of a live feed.
		for (Map<String, Object> item : market.news)
			for (Object s : (List<Object>) item.get("symbols"))
				if (s.toString().equalsIgnoreCase(symbol.trim()))
					result.add(obj("title", qs(item, "title"), "link", qs(item, "link"), "publisher", qs(item, "publisher"),
							"published_at", n(num(item, "time"))));
		return new Reply(200, JSON, obj("items", obj("result", "[" + String.join(",", result) + "]")));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply rss() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">"
				+ "<channel><title>Yahoo Finance</title><link>https://finance.yahoo.com/</link>"
				+ "<description>Latest News and Headlines</description><language>en-US</language>\n");
		// The feed lists every news item in the data file, whatever its symbols.
		for (Map<String, Object> item : market.news) {
			ZonedDateTime t = Instant.ofEpochSecond((long) num(item, "time")).atZone(ZoneOffset.UTC);
			b.append("<item><title>").append(xml(str(item, "title"))).append("</title><link>")
					.append(xml(str(item, "link"))).append("</link><pubDate>")
					.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(t)).append("</pubDate><source url=\"")
					.append(xml(str(item, "publisherUrl"))).append("\">").append(xml(str(item, "publisher")))
					.append("</source><guid isPermaLink=\"false\">").append(xml(str(item, "link")))
					.append("</guid></item>\n");
		}
		return new Reply(200, "application/rss+xml;charset=utf-8", b.append("</channel></rss>\n"));
	}

	// ---- Google

	/** A price as the Google page shows it: stocks with their currency sign. */
	private static String money(Map<String, Object> m, String key) {
		String sign = "EQUITY".equals(str(m, "type")) ? SIGNS.getOrDefault(str(m, "currency"), "") : "";
		return sign + fmt(num(m, key), decimals(m));
	}

	/** The quote page of "SYMBOL:EXCHANGE": its summary table rows, none for an unknown symbol. */
	private static Reply googlePage(String id, String language) {
		int k = id.lastIndexOf(':');
		Map<String, Object> m = market.findGoogle(k < 0 ? id : id.substring(0, k), k < 0 ? "" : id.substring(k + 1));
		String[] labels = language.startsWith("zh") ? LABELS_ZH : LABELS;
		// Only the title, name, price and summary rows are written, while Google's page carries
		// much more. An unknown symbol still gets 200 with an empty main.
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"" + xml(language.isEmpty() ? "en" : language)
				+ "\"><head><meta charset=\"utf-8\"><title>" + (m == null ? "" : xml(str(m, "name"))
				+ " (" + xml(str(m, "gSymbol")) + ") - ") + "Google Finance</title></head><body><main>\n");
		if (m != null) {
			boolean equity = "EQUITY".equals(str(m, "type"));
			b.append("<div class=\"zzDege\">").append(xml(str(m, "name"))).append("</div><div class=\"YMlKec fxKbKc\">")
					.append(xml(money(m, "price"))).append("</div>\n<div class=\"eYanAe\">\n");
			String[] values = {money(m, "prevClose"), money(m, "low") + " - " + money(m, "high"),
					money(m, "low52") + " - " + money(m, "high52"),
					has(m, "marketCap") ? abbr(num(m, "marketCap")) + " " + str(m, "currency") : null,
					equity ? abbr(num(m, "volume")) : null, has(m, "pe") ? fmt(num(m, "pe"), 2) : null,
					has(m, "dividendYield") ? fmt(num(m, "dividendYield"), 2) + "%" : null,
					equity ? str(m, "gExchange") : null};
			for (int i = 0; i < values.length; i++)
				if (values[i] != null)
					b.append("<div class=\"gyFHrc\"><div class=\"mfs7Fc\">").append(labels[i])
							.append("</div><div class=\"P6K39c\">").append(xml(values[i])).append("</div></div>\n");
			b.append("</div>\n");
		}
		return new Reply(200, HTML, b.append("</main></body></html>\n"));
	}

	/** List quotes of ids "EXCHANGE:SYMBOL" (or Yahoo symbols) joined by ',' or '|'; 400 when none is known. */
	private static Reply googleInfo(String ids) {
		List<String> result = new ArrayList<>();
		for (String id : ids.split("[,|]")) {
			id = id.trim();
			int k = id.indexOf(':');
			Map<String, Object> m = id.isEmpty() ? null
					: market.findGoogle(k < 0 ? id : id.substring(k + 1), k < 0 ? "" : id.substring(0, k));
			if (m == null)
				continue;
			int d = decimals(m);
			double prev = num(m, "prevClose"), change = round(num(m, "price") - prev, d);
			result.add(obj("id", q(id), "t", qs(m, "gSymbol"), "e", qs(m, "gExchange"), "l", q(fmt(num(m, "price"), d)),
					"c", q((change > 0 ? "+" : "") + fmt(change, d)), "cp", q(fmt(round(change / prev * 100, 2), 2)),
					"lt", q(format(market.time(m), "MMM d, h:mma z"))));
		}
		if (result.isEmpty())
			return new Reply(400, TEXT, "Bad Request");
		return new Reply(200, "text/javascript;charset=utf-8", "// [\n" + String.join(",\n", result) + "\n]\n");
	}
}
