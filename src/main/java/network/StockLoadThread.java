/*
 * A Thread that sends one HTTP GET, reads the whole body as UTF-8, and turns the JSON array into
 * flat Bundle keys. It always posts exactly one Message, and the connection is released in every
 * case.
 */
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
  /**
   * Each quote field named here becomes a Bundle key prefixed with the quote's index.
   */
  private static final String[] KEYS = { "id", "t", "l", "c", "cp", "lt" };

  private Handler handler;

  private String ids;

  public StockLoadThread(Handler handler, String ids)
  {
    this.handler = handler;
    this.ids = ids;
  }

  private void parseQuotes(String answer, Bundle data) throws JSONException
  {
    // Surrounding whitespace is trimmed so that a leading "//" is seen even after a blank line.
    String json = answer.trim();
    // The answer starts with "//" before the JSON array.
    if (json.startsWith("//")) {
      json = json.substring(2);
    }
    JSONArray quotes = new JSONArray(json);
    int count = quotes.length();
    for (int j = 0; j < count; j++)
    {
      JSONObject quote = quotes.getJSONObject(j);
      for (String key : KEYS) {
        // optString returns "" for a missing key, so every index always has all six keys. Quote
        // 0's "t" is stored as "0_t".
        data.putString(j + "_" + key, quote.optString(key));
      }
    }
    // Consumers read this count to know how many indexed groups exist.
    data.putInt("StockSize", count);
  }

  @Override
  public void run()
  {
    Message msg = new Message();
    HttpURLConnection connection = null;
    try
    {
      // The ids are appended as they are to quoteUrl, so the caller must pass them already joined.
      connection = (HttpURLConnection)new URL(StockConstants.quoteUrl + ids).openConnection();
      // Each timeout is 12 seconds. Running past either one throws an IOException, reported as
      // what 5.
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      // getResponseCode performs the request. A status of 400 or more skips reading the body.
      if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
      {
        msg.what = 101;
      }
      else
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder answer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          // A newline is kept after each line. It does not affect the JSON parse.
          answer.append(line).append('\n');
        }
        reader.close();
        Bundle data = new Bundle();
        parseQuotes(answer.toString(), data);
        msg.what = 1;
        msg.setData(data);
      }
    }
    catch (IOException e)
    {
      msg.what = 5;
    }
    catch (JSONException e)
    {
      msg.what = 8;
    }
    finally
    {
      // Runs after success and after both catches, so the connection is always released before the
      // message goes out.
      if (connection != null) {
        connection.disconnect();
      }
    }
    // Sent once in every path: 1 on success, 5, 8 or 101 otherwise.
    handler.sendMessage(msg);
  }
}
