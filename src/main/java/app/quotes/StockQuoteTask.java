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
 * Runs one quote request on its own thread and reports back only through the handler. Start it
 * with start() rather than run() so the network work stays off the caller's thread.
 */
public class StockQuoteTask extends Thread {
  private Handler handler;

  private String urlTemplate = null;
  
  private String label = null;
  
  private int mode;
  
  private int queryType;
  
  /**
   * mode selects the parser: only AppConfig.QUERY_MODE_MULTI picks the multi-symbol parser, and
   * every other value picks the single one. queryType is not interpreted here; it is only copied
   * into the result bundle.
   */
  public StockQuoteTask(Handler paramHandler, String paramString1, int paramInt1, int paramInt2, String paramString2)
  {
    this.handler = paramHandler;
    
    this.urlTemplate = paramString1;
    this.label = paramString2;
    this.mode = paramInt1;
    this.queryType = paramInt2;
  }
  
  /**
   * Fallback crumb source. Returns the first line of a 200 response, or "" on any other status or
   * any exception. The connection is disconnected on every path.
   */
  private String fetchCrumb()
  {
    String str1 = "";
    // Math.random() is in [0, 1), so this is 0 or 1 plus one, which picks host query1 or query2.
    int i = (int)(Math.random() * 2.0D) + 1;
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      URL localURL = new URL("https://query" + i + ".finance.yahoo.com/v1/test/getcrumb");
      localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
      localHttpURLConnection.setConnectTimeout(30000);
      localHttpURLConnection.setReadTimeout(30000);
      localHttpURLConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      int j = localHttpURLConnection.getResponseCode();
      if (j == 200)
      {
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localHttpURLConnection.getInputStream()));
        String str2 = localBufferedReader.readLine();
        localBufferedReader.close();
        str1 = str2;
      }
    }
    catch (Exception localException)
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
      return str1;
    }
    catch (Throwable localThrowable)
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
      // Exceptions are handled above, so only other throwables, such as errors, reach here; they
      // are rethrown after the connection is closed.
      throw localThrowable;
    }
    localHttpURLConnection.disconnect();
    return str1;
  }
  
  /**
   * Writes one set of keys per result, named "<index>_<column>" with a 0-based index, plus
   * "StockSize". Returns 4 on success, and 5 when the result array is empty or any lookup or cast
   * throws.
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
        // An entry without a symbol ends the loop, and entries after it are not written.
        if (!localJSONObject2.has("symbol")) {
          break;
        }
        String str = localJSONObject2.getString("symbol");
        String str1 = "";
        String str2 = "";
        String str3 = "";
        String str4 = "";
        String str5 = "N/A";
        String str6 = "N/A";
        String str7 = "N/A";
        String str8 = "N/A";
        // Each field is an object whose display text sits under "fmt". An object lacking that key
        // throws, and the whole parse returns 5.
        if (localJSONObject2.has("regularMarketPrice")) {
          str1 = ((JSONObject)localJSONObject2.get("regularMarketPrice")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketChange")) {
          str2 = ((JSONObject)localJSONObject2.get("regularMarketChange")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketChangePercent")) {
          // The percent sign is stripped, so "1.23%" is stored as "1.23".
          str3 = ((JSONObject)localJSONObject2.get("regularMarketChangePercent")).getString("fmt").replace("%", "");
        }
        if (localJSONObject2.has("regularMarketTime")) {
          str4 = ((JSONObject)localJSONObject2.get("regularMarketTime")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketOpen")) {
          str5 = ((JSONObject)localJSONObject2.get("regularMarketOpen")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketVolume")) {
          // Volume is read from "longFmt" instead of "fmt".
          str6 = ((JSONObject)localJSONObject2.get("regularMarketVolume")).getString("longFmt");
        }
        if (localJSONObject2.has("regularMarketDayHigh")) {
          str7 = ((JSONObject)localJSONObject2.get("regularMarketDayHigh")).getString("fmt");
        }
        if (localJSONObject2.has("regularMarketDayLow")) {
          str8 = ((JSONObject)localJSONObject2.get("regularMarketDayLow")).getString("fmt");
        }
        String str9 = "N/A";
        if (localJSONObject2.has("regularMarketPreviousClose")) {
          str9 = ((JSONObject)localJSONObject2.get("regularMarketPreviousClose")).getString("fmt");
        }
        // A non-negative change gets an explicit sign: "1.25" becomes "+1.25", while "-0.50" and
        // "0.00" stay as they are.
        if ((str2.length() > 1) && (!str2.startsWith("-")) && (!"0.00".equals(str2))) {
          str2 = "+" + str2;
        }
        String[][] arrayOfString = AppConfig.MULTI_COLUMNS;
        paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_SYMBOL][0], str);
        // The placeholder column is always "-".
        paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PLACEHOLDER][0], "-");
        // An exact "N/A" is never stored; it becomes an empty string, so the consumer sees a blank
        // field.
        if ("N/A".equals(str1)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PRICE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PRICE][0], str1);
        }
        if ("N/A".equals(str9)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PREVIOUS_CLOSE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_PREVIOUS_CLOSE][0], str9);
        }
        if ("N/A".equals(str2)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE][0], str2);
        }
        if ("N/A".equals(str3)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE_PERCENT][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_CHANGE_PERCENT][0], str3);
        }
        if ("N/A".equals(str4)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_TIME][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_TIME][0], str4);
        }
        if ("N/A".equals(str6)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_VOLUME][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_VOLUME][0], str6);
        }
        if ("N/A".equals(str5)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_OPEN][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_OPEN][0], str5);
        }
        if ("N/A".equals(str7)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_HIGH][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_HIGH][0], str7);
        }
        if ("N/A".equals(str8)) {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_LOW][0], "");
        } else {
          paramBundle.putString(j + "_" + arrayOfString[AppConfig.MULTI_DAY_LOW][0], str8);
        }
      }
      // The number of entries in the response array, stored under "StockSize".
      paramBundle.putInt("StockSize", i);
      return 4;
    }
    catch (Exception localException) {}
    return 5;
  }
  
  /**
   * Uses only the first result and keys every column as "1_<column>". Returns 4 on success, 8 when
   * there is no result or it lacks a symbol, and 5 when parsing throws.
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
          String str1 = localJSONObject2.getString("symbol");
          String str2 = "N/A";
          String str3 = "N/A";
          String str4 = "N/A";
          String str5 = "N/A";
          String str6 = "N/A";
          String str7 = "N/A";
          String str8 = "N/A";
          String str9 = "N/A";
          String str10 = "N/A";
          String str11 = "N/A";
          String str12 = "N/A";
          String str13 = "N/A";
          String str14 = "N/A";
          
          String str15 = "N/A";
          String str16 = "N/A";
          if (localJSONObject2.has("regularMarketPrice")) {
            str2 = ((JSONObject)localJSONObject2.get("regularMarketPrice")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketChange")) {
            str4 = ((JSONObject)localJSONObject2.get("regularMarketChange")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketChangePercent")) {
            str5 = ((JSONObject)localJSONObject2.get("regularMarketChangePercent")).getString("fmt").replace("%", "");
          }
          if (localJSONObject2.has("regularMarketTime")) {
            str3 = ((JSONObject)localJSONObject2.get("regularMarketTime")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketPreviousClose")) {
            str6 = ((JSONObject)localJSONObject2.get("regularMarketPreviousClose")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketOpen")) {
            str7 = ((JSONObject)localJSONObject2.get("regularMarketOpen")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketVolume")) {
            str8 = ((JSONObject)localJSONObject2.get("regularMarketVolume")).getString("longFmt");
          }
          if (localJSONObject2.has("regularMarketDayHigh")) {
            str9 = ((JSONObject)localJSONObject2.get("regularMarketDayHigh")).getString("fmt");
          }
          if (localJSONObject2.has("regularMarketDayLow")) {
            str10 = ((JSONObject)localJSONObject2.get("regularMarketDayLow")).getString("fmt");
          }
          if (localJSONObject2.has("fiftyTwoWeekHigh")) {
            str11 = ((JSONObject)localJSONObject2.get("fiftyTwoWeekHigh")).getString("fmt");
          }
          if (localJSONObject2.has("fiftyTwoWeekLow")) {
            str12 = ((JSONObject)localJSONObject2.get("fiftyTwoWeekLow")).getString("fmt");
          }
          if (localJSONObject2.has("epsTrailingTwelveMonths")) {
            str13 = ((JSONObject)localJSONObject2.get("epsTrailingTwelveMonths")).getString("fmt");
          }
          if (localJSONObject2.has("trailingPE")) {
            str14 = ((JSONObject)localJSONObject2.get("trailingPE")).getString("fmt");
          }
          if (localJSONObject2.has("marketCap")) {
            str15 = ((JSONObject)localJSONObject2.get("marketCap")).getString("fmt");
          }
          if (localJSONObject2.has("beta")) {
            str16 = ((JSONObject)localJSONObject2.get("beta")).getString("fmt");
          }
          // Same sign rule as the multi parser: "1.25" becomes "+1.25".
          if ((str4.length() > 1) && (!str4.startsWith("-")) && (!"0.00".equals(str4))) {
            str4 = "+" + str4;
          }
          String[][] arrayOfString = AppConfig.SINGLE_COLUMNS;
          paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_SYMBOL][0], str1);
          if ("N/A".equals(str2)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PRICE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PRICE][0], str2);
          }
          if ("N/A".equals(str4)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE][0], str4);
          }
          if ("N/A".equals(str5)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE_PERCENT][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_CHANGE_PERCENT][0], str5);
          }
          if ("N/A".equals(str8)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_VOLUME][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_VOLUME][0], str8);
          }
          if ("N/A".equals(str7)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_OPEN][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_OPEN][0], str7);
          }
          if ("N/A".equals(str9)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_HIGH][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_HIGH][0], str9);
          }
          if ("N/A".equals(str10)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_LOW][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_DAY_LOW][0], str10);
          }
          if ("N/A".equals(str11)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_HIGH][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_HIGH][0], str11);
          }
          if ("N/A".equals(str12)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_LOW][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_52_WEEK_LOW][0], str12);
          }
          if ("N/A".equals(str14)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PE][0], str14);
          }
          if ("N/A".equals(str13)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_EPS][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_EPS][0], str13);
          }
          if ("N/A".equals(str3)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_TIME][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_TIME][0], str3);
          }
          if ("N/A".equals(str15)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_MARKET_CAP][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_MARKET_CAP][0], str15);
          }
          if ("N/A".equals(str16)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_BETA][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_BETA][0], str16);
          }
          if ("N/A".equals(str6)) {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PREVIOUS_CLOSE][0], "");
          } else {
            paramBundle.putString("1_" + arrayOfString[AppConfig.SINGLE_PREVIOUS_CLOSE][0], str6);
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
   * Code 5 is the failure code the handler receives on every error path.
   */
  private void sendErrorMessage()
  {
    Message localMessage = new Message();
    localMessage.what = 5;
    handler.sendMessage(localMessage);
  }
  
  /**
   * Loads the crumb page, sends the quote request with the crumb, then parses the body. Each
   * return path sends one message: what 1 with the bundle on success, what 5 otherwise.
   */
  private void fetchQuotes()
  {
    Bundle localBundle = new Bundle();
    String str1 = "";
    double d1 = 1500.0D + Math.floor(600.0D * Math.random());
    // Host number 1 or 2, passed as the first format argument of the quote URL.
    int m = (int)(Math.random() * 2.0D) + 1;
    Log.d("YaConnection", "janedoe 1");
    HttpURLConnection localHttpURLConnection1 = null;
    // CookieHandler.setDefault is process-wide, so while this manager is installed every
    // HttpURLConnection in the process shares its cookies. It is removed again on every path after
    // the crumb page.
    CookieHandler.setDefault(null);
    CookieManager localCookieManager = new CookieManager();
    // ACCEPT_ALL keeps the cookies set by the crumb page, so they are sent with the later
    // requests.
    localCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    CookieHandler.setDefault(localCookieManager);
    String str2 = "";
    int j = 0;
    // Read the crumb from the "crumb" line of the page
    try
    {
      localHttpURLConnection1 = (HttpURLConnection)new URL(AppConfig.CRUMB_PAGE_URL).openConnection();
      localHttpURLConnection1.setConnectTimeout(12000);
      localHttpURLConnection1.setReadTimeout(12000);
      localHttpURLConnection1.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
      localHttpURLConnection1.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      // A non-200 page is not treated as an error: str2 stays "" and the fallback crumb is used.
      if (localHttpURLConnection1.getResponseCode() == 200)
      {
        BufferedReader localBufferedReader1 = new BufferedReader(new InputStreamReader(localHttpURLConnection1.getInputStream()));
        String str3;
        while ((str3 = localBufferedReader1.readLine()) != null)
        {
          String str4 = str3.trim();
          if (str4.startsWith("\"crumb\""))
          {
            String[] arrayOfString = str4.split(":");
            // Example: the line "crumb": "abc", splits into two parts, and stripping quotes and
            // commas and trimming leaves abc. A crumb containing ':' splits into more parts and is
            // skipped.
            if (arrayOfString.length == 2)
            {
              str2 = arrayOfString[1];
              str2 = str2.replace("\"", "");
              str2 = str2.replace(",", "");
              str2 = str2.trim();
              break;
            }
          }
        }
        localBufferedReader1.close();
      }
    }
    catch (Exception localException1)
    {
      Log.d("YaConnection", "janedoe me=" + localException1);
      j = 1;
    }
    finally
    {
      if (localHttpURLConnection1 != null) {
        localHttpURLConnection1.disconnect();
      }
    }
    // Only an exception on the crumb page aborts here, and the cookies are dropped before
    // reporting.
    if (j != 0)
    {
      localCookieManager.getCookieStore().removeAll();
      CookieHandler.setDefault(null);
      sendErrorMessage();
      return;
    }
    HttpURLConnection localHttpURLConnection2 = null;
    int k;
    try
    {
      double d2 = 1300.0D + Math.floor(600.0D * Math.random()) + 0.0D;
      // Runs on every call; its result is used only when the page yielded no crumb.
      String str5 = fetchCrumb();
      String str6 = str2.equals("") ? str5 : str2;
      // The first argument is the host number and the second the crumb. String.format ignores
      // surplus arguments and throws on a bad specifier, which is then reported as an error.
      String str7 = String.format(urlTemplate, Integer.valueOf(m), str6);
      localHttpURLConnection2 = (HttpURLConnection)new URL(str7).openConnection();
      localHttpURLConnection2.setConnectTimeout(12000);
      localHttpURLConnection2.setReadTimeout(12000);
      localHttpURLConnection2.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      // k = 6 means the body was read. 5 means any other status, which is reported as failure
      // without setting j.
      if (localHttpURLConnection2.getResponseCode() == 200)
      {
        BufferedReader localBufferedReader2 = new BufferedReader(new InputStreamReader(localHttpURLConnection2.getInputStream()));
        StringBuilder localStringBuilder = new StringBuilder();
        String str8;
        while ((str8 = localBufferedReader2.readLine()) != null) {
          localStringBuilder.append(str8);
        }
        localBufferedReader2.close();
        str1 = localStringBuilder.toString();
        k = 6;
      }
      else
      {
        k = 5;
      }
    }
    catch (Exception localException2)
    {
      Log.d("YaConnection", "janedoe me=" + localException2);
      j = 1;
      k = 5;
    }
    finally
    {
      if (localHttpURLConnection2 != null) {
        localHttpURLConnection2.disconnect();
      }
    }
    double d3 = 2400.0D + Math.floor(600.0D * Math.random());
    // Runs on both the failure and success paths, so the process-wide handler does not outlive
    // this request.
    localCookieManager.getCookieStore().removeAll();
    CookieHandler.setDefault(null);
    if (j != 0)
    {
      sendErrorMessage();
      return;
    }
    Log.d("YaConnection", "janedoe 2");
    Message localMessage = new Message();
    if (k == 6)
    {
      // QueryType goes in before parsing so that it travels with the parsed fields.
      localBundle.putInt("QueryType", queryType);
      if (mode == AppConfig.QUERY_MODE_MULTI) {
        k = parseMultiQuote(str1, localBundle);
      } else {
        k = parseSingleQuote(str1, localBundle);
      }
      // The parsers return 4 on success. 3, 8 and 5 are failures and send what 5 with no data.
      if ((k != 3) && (k != 8) && (k != 5))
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
  
  @Override
  public void run()
  {
    fetchQuotes();
  }
}
