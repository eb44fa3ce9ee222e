package network;

import storage.StockConstants;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the quotes of the given ids (joined by "|") from StockConstants.quoteUrl and reports
 * through the handler: what 1 with "StockSize" and per result i "i_id", "i_t", "i_l", "i_c",
 * "i_cp", "i_lt"; 5 when the connection fails, 8 when the answer can't be read, 101 when the
 * server refuses (HTTP status 400 or above).
 */
public class StockLoadThread extends Thread {
  private static final String[] KEYS = { "id", "t", "l", "c", "cp", "lt" };

  private Handler handler;

  private String ids;

  public StockLoadThread(Handler paramHandler, String paramString)
  {
    this.handler = paramHandler;
    this.ids = paramString;
  }

  private void parseQuotes(String paramString, Bundle paramBundle) throws JSONException
  {
    String str = paramString.trim();
    // The answer starts with "//" before the JSON array.
    if (str.startsWith("//")) {
      str = str.substring(2);
    }
    JSONArray localJSONArray = new JSONArray(str);
    int i = localJSONArray.length();
    for (int j = 0; j < i; j++)
    {
      JSONObject localJSONObject = localJSONArray.getJSONObject(j);
      for (String key : KEYS) {
        paramBundle.putString(j + "_" + key, localJSONObject.optString(key));
      }
    }
    paramBundle.putInt("StockSize", i);
  }

  @Override
  public void run()
  {
    Message localMessage = new Message();
    HttpURLConnection localHttpURLConnection = null;
    try
    {
      localHttpURLConnection = (HttpURLConnection)new URL(StockConstants.quoteUrl + ids).openConnection();
      localHttpURLConnection.setConnectTimeout(12000);
      localHttpURLConnection.setReadTimeout(12000);
      int i = localHttpURLConnection.getResponseCode();
      if (i >= 400)
      {
        localMessage.what = 101;
      }
      else
      {
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localHttpURLConnection.getInputStream(), "UTF-8"));
        StringBuilder localStringBuilder = new StringBuilder();
        String str;
        while ((str = localBufferedReader.readLine()) != null) {
          localStringBuilder.append(str).append('\n');
        }
        localBufferedReader.close();
        Bundle localBundle = new Bundle();
        parseQuotes(localStringBuilder.toString(), localBundle);
        localMessage.what = 1;
        localMessage.setData(localBundle);
      }
    }
    catch (IOException localIOException)
    {
      localMessage.what = 5;
    }
    catch (JSONException localJSONException)
    {
      localMessage.what = 8;
    }
    finally
    {
      if (localHttpURLConnection != null) {
        localHttpURLConnection.disconnect();
      }
    }
    handler.sendMessage(localMessage);
  }
}
