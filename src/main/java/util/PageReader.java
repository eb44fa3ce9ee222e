/*
 * Performs a blocking HTTP GET and returns the body as text, one newline after each line. It must
 * be called off the main thread, as QuoteFetcher does. Any failure surfaces as an exception for
 * the caller to catch.
 */
package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads one page for the app's data tasks (history, news, quote page): the text of a 200 answer;
 * any other answer or a failed connection throws.
 */
public class PageReader {

  /**
   * Throws on a non-200 status, on a connection or read timeout, and on a malformed URL.
   */
  public static String read(String url) throws Exception
  {
    // The cast holds for http and https URLs.
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    try
    {
      // 12000 ms each, for connecting and for every read, so a stalled read fails after about 12
      // seconds.
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      // Every request sends the app's fixed User-Agent.
      connection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      // Only 200 counts as success; a redirect not followed, a 404 or a 500 all throw "HTTP
      // <code>".
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }
      // The body is decoded as UTF-8 whatever charset the server declares.
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
      StringBuilder page = new StringBuilder();
      String line;
      // readLine drops "\r\n" or "\n", and a "\n" is added back after each line, so "a\r\nb"
      // becomes "a\nb\n".
      while ((line = reader.readLine()) != null) {
        page.append(line).append('\n');
      }
      reader.close();
      return page.toString();
    }
    finally
    {
      // Runs on both success and failure, so the connection is always released.
      connection.disconnect();
    }
  }
}
