/*
 * A Thread that downloads one URL through PageReader, extracts the high and low of every point,
 * and posts exactly one Message to the handler. Parsing fills a Bundle that is attached only on
 * success.
 */
package history;

import util.PageReader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one chart (v8) series on its own thread and reports through the handler: what 101 with
 * "size" and per point "ts_i" (seconds), "h_i" and "l_i"; what 102 on any failure. Points whose
 * high or low is null are left out.
 */
public class HistoryTask extends Thread {
  private Handler handler;

  private String url;

  public HistoryTask(Handler handler, String url)
  {
    this.handler = handler;
    this.url = url;
  }

  private void parseChart(String json, Bundle data) throws Exception
  {
    // Only the first result and the first quote block are read. A missing key throws, which the
    // catch in run reports as what 102.
    JSONObject result = new JSONObject(json).getJSONObject("chart").getJSONArray("result").getJSONObject(0);
    JSONArray timestamps = result.getJSONArray("timestamp");
    JSONObject quote = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0);
    JSONArray highs = quote.getJSONArray("high");
    JSONArray lows = quote.getJSONArray("low");
    int count = 0;
    for (int i = 0; i < timestamps.length(); i++)
    {
      // Skipped points do not advance count, so the keys stay contiguous. Five points with point 2
      // null give keys 0 to 3 and a size of 4.
      if (highs.isNull(i) || lows.isNull(i)) {
        continue;
      }
      data.putLong("ts_" + count, timestamps.getLong(i));
      data.putFloat("h_" + count, (float)highs.getDouble(i));
      data.putFloat("l_" + count, (float)lows.getDouble(i));
      count++;
    }
    data.putInt("size", count);
  }

  @Override
  public void run()
  {
    // A new Message and Bundle are used on every run. A failure sends a Message with no data.
    Message msg = new Message();
    Bundle data = new Bundle();
    try
    {
      parseChart(PageReader.read(url), data);
      msg.what = 101;
      msg.setData(data);
    }
    catch (Exception e)
    {
      msg.what = 102;
    }
    // The handler runs the message on its own thread, so the receiver may touch views there.
    handler.sendMessage(msg);
  }
}
