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

  public static String read(String paramString) throws Exception
  {
    HttpURLConnection localHttpURLConnection = (HttpURLConnection)new URL(paramString).openConnection();
    try
    {
      localHttpURLConnection.setConnectTimeout(12000);
      localHttpURLConnection.setReadTimeout(12000);
      localHttpURLConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
      if (localHttpURLConnection.getResponseCode() != 200) {
        throw new Exception("HTTP " + localHttpURLConnection.getResponseCode());
      }
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localHttpURLConnection.getInputStream(), "UTF-8"));
      StringBuilder localStringBuilder = new StringBuilder();
      String str;
      while ((str = localBufferedReader.readLine()) != null) {
        localStringBuilder.append(str).append('\n');
      }
      localBufferedReader.close();
      return localStringBuilder.toString();
    }
    finally
    {
      localHttpURLConnection.disconnect();
    }
  }
}
