/*
 * Runs one blocking HTTP GET on its own thread and turns the body into a Bundle of strings, using
 * one of two parsers chosen by `mode`. The chart parser writes one "<i>_"-keyed group per symbol
 * plus "StockSize". The quote parser writes a single "1_"-keyed group from the first result. The
 * caller's sendCount, index and closeDialog come back unchanged in a successful reply. Each
 * parser's own codes are reduced to 211 or 212, and a failed request also becomes 212 with no
 * bundle.
 */
package app.quotes;

import util.AppConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background thread that fetches quote data for `symbols` and posts exactly one Message to
 * `handler`: what 211 with the bundle attached, or 212 with no data.
 */
public class StockBatchQuoteTask extends Thread {
	/**
	 * sendCount and index are only echoed back, under keys of the same names, in a successful
	 * reply.
	 */
	public int sendCount;
	public int index;
	private Handler handler;
	private String symbols;
	/**
	 * Not used by the request; it is copied into the reply as "QueryType".
	 */
	private int queryType;
	/**
	 * AppConfig.MODE_CHART selects parseChart; any other value selects parseQuote.
	 */
	private int mode;
	/**
	 * Written unchanged into the reply bundle as "closeDialog".
	 */
	private Boolean closeDialog;

	/**
	 * Only stores its arguments; no work starts until start() runs the thread.
	 */
	public StockBatchQuoteTask(Handler handler, int mode, int queryType,
			String symbols, Boolean closeDialog, int sendCount, int index) {
		this.handler = handler;

		this.mode = mode;
		this.queryType = queryType;
		this.symbols = symbols;
		this.sendCount = sendCount;
		this.index = index;
		this.closeDialog = closeDialog;
	}

	/*
	 * Parses a single quote from a "quoteResponse" JSON document into the bundle.
	 * Returns 211 on success and 8 when no data is available.
	 */
	private int parseQuote(String jsonData, Bundle bundle) {
		// org.json's get and getString throw on a missing key, so an absent "quoteResponse" or
		// "result" ends in the catch below and returns 8, like the explicit checks.
		try {
			JSONObject json = new JSONObject(jsonData);
			JSONObject quoteResponse = (JSONObject) json.get("quoteResponse");
			if(quoteResponse == null) return 8;
			JSONArray results = (JSONArray) quoteResponse.get("result");
			// An empty result array counts as no data. Only the first result is read, even when
			// `symbols` names several.
			if (results.length() <= 0) return 8;
			JSONObject quote = (JSONObject) results.get(0);
			// A result entry without "symbol" counts as no data, even if it has prices.
			if(quote == null || !quote.has("symbol")) return 8;
			
			String symbol = quote.getString("symbol");

			// Every optional field below follows this pattern: "N/A" unless its key exists, and
			// otherwise the nested "fmt" text.
			String fmtPrice = "N/A";
			if (quote.has("regularMarketPrice")) {
				JSONObject regularMarketPrice = (JSONObject) quote
						.get("regularMarketPrice");
				// The value must be a JSON object; a plain number here fails the cast and lands in
				// the catch.
				fmtPrice = regularMarketPrice.getString("fmt");
			}

			String fmtChange = "N/A";
			if (quote.has("regularMarketChange")) {
				JSONObject regularMarketChange = (JSONObject) quote
						.get("regularMarketChange");
				fmtChange = regularMarketChange.getString("fmt");
			}

			String fmtChangePercent = "N/A";
			if (quote.has("regularMarketChangePercent")) {
				JSONObject regularMarketChangePercent = (JSONObject) quote
						.get("regularMarketChangePercent");
				// The percent sign is dropped, so "1.25%" is stored as "1.25".
				fmtChangePercent = regularMarketChangePercent.getString("fmt")
						.replace("%", "");
			}

			// The time is taken as the server's preformatted text, whereas parseChart formats the
			// time itself.
			String fmtRegularMarketTime = "N/A";
			if (quote.has("regularMarketTime")) {
				JSONObject regularMarketTime = (JSONObject) quote
						.get("regularMarketTime");
				fmtRegularMarketTime = regularMarketTime.getString("fmt");
			}

			String fmtRegularMarketOpen = "N/A";
			if (quote.has("regularMarketOpen")) {
				JSONObject regularMarketOpen = (JSONObject) quote
						.get("regularMarketOpen");
				fmtRegularMarketOpen = regularMarketOpen.getString("fmt");
			}
			
			String fmtRegularPreviousClose="N/A";
			if (quote.has("regularMarketPreviousClose")) {
				JSONObject regularMarketPreviousClose = (JSONObject) quote
						.get("regularMarketPreviousClose");
				fmtRegularPreviousClose = regularMarketPreviousClose.getString("fmt");
			}

			String fmtRegularMarketVolume = "N/A";
			if (quote.has("regularMarketVolume")) {
				JSONObject regularMarketVolume = (JSONObject) quote
						.get("regularMarketVolume");
				// Volume reads "longFmt" while every other field reads "fmt".
				fmtRegularMarketVolume = regularMarketVolume.getString("longFmt");
			}

			String fmtRegularMarketDayHigh = "N/A";
			if (quote.has("regularMarketDayHigh")) {
				JSONObject regularMarketDayHigh = (JSONObject) quote
						.get("regularMarketDayHigh");
				fmtRegularMarketDayHigh = regularMarketDayHigh.getString("fmt");
			}

			String fmtRegularMarketDayLow = "N/A";
			if (quote.has("regularMarketDayLow")) {
				JSONObject regularMarketDayLow = (JSONObject) quote
						.get("regularMarketDayLow");
				fmtRegularMarketDayLow = regularMarketDayLow.getString("fmt");
			}

			// fiftyTwoWeekHigh and fiftyTwoWeekLow are read into the WeekHigh and WeekLow
			// variables and stored under COL_WEEK_HIGH and COL_WEEK_LOW.
			String fmtRegularMarketWeekHigh = "N/A";
			if (quote.has("fiftyTwoWeekHigh")) {
				JSONObject fiftyTwoWeekHigh = (JSONObject) quote
						.get("fiftyTwoWeekHigh");
				fmtRegularMarketWeekHigh = fiftyTwoWeekHigh.getString("fmt");
			}

			String fmtRegularMarketWeekLow = "N/A";
			if (quote.has("fiftyTwoWeekLow")) {
				JSONObject fiftyTwoWeekLow = (JSONObject) quote
						.get("fiftyTwoWeekLow");
				fmtRegularMarketWeekLow = fiftyTwoWeekLow.getString("fmt");
			}

			String fmtEps = "N/A";
			if (quote.has("epsTrailingTwelveMonths")) {
				JSONObject epsTrailingTwelveMonths = (JSONObject) quote
						.get("epsTrailingTwelveMonths");
				fmtEps = epsTrailingTwelveMonths.getString("fmt");
			}

			String fmtPE = "N/A";
			if (quote.has("trailingPE")) {
				JSONObject trailingPE = (JSONObject) quote.get("trailingPE");
				fmtPE = trailingPE.getString("fmt");
			}

			String fmtMarketCap = "N/A";
			if (quote.has("marketCap")) {
				JSONObject marketCap = (JSONObject) quote.get("marketCap");
				fmtMarketCap = marketCap.getString("fmt");
			}

			String fmtBeta = "N/A";
			if (quote.has("beta")) {
				JSONObject beta = (JSONObject) quote.get("beta");
				fmtBeta = beta.getString("fmt");
			}
			
			
			// Prepend "+" for a positive change; zero, "N/A" and one-character
			// values stay as they are.
	
			if ( !fmtChange.startsWith("-") && fmtChange.length() > 1 && !"0.00".equals(fmtChange) && !fmtChange.equals("N/A")) {
				fmtChange = "+" + fmtChange;
			}

			// Keys are "1_" plus column 0 of the matching QUOTE_COLUMNS row. A field that was
			// absent is stored as "" rather than "N/A".
			bundle.putString("1_" + AppConfig.QUOTE_COLUMNS[AppConfig.COL_SYMBOL][0], symbol);
			// The symbol needs no "N/A" test, since a quote without it has already returned 8.
			if ("N/A".equals(fmtPrice)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PRICE][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PRICE][0]),
						fmtPrice);
			}
			if ("N/A".equals(fmtChange)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_CHANGE][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_CHANGE][0]),
						fmtChange);

			}
			if ("N/A".equals(fmtChangePercent)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_CHANGE_PERCENT][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_CHANGE_PERCENT][0]),
						fmtChangePercent);
			}

			if ("N/A".equals(fmtRegularMarketVolume)) {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_VOLUME][0]),
						"");
			} else {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_VOLUME][0]),
						fmtRegularMarketVolume);

			}
			if ("N/A".equals(fmtRegularMarketOpen)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_OPEN][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_OPEN][0]),
						fmtRegularMarketOpen);

			}

			if ("N/A".equals(fmtRegularMarketDayHigh)) {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_DAY_HIGH][0]),
						"");
			} else {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_DAY_HIGH][0]),
						fmtRegularMarketDayHigh);

			}

			if ("N/A".equals(fmtRegularMarketDayLow)) {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_DAY_LOW][0]),
						"");
			} else {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_DAY_LOW][0]),
						fmtRegularMarketDayLow);

			}

			if ("N/A".equals(fmtRegularMarketWeekHigh)) {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_WEEK_HIGH][0]),
						"");
			} else {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_WEEK_HIGH][0]),
						fmtRegularMarketWeekHigh);

			}
			if ("N/A".equals(fmtRegularMarketWeekLow)) {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_WEEK_LOW][0]),
						"");
			} else {
				bundle.putString(
						"1_"
								+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_WEEK_LOW][0]),
						fmtRegularMarketWeekLow);

			}
			if ("N/A".equals(fmtPE)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PE][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PE][0]),
						fmtPE);

			}
			if ("N/A".equals(fmtEps)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_EPS][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_EPS][0]),
						fmtEps);

			}
			if ("N/A".equals(fmtRegularMarketTime)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_TIME][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_TIME][0]),
						fmtRegularMarketTime);

			}
			if ("N/A".equals(fmtMarketCap)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_MARKET_CAP][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_MARKET_CAP][0]),
						fmtMarketCap);

			}
			if ("N/A".equals(fmtBeta)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_BETA][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_BETA][0]),
						fmtBeta);
			}
			if ("N/A".equals(fmtRegularPreviousClose)) {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PREV_CLOSE][0]),
						"");
			} else {
				bundle.putString("1_"
						+ (AppConfig.QUOTE_COLUMNS[AppConfig.COL_PREV_CLOSE][0]),
						fmtRegularPreviousClose);
			}

			// Returning 211 sends nothing by itself; fetchAndSend turns this into the message
			// code.
			return 211;
		} catch (Exception e) {

		}
		// A missing nested "fmt" or an unexpected JSON type throws and ends up here.
		return 8;
	}

	/*
	 * Parses a "spark" JSON document with one entry per symbol into the bundle.
	 * Entries that cannot be read are skipped. Returns 211 on success and 212
	 * when the document cannot be read.
	 */
	private int parseChart(String jsonData, Bundle bundle) {
		// Only the three lookups before the loop can fail the whole parse; the inner try keeps
		// every later error to one entry.
		try {
			JSONObject root = new JSONObject(jsonData);
			JSONObject spark = root.getJSONObject("spark");
			JSONArray results = spark.getJSONArray("result");

			int stockSize = 0;
			// 12-hour time with an AM/PM marker, e.g. "04:00PM". One formatter is shared by all
			// entries, so its time zone must be reset before each format call.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
			for (int i = 0; i < results.length(); i++) {
				try {
					JSONObject stockJson = results.getJSONObject(i);
					String symbol = stockJson.getString("symbol");
					// An empty "response" array makes the index-0 read below throw, so the symbol
					// is skipped.
					JSONArray responseArray = stockJson
							.getJSONArray("response");
					// Only the first response of each symbol is read.
					JSONObject responseJson = responseArray.getJSONObject(0);
					JSONObject meta = responseJson.getJSONObject("meta");

					// The raw strings are stored as-is for _l, _y and _p. The doubles below are
					// used only for arithmetic.
					String last = meta.getString("regularMarketPrice");
					String prevClose = meta.getString("chartPreviousClose");

					// Every read that can throw happens before the first bundle write, so a
					// skipped entry leaves no keys behind.
					double currentPrice = meta.getDouble("regularMarketPrice");
					double high = meta.getDouble("regularMarketDayHigh");
					double low = meta.getDouble("regularMarketDayLow");
					double previousClose = meta.getDouble("chartPreviousClose");

					// String.format uses the default locale, so the decimal separator follows the
					// device setting.
					String fmtL = String.format("%.2f", low);
					String fmtH = String.format("%.2f", high);

					double change = currentPrice - previousClose;
					String fmtChange = String.format("%.2f", change);
					// Price 105 and previous close 100 give change 5.00 and perc 5.00. A previous
					// close of 0 gives an infinite or NaN percentage, printed as "Infinity" or
					// "NaN".
					double perc = (change / previousClose) * 100;
					// fmtPerc never gets a plus sign, unlike fmtChange, so a rise of 5 percent is
					// stored as "5.00".
					String fmtPerc = String.format("%.2f", perc);

					// Zero change becomes "+0.00". A change of -0.001 prints as "-0.00" with no
					// plus sign.
					if (change >= 0)
						fmtChange = "+" + fmtChange;

					// Also required: a missing time or either time-zone field skips the entry.
					long marketTime = meta.getLong("regularMarketTime");
					String tzName = meta.getString("exchangeTimezoneName");
					// tz is only appended as text; the formatter's zone comes from tzName.
					String tz = meta.getString("timezone");

					// TimeZone.getTimeZone falls back to GMT for an unknown ID.
					sdf.setTimeZone(TimeZone.getTimeZone(tzName));
					// regularMarketTime is in epoch seconds. Multiplying as a long avoids int
					// overflow.
					String formattedTime = sdf.format(new Date(marketTime * 1000));
					// A market time of 16:00 in the exchange zone prints "04:00PM", then a space
					// and the timezone text. The AM/PM marker follows the default locale.
					formattedTime += " " + tz;

					// Keys use the position in `results`, not the count of parsed entries. A
					// skipped entry leaves a gap, so StockSize can be smaller than the highest
					// index plus one.
					bundle.putString(Integer.toString(i) + "_t", symbol);
					// _e is always empty here.
					bundle.putString(Integer.toString(i) + "_e", "");
					// _l keeps the raw price text, which is not rounded to two decimals like _lo,
					// _hi, _c and _cp.
					bundle.putString(Integer.toString(i) + "_l", last);
					bundle.putString(Integer.toString(i) + "_lo", fmtL);
					bundle.putString(Integer.toString(i) + "_hi", fmtH);
					bundle.putString(Integer.toString(i) + "_c", fmtChange);
					bundle.putString(Integer.toString(i) + "_cp", fmtPerc);
					// _y and _p both hold the chart previous close.
					bundle.putString(Integer.toString(i) + "_y", prevClose);
					bundle.putString(Integer.toString(i) + "_p", prevClose);
					bundle.putString(Integer.toString(i) + "_lt", formattedTime);

					// Counted only after every field of the entry has been written.
					stockSize++;
				} catch (Exception e) {

				}
			}
			// Success is reported even when no entry could be parsed (StockSize 0).
			bundle.putInt("StockSize", stockSize);
			return 211;

		} catch (Exception e) {

		}
		return 212;
	}

	private void fetchAndSend() {
		// 211: data received, 212: no data
		int result_code = 212;
		// Stays "" unless a successful response with a body arrives.
		String responseBody = "";
		int randomNumberBetweenOneAndTwo;

		try {
			// A new client is made per run, and execute() blocks, which is why this runs on the
			// task's own thread. Math.random() lies in [0, 1), so the host number lies in [1, 3)
			// and the cast floors it to 1 or 2. For example, 0.7 gives 2.4, which becomes 2.
			OkHttpClient client = new OkHttpClient();
			// Service host 1 or 2 is picked at random
			randomNumberBetweenOneAndTwo = (int) ((Math.random() * 2) + 1);
			// `symbols` is appended before formatting, so it becomes part of the format string and
			// must not contain '%'.
			Request request = new Request.Builder()
					.url(String.format(
							AppConfig.QUOTE_URL_FORMAT + symbols,
							randomNumberBetweenOneAndTwo)).build();
			Response response = client.newCall(request).execute();
			// A non-2xx status leaves result_code at 212 without any exception.
			if (response.isSuccessful()) {
				ResponseBody body = response.body();
				if (body != null) {

					// The whole body is read into memory here. A 211 at this point means only that
					// text arrived, not that it parses.
					responseBody = body.string().trim();
					result_code = 211;
				}
			}
		} catch (Exception e) {
			// Any exception while building the request or reading the response ends as "no data".
			result_code = 212;
		}

		// Data is attached only on success, so a 212 reply carries no sendCount, index or
		// closeDialog.
		Message message = new Message();
		Bundle bundle = new Bundle();
		// These values travel only when the bundle is attached, which happens only on 211.
		bundle.putBoolean("closeDialog", closeDialog);
		bundle.putInt("sendCount", sendCount);
		bundle.putInt("index", index);
		if (result_code == 211) {

			// QueryType is only set when a response body arrived.
			bundle.putInt("QueryType", queryType);
			int result;
			// parseQuote's 8 and parseChart's 212 both fall to the else below, so a body that does
			// not parse is reported as 212, like a failed request.
			if (mode == AppConfig.MODE_CHART)
				result = parseChart(responseBody, bundle);

			else
				result = parseQuote(responseBody, bundle);

			if (result == 211) {
				message.what = 211;
				message.setData(bundle);
			} else {
				message.what = 212;
			}
		} else {
			message.what = 212;
		}

		// Sent once per run. The handler's own thread processes it.
		this.handler.sendMessage(message);
	}

	@Override
	public void run() {
		// Start the task with start(); calling run() directly would make the blocking network call
		// on the caller's thread.
		fetchAndSend();
	}

}
