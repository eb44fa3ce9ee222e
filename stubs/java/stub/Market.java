/*
 * Stand-in for the real quote and news services, which can't be reached here: the market data
 * that StubServer answers from (stubs/data/market.json), with the price series and the number
 * formats computed from it.
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Market {
	final List<Map<String, Object>> symbols;
	final List<Map<String, Object>> news;
	private final LocalDate date;

	@SuppressWarnings("unchecked")
	Market(String path) throws IOException {
		Map<String, Object> root = (Map<String, Object>) new Json(
				new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).read();
		symbols = (List<Map<String, Object>>) root.get("symbols");
		news = (List<Map<String, Object>>) root.get("news");
		date = LocalDate.parse((String) root.get("date"));
	}

	/** The symbol's data by its Yahoo symbol, or null. */
	Map<String, Object> find(String symbol) {
		for (Map<String, Object> m : symbols)
			if (str(m, "symbol").equalsIgnoreCase(symbol.trim()))
				return m;
		return null;
	}

	/** By Google Finance symbol and exchange, else by Yahoo symbol; null when unknown. */
	Map<String, Object> findGoogle(String symbol, String exchange) {
		for (Map<String, Object> m : symbols)
			if (str(m, "gSymbol").equalsIgnoreCase(symbol) && str(m, "gExchange").equalsIgnoreCase(exchange))
				return m;
		return find(symbol);
	}

	/** The time of the symbol's last price: the data's date at its local closing time. */
	ZonedDateTime time(Map<String, Object> m) {
		// Every symbol's last price is dated at its close on the data file's date, so the market
		// always looks closed, unlike Yahoo, where the time follows live trading.
		return ZonedDateTime.of(date, LocalTime.parse(str(m, "close")), ZoneId.of(str(m, "tz")));
	}

	static String str(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return o == null ? "" : o.toString();
	}

	static double num(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return o instanceof Double ? (Double) o : Double.NaN;
	}

	static boolean has(Map<String, Object> m, String key) {
		return !Double.isNaN(num(m, key));
	}

	/** Price decimals: 4 for currency pairs, 2 otherwise. */
	static int decimals(Map<String, Object> m) {
		return "CURRENCY".equals(str(m, "type")) ? 4 : 2;
	}

	static double round(double v, int decimals) {
		return Math.round(v * Math.pow(10, decimals)) / Math.pow(10, decimals) + 0.0;
	}

	/** "1,234.56" */
	static String fmt(double v, int decimals) {
		return String.format(Locale.US, "%,." + decimals + "f", v);
	}

	/** "51.69M", "3.79T" */
	static String abbr(double v) {
		int i = 0;
		while (i < 4 && Math.abs(v) < Math.pow(1000, 4 - i))
			i++;
		return i == 4 ? fmt(v, 0) : fmt(v / Math.pow(1000, 4 - i), 2) + "TBMk".charAt(i);
	}

	private static ZonedDateTime previousDay(ZonedDateTime t) {
		do {
			t = t.minusDays(1);
		} while (t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY);
		return t;
	}

	/**
	 * t moved back by an amount such as "5d" (trading days), "1wk", "3mo", "1y", "15m" or "1h";
	 * null when malformed.
	 */
	private static ZonedDateTime back(ZonedDateTime t, String amount) {
		Matcher a = Pattern.compile("([1-9][0-9]{0,2})(m|h|d|wk|mo|y)").matcher(amount);
		if (!a.matches())
			return null;
		int n = Integer.parseInt(a.group(1));
		switch (a.group(2)) {
		case "m":
			return t.minusMinutes(n);
		case "h":
			return t.minusHours(n);
		case "wk":
			return t.minusWeeks(n);
		case "mo":
			return t.minusMonths(n);
		case "y":
			return t.minusYears(n);
		}
		for (; n > 0; n--)
			t = previousDay(t);
		return t;
	}

	/** Start of a range (1d, 5d..: trading days; 1mo..; 1y..; max) before the last price; null when not known. */
	ZonedDateTime start(Map<String, Object> m, String range) {
		if (range.equals("max"))
			return time(m).minusYears(30);
		return range.matches(".*\\d(d|mo|y)") ? back(time(m), range) : null;
	}

	/** Nominal length of an interval (m, h, d, wk, mo) in seconds; 0 when not known. */
	static long seconds(String interval) {
		ZonedDateTime wednesday = ZonedDateTime.parse("2024-12-18T12:00:00Z");
		return interval.matches(".*\\d(m|h|d|wk|mo)") && back(wednesday, interval) != null
				? wednesday.toEpochSecond() - back(wednesday, interval).toEpochSecond() : 0;
	}

	/**
	 * The series' timestamps (epoch seconds, oldest first): back from the last price's time at the
	 * interval while after start, weekdays only up to daily bars, intraday bars within the 6.5
	 * hours before the close; at most 2000.
	 */
	long[] times(Map<String, Object> m, ZonedDateTime start, String interval) {
		long secs = seconds(interval);
		ZonedDateTime t = time(m);
		int close = t.toLocalTime().toSecondOfDay();
		List<Long> list = new ArrayList<>();
		for (; t.isAfter(start) && list.size() < 2000; t = back(t, interval)) {
			boolean weekend = t.getDayOfWeek() == DayOfWeek.SATURDAY || t.getDayOfWeek() == DayOfWeek.SUNDAY;
			int before = close - t.toLocalTime().toSecondOfDay();
			// Every weekday counts as a trading day, with no holidays, and intraday bars fill the
			// 6.5 hours before the close for every exchange. Yahoo's charts instead follow each
			// exchange's own calendar and hours.
			if (secs > 86400 || !weekend && (secs == 86400 || before >= 0 && before <= 23400))
				list.add(0, t.toEpochSecond());
		}
		return list.stream().mapToLong(Long::longValue).toArray();
	}

	/** Deterministic [0, 1) from a number. */
	private static double noise(long x) {
		x *= 0x9E3779B97F4A7C15L;
		x ^= x >>> 31;
		x *= 0xBF58476D1CE4E5B9L;
		x ^= x >>> 29;
		return (x >>> 11) * 0x1.0p-53;
	}

	/**
	 * The price at time t: two waves within the 52-week range through the last price, shaped by a
	 * hash of the symbol, a small daily wiggle and a drift before the last year; bent over the last
	 * session so that earlier prices, the previous trading day's close among them, lead to the
	 * previous close.
	 */
	double value(Map<String, Object> m, long t) {
		// Unlike Yahoo's recorded history, only the last price and the previous close come from
		// the data; every earlier price is computed. At t equal to the last time, the waves and
		// the wiggle cancel to 0 and the bend is 0, so the result is the price itself.
		double price = num(m, "price"), mid = (num(m, "high52") + num(m, "low52")) / 2;
		double half = (num(m, "high52") - num(m, "low52")) / 2;
		ZonedDateTime last = time(m);
		long ref = last.toEpochSecond(), prevT = previousDay(last).toEpochSecond();
		int h = str(m, "symbol").hashCode();
		double a = Math.asin(Math.max(-1, Math.min(1, (price - mid) / half)));
		double b = (h & 64) == 0 ? a : Math.PI - a, ph = (h >> 8 & 63) / 10.0;
		double p1 = ((h & 128) == 0 ? 1 : -1) * (20 + (h & 15)), p2 = 3 + (h >> 4 & 7);
		double[] base = new double[2];
		long[] at = {t, prevT};
		for (int i = 0; i < 2; i++) {
			double x = (ref - at[i]) / 86400.0;
			double wave = half * (0.85 * (Math.sin(a + x / p1) - Math.sin(a))
					+ 0.15 * (Math.sin(b + x / p2) - Math.sin(b)));
			base[i] = (price + wave) * Math.exp(-0.08 * Math.max(0, x - 365) / 365.25)
					+ price * 0.004 * (Math.sin(x * 6.3 + ph) - Math.sin(ph));
		}
		double bend = (num(m, "prevClose") - base[1]) * Math.min(1.0, (ref - t) / 23400.0);
		return round(base[0] + bend, decimals(m));
	}

	/** Open, high, low, close and volume of the bar of length secs ending at t. */
	double[] bar(Map<String, Object> m, long t, long secs) {
		int d = decimals(m);
		double close = value(m, t), open = value(m, t - secs);
		double wiggle = Math.max(open, close) * 0.004 * Math.sqrt(secs / 86400.0);
		double high = Math.max(open, close) + wiggle * (0.2 + noise(t));
		double low = Math.min(open, close) - wiggle * (0.2 + noise(t + 1));
		if (t == time(m).toEpochSecond() && secs == 86400) {
			open = num(m, "open");
			high = num(m, "high");
			low = num(m, "low");
		} else if (t == time(m).toEpochSecond() && secs > 86400) {
			high = Math.max(high, num(m, "high"));
			low = Math.min(low, num(m, "low"));
		}
		double days = secs >= 86400 ? Math.max(1, secs / 86400.0 * 5 / 7) : secs / 23400.0;
		double volume = Math.round(num(m, "volume") * days * (0.6 + 0.8 * noise(t + 2)));
		return new double[] {round(open, d), round(high, d), round(low, d), close, volume};
	}

	/**
	 * A small reader for the data file: objects, arrays, strings (a backslash escapes the next
	 * character, or gives one by its four hex digits after a u), numbers (as Double), literals.
	 */
	private static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			return s.charAt(i);
		}

		Object read() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				for (i++; next() != (c == '{' ? '}' : ']');) {
					if (s.charAt(i) == ',')
						i++;
					if (c == '[')
						list.add(read());
					else {
						String key = (String) read();
						next();
						i++; // ':'
						map.put(key, read());
					}
				}
				i++;
				return c == '{' ? map : list;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						}
					}
					b.append(c);
				}
				return b.toString();
			}
			int j = i;
			while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-.".indexOf(s.charAt(i)) >= 0))
				i++;
			String w = s.substring(j, i);
			if (w.equals("null"))
				return null;
			return w.equals("true") || w.equals("false") ? Boolean.valueOf(w) : Double.valueOf(w);
		}
	}
}
