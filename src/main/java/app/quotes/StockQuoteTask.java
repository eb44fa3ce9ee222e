/*
 * Downloads a stock quote response on its own thread and hands the parsed fields back to a
 * Handler. fetchQuotes first installs a process-wide cookie manager. It then loads the configured
 * page and scans it for a crumb line, gets a second crumb from fetchCrumb, and fills urlTemplate
 * with a random host number and the chosen crumb before reading the reply. The cookie manager is
 * emptied and uninstalled before any result is sent. The body goes to parseMultiQuote or
 * parseSingleQuote by mode; these write strings into a Bundle under index-prefixed keys and return
 * a status that decides between what 1 with the Bundle and what 5 alone.
 */
package app.quotes;

import util.AppConfig;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers start it with start(); run does all the work off the caller's thread, and results reach
 * the caller only through handler.
 */
public class StockQuoteTask extends Thread {
  /**
   * Target for the result message; sendMessage posts to the thread whose Looper this Handler is
   * bound to, so the parsed data is consumed there, not on this worker thread.
   */
  private Handler handler;

  /**
   * Format string for the quote request; the String.format call in fetchQuotes fills its first
   * placeholder with the host number 1 or 2 and its second with the crumb.
   */
  private String urlTemplate = null;
  
  private String label = null;
  
  /**
   * A value equal to AppConfig.QUERY_MODE_MULTI selects parseMultiQuote; any other value selects
   * parseSingleQuote.
   */
  private int mode;
  
  /**
   * Not used for parsing; copied into the result Bundle under "QueryType" so the receiver can tell
   * which request the data answers.
   */
  private int queryType;
  
  /**
   * Only stores its arguments; no network work happens until the thread is started.
   */
  public StockQuoteTask(Handler handler, String urlTemplate, int mode, int queryType, String label)
  {
    this.handler = handler;
    
    this.urlTemplate = urlTemplate;
    this.label = label;
    this.mode = mode;
    this.queryType = queryType;
  }
  
  /**
   * Asks one of two hosts, picked at random, for a crumb and returns the first line of a 200
   * reply. Any other status or an Exception yields "" so fetchQuotes can continue; other
   * Throwables are rethrown after the connection is disconnected. The request goes out while
   * fetchQuotes' cookie manager is the default, so cookies from the earlier page load are sent
   * with it.
   */
  private String fetchCrumb()
  {
    String crumb = "";
    // Math.random() is in [0,1), so this gives 1 for draws below 0.5 and 2 otherwise.
    int host = (int)(Math.random() * 2.0D) + 1;
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      URL localURL = new URL("https://query" + host + ".finance.yahoo.com/v1/test/getcrumb");
      localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
      // Timeouts are in milliseconds: 30 seconds each, longer than the 12 seconds used in
      // fetchQuotes.
      localHttpURLConnection.setConnectTimeout(30000);
      localHttpURLConnection.setReadTimeout(30000);
      localHttpURLConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      int j = localHttpURLConnection.getResponseCode();
      if (j == HttpURLConnection.HTTP_OK)
      {
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localHttpURLConnection.getInputStream()));
        // Only the first line is kept; an empty body makes readLine return null, and that null is
        // what gets returned.
        String firstLine = localBufferedReader.readLine();
        localBufferedReader.close();
        crumb = firstLine;
      }
    }
    catch (Exception localException)
    {
      // Disconnect happens on every exit path: here, in the Throwable branch, and after the try on
      // success.
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
      return crumb;
    }
    catch (Throwable localThrowable)
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
      throw localThrowable;
    }
    localHttpURLConnection.disconnect();
    return crumb;
  }
  
  /**
   * Parses quoteResponse.result as a list of quotes and writes each one's fields under keys
   * "<index>_<column name>", the name taken from the first entry of the AppConfig.MULTI_COLUMNS
   * row. Returns 4 after the loop, or 5 when the list is empty or any cast, missing key or JSON
   * error throws. Keys written before an exception stay in the Bundle, but fetchQuotes does not
   * attach it on 5.
   */
  private int parseMultiQuote(String paramString, Bundle paramBundle)
  {
    try
    {
      JSONObject localJSONObject1 = (JSONObject)new JSONObject(paramString).get("quoteResponse");
      JSONArray localJSONArray = (JSONArray)localJSONObject1.get("result");
      int i = localJSONArray.length();
      if (i <= 0) {
        return 5;
      }
      for (int j = 0; j < i; j++)
      {
        JSONObject localJSONObject2 = (JSONObject)localJSONArray.get(j);
        // The loop stops at the first entry with no symbol; entries after it get no keys, yet
        // StockSize below still counts the whole array.
        if (!localJSONObject2.has("symbol")) {
          break;
        }
        String symbol = localJSONObject2.getString("symbol");
        // Price, change, percent and time start empty and the rest start as "N/A"; either way an
        // absent field ends up as "" in the Bundle, because "N/A" is stored as "".
        String price = "";
        String change = "";
        String changePercent = "";
        String time = "";
        String open = "N/A";
        String volume = "N/A";
        String dayHigh = "N/A";
        String dayLow = "N/A";
        if (localJSONObject2.has("regularMarketPrice")) {
          // Each field is an object whose "fmt" holds the display string; an object without "fmt"
          // throws and turns the whole parse into 5.
          price = ((JSONObject)localJSONObject2.get("regularMarketPrice")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketChange")) {
          change = ((JSONObject)localJSONObject2.get("regularMarketChange")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketChangePercent")) {
          // The percent sign is dropped, so "1.25%" is stored as "1.25".
          changePercent = ((JSONObject)localJSONObject2.get("regularMarketChangePercent")).getString("fmt").replace("%", "");
        }
        if (localJSONObject2.has("regularMarketTime")) {
          time = ((JSONObject)localJSONObject2.get("regularMarketTime")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketOpen")) {
          open = ((JSONObject)localJSONObject2.get("regularMarketOpen")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketVolume")) {
          // Volume reads "longFmt" rather than "fmt".
          volume = ((JSONObject)localJSONObject2.get("regularMarketVolume")).getString("longFmt");
        }
        if (localJSONObject2.has("regularMarketDayHigh")) {
          dayHigh = ((JSONObject)localJSONObject2.get("regularMarketDayHigh")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketDayLow")) {
          dayLow = ((JSONObject)localJSONObject2.get("regularMarketDayLow")).getString("fmt");
        }
        String previousClose = "N/A";
        if (localJSONObject2.has("regularMarketPreviousClose")) {
          previousClose = ((JSONObject)localJSONObject2.get("regularMarketPreviousClose")).getString("fmt");
        }
        // Positive changes gain a plus sign: "1.25" becomes "+1.25", while "-0.40", "0.00" and
        // one-character values stay as they are.
        if ((change.length() > 1) && (!change.startsWith("-")) && (!"0.00".equals(change))) {
          change = "+" + change;
        }
        String[][] arrayOfString = AppConfig.MULTI_COLUMNS;
        // Keys are zero-based: the third quote's symbol goes under "2_" followed by the symbol
        // column name.
        paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_SYMBOL][0], symbol);
        // The placeholder column gets "-" for every row.
        paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PLACEHOLDER][0], "-");
        // A literal "N/A", whether the default or sent by the server, is stored as an empty
        // string; the same rule applies to each column below.
        if ("N/A".equals(price)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PRICE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PRICE][0], price);
        }
        if ("N/A".equals(previousClose)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PREVIOUS_CLOSE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PREVIOUS_CLOSE][0], previousClose);
        }
        if ("N/A".equals(change)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE][0], change);
        }
        if ("N/A".equals(changePercent)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE_PERCENT][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE_PERCENT][0], changePercent);
        }
        if ("N/A".equals(time)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_TIME][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_TIME][0], time);
        }
        if ("N/A".equals(volume)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_VOLUME][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_VOLUME][0], volume);
        }
        if ("N/A".equals(open)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_OPEN][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_OPEN][0], open);
        }
        if ("N/A".equals(dayHigh)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_HIGH][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_HIGH][0], dayHigh);
        }
        if ("N/A".equals(dayLow)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_LOW][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_LOW][0], dayLow);
        }
      }
      // StockSize tells the receiver how many index prefixes to read; it is the array length, not
      // the number of rows written.
      paramBundle.putInt("StockSize", i);
      // 4 is the code fetchQuotes turns into what 1 with the Bundle attached.
      return 4;
    }
    catch (Exception localException) {}
    return 5;
  }
  
  /**
   * Reads only the first entry of quoteResponse.result and writes its fields under keys "1_<column
   * name>" from AppConfig.SINGLE_COLUMNS, adding 52-week range, EPS, P/E, market cap and beta to
   * the multi fields. Returns 4 on success, 8 when the list is empty or the first entry lacks a
   * symbol, and 5 on any exception; fetchQuotes treats 8 and 5 alike as failure.
   */
  private int parseSingleQuote(String paramString, Bundle paramBundle)
  {
    try
    {
      JSONObject localJSONObject1 = (JSONObject)new JSONObject(paramString).get("quoteResponse");
      JSONArray localJSONArray = (JSONArray)localJSONObject1.get("result");
      if (localJSONArray.length() > 0)
      {
        JSONObject localJSONObject2 = (JSONObject)localJSONArray.get(0);
        if ((localJSONObject2 != null) && (localJSONObject2.has("symbol")))
        {
          String symbol = localJSONObject2.getString("symbol");
          // Every field defaults to "N/A", which is stored as "" below, so an absent field leaves
          // its key present but empty.
          String price = "N/A";
          String time = "N/A";
          String change = "N/A";
          String changePercent = "N/A";
          String previousClose = "N/A";
          String open = "N/A";
          String volume = "N/A";
          String dayHigh = "N/A";
          String dayLow = "N/A";
          String fiftyTwoWeekHigh = "N/A";
          String fiftyTwoWeekLow = "N/A";
          String eps = "N/A";
          String pe = "N/A";
          
          String marketCap = "N/A";
          String beta = "N/A";
          if (localJSONObject2.has("regularMarketPrice")) {
            price = ((JSONObject)localJSONObject2.get("regularMarketPrice")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketChange")) {
            change = ((JSONObject)localJSONObject2.get("regularMarketChange")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketChangePercent")) {
            changePercent = ((JSONObject)localJSONObject2.get("regularMarketChangePercent")).getString("fmt").replace("%", "");
          }
          if (localJSONObject2.has("regularMarketTime")) {
            time = ((JSONObject)localJSONObject2.get("regularMarketTime")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketPreviousClose")) {
            previousClose = ((JSONObject)localJSONObject2.get("regularMarketPreviousClose")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketOpen")) {
            open = ((JSONObject)localJSONObject2.get("regularMarketOpen")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketVolume")) {
            volume = ((JSONObject)localJSONObject2.get("regularMarketVolume")).getString("longFmt");
          }
          if (localJSONObject2.has("regularMarketDayHigh")) {
            dayHigh = ((JSONObject)localJSONObject2.get("regularMarketDayHigh")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketDayLow")) {
            dayLow = ((JSONObject)localJSONObject2.get("regularMarketDayLow")).getString("fmt");
          }
          if (localJSONObject2.has("fiftyTwoWeekHigh")) {
            fiftyTwoWeekHigh = ((JSONObject)localJSONObject2.get("fiftyTwoWeekHigh")).getString("fmt");
          }
          if (localJSONObject2.has("fiftyTwoWeekLow")) {
            fiftyTwoWeekLow = ((JSONObject)localJSONObject2.get("fiftyTwoWeekLow")).getString("fmt");
          }
          if (localJSONObject2.has("epsTrailingTwelveMonths")) {
            eps = ((JSONObject)localJSONObject2.get("epsTrailingTwelveMonths")).getString("fmt");
          }
          if (localJSONObject2.has("trailingPE")) {
            pe = ((JSONObject)localJSONObject2.get("trailingPE")).getString("fmt");
          }
          if (localJSONObject2.has("marketCap")) {
            marketCap = ((JSONObject)localJSONObject2.get("marketCap")).getString("fmt");
          }
          if (localJSONObject2.has("beta")) {
            beta = ((JSONObject)localJSONObject2.get("beta")).getString("fmt");
          }
          // Same sign rule as in parseMultiQuote.
          if ((change.length() > 1) && (!change.startsWith("-")) && (!"0.00".equals(change))) {
            change = "+" + change;
          }
          String[][] arrayOfString = AppConfig.SINGLE_COLUMNS;
          // The single layout always uses the prefix "1_", unlike the zero-based prefixes of the
          // multi layout.
          paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_SYMBOL][0], symbol);
          if ("N/A".equals(price)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PRICE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PRICE][0], price);
          }
          if ("N/A".equals(change)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE][0], change);
          }
          if ("N/A".equals(changePercent)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE_PERCENT][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE_PERCENT][0], changePercent);
          }
          if ("N/A".equals(volume)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_VOLUME][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_VOLUME][0], volume);
          }
          if ("N/A".equals(open)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_OPEN][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_OPEN][0], open);
          }
          if ("N/A".equals(dayHigh)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_HIGH][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_HIGH][0], dayHigh);
          }
          if ("N/A".equals(dayLow)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_LOW][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_LOW][0], dayLow);
          }
          if ("N/A".equals(fiftyTwoWeekHigh)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_HIGH][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_HIGH][0], fiftyTwoWeekHigh);
          }
          if ("N/A".equals(fiftyTwoWeekLow)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_LOW][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_LOW][0], fiftyTwoWeekLow);
          }
          if ("N/A".equals(pe)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PE][0], pe);
          }
          if ("N/A".equals(eps)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_EPS][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_EPS][0], eps);
          }
          if ("N/A".equals(time)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_TIME][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_TIME][0], time);
          }
          if ("N/A".equals(marketCap)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_MARKET_CAP][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_MARKET_CAP][0], marketCap);
          }
          if ("N/A".equals(beta)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_BETA][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_BETA][0], beta);
          }
          if ("N/A".equals(previousClose)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PREVIOUS_CLOSE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PREVIOUS_CLOSE][0], previousClose);
          }
          return 4;
        }
        return 8;
      }
      return 8;
    }
    catch (Exception localException) {}
    return 5;
  }
  
  /**
   * Sends what 5 with no Bundle, the same code fetchQuotes uses for HTTP and parse failures, so
   * the receiver sees one error value for all of them.
   */
  private void sendErrorMessage()
  {
    Message localMessage = new Message();
    localMessage.what = 5;
    handler.sendMessage(localMessage);
  }
  
  /**
   * Runs the whole request on the calling thread and ends each normal path with one message to
   * handler. The cookie manager must be the default before the page load so later requests send
   * its cookies. It is emptied and unset before the result is sent, so no cookies carry into the
   * next run. A failed page load stops before any quote request is made.
   */
  private void fetchQuotes()
  {
    Bundle localBundle = new Bundle();
    String responseBody = "";
    double d1 = 1500.0D + Math.floor(600.0D * Math.random());
    int host = (int)(Math.random() * 2.0D) + 1;
    Log.d("YaConnection", "janedoe 1");
    HttpURLConnection crumbPageConnection = null;
    // Clearing first drops any handler left by an earlier run before a new, empty manager is
    // installed; ACCEPT_ALL stores every cookie the servers send.
    CookieHandler.setDefault(null);
    CookieManager localCookieManager = new CookieManager();
    localCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    CookieHandler.setDefault(localCookieManager);
    String pageCrumb = "";
    int failed = 0;
    // Read the crumb from the "crumb" line of the page
    try
    {
      // Cookies from this response are stored by the default manager and sent with the later
      // requests.
      crumbPageConnection = (HttpURLConnection)new URL(AppConfig.CRUMB_PAGE_URL).openConnection();
      crumbPageConnection.setConnectTimeout(12000);
      crumbPageConnection.setReadTimeout(12000);
      crumbPageConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
      crumbPageConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      // A non-200 page is not treated as an error: pageCrumb stays "" and the fallback crumb is used.
      if (crumbPageConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        BufferedReader pageReader = new BufferedReader(new InputStreamReader(crumbPageConnection.getInputStream()));
        String line;
        while ((line = pageReader.readLine()) != null)
        {
          String trimmedLine = line.trim();
          // Matches a trimmed line such as "crumb": "abc", where splitting on ":" gives two parts,
          // and stripping quotes and commas from the second and trimming yields abc. A value that
          // itself contains ":" splits into more parts and the line is skipped; the first match
          // ends the scan.
          if (trimmedLine.startsWith("\"crumb\""))
          {
            String[] arrayOfString = trimmedLine.split(":");
            if (arrayOfString.length == 2)
            {
              pageCrumb = arrayOfString[1];
              pageCrumb = pageCrumb.replace("\"", "");
              pageCrumb = pageCrumb.replace(",", "");
              pageCrumb = pageCrumb.trim();
              break;
            }
          }
        }
        pageReader.close();
      }
    }
    catch (Exception localException1)
    {
      Log.d("YaConnection", "janedoe me=" + localException1);
      // Setting failed instead of returning lets the finally block disconnect before the cleanup
      // below.
      failed = 1;
    }
    finally
    {
      if (crumbPageConnection != null) {
        crumbPageConnection.disconnect();
      }
    }
    // Same cleanup as after the quote request, so the default cookie handler is not left installed
    // when this path returns.
    if (failed != 0)
    {
      localCookieManager.getCookieStore().removeAll();
      CookieHandler.setDefault(null);
      sendErrorMessage();
      return;
    }
    HttpURLConnection quoteConnection = null;
    int result;
    try
    {
      double d2 = 1300.0D + Math.floor(600.0D * Math.random()) + 0.0D;
      // fetchCrumb runs on every call, even when the page gave a crumb; it catches its own
      // exceptions and returns "" on failure.
      String fallbackCrumb = fetchCrumb();
      // The page crumb is preferred; the fallback is used only when the page scan found nothing.
      String crumb = pageCrumb.equals("") ? fallbackCrumb : pageCrumb;
      // host is drawn here separately from the draw inside fetchCrumb, so the two requests may go
      // to different hosts.
      String quoteUrl = String.format(urlTemplate, host, crumb);
      quoteConnection = (HttpURLConnection)new URL(quoteUrl).openConnection();
      quoteConnection.setConnectTimeout(12000);
      quoteConnection.setReadTimeout(12000);
      quoteConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      // result = 6 means the body was read. 5 means any other status, which is reported as failure
      // without setting failed.
      if (quoteConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(quoteConnection.getInputStream()));
        StringBuilder localStringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are joined without separators, so the body loses its line breaks.
          localStringBuilder.append(line);
        }
        reader.close();
        responseBody = localStringBuilder.toString();
        result = 6;
      }
      else
      {
        result = 5;
      }
    }
    catch (Exception localException2)
    {
      Log.d("YaConnection", "janedoe me=" + localException2);
      failed = 1;
      result = 5;
    }
    finally
    {
      if (quoteConnection != null) {
        quoteConnection.disconnect();
      }
    }
    double d3 = 2400.0D + Math.floor(600.0D * Math.random());
    // Cookies are cleared on success and on HTTP error alike, before any parsing.
    localCookieManager.getCookieStore().removeAll();
    CookieHandler.setDefault(null);
    if (failed != 0)
    {
      sendErrorMessage();
      return;
    }
    Log.d("YaConnection", "janedoe 2");
    Message localMessage = new Message();
    // Only a body that was read is parsed; an HTTP error status skips parsing and sends what 5.
    if (result == 6)
    {
      // QueryType is added before parsing, so it is in the Bundle sent with what 1.
      localBundle.putInt("QueryType", queryType);
      if (mode == AppConfig.QUERY_MODE_MULTI) {
        result = parseMultiQuote(responseBody, localBundle);
      } else {
        result = parseSingleQuote(responseBody, localBundle);
      }
      // Codes 3, 8 and 5 mean failure; the parsers return 4, 5 or 8, so only 4 leads to what 1
      // with the Bundle attached.
      if ((result != 3) && (result != 8) && (result != 5))
      {
        localMessage.what = 1;
        localMessage.setData(localBundle);
      }
      else
      {
        localMessage.what = 5;
      }
    }
    else
    {
      localMessage.what = 5;
    }
    handler.sendMessage(localMessage);
  }
  
  /**
   * Entry point when the thread starts; all work, including blocking network reads, happens on
   * this thread.
   */
  @Override
  public void run()
  {
    fetchQuotes();
  }
}
