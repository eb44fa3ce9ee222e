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

  public HistoryTask(Handler paramHandler, String paramString)
  {
    this.handler = paramHandler;
    this.url = paramString;
  }

  private void parseChart(String paramString, Bundle paramBundle) throws Exception
  {
    JSONObject localJSONObject1 = new JSONObject(paramString).getJSONObject("chart").getJSONArray("result").getJSONObject(0);
    JSONArray localJSONArray1 = localJSONObject1.getJSONArray("timestamp");
    JSONObject localJSONObject2 = localJSONObject1.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0);
    JSONArray localJSONArray2 = localJSONObject2.getJSONArray("high");
    JSONArray localJSONArray3 = localJSONObject2.getJSONArray("low");
    int j = 0;
    for (int i = 0; i < localJSONArray1.length(); i++)
    {
      if (localJSONArray2.isNull(i) || localJSONArray3.isNull(i)) {
        continue;
      }
      paramBundle.putLong("ts_" + j, localJSONArray1.getLong(i));
      paramBundle.putFloat("h_" + j, (float)localJSONArray2.getDouble(i));
      paramBundle.putFloat("l_" + j, (float)localJSONArray3.getDouble(i));
      j++;
    }
    paramBundle.putInt("size", j);
  }

  @Override
  public void run()
  {
    Message localMessage = new Message();
    Bundle localBundle = new Bundle();
    try
    {
      parseChart(PageReader.read(url), localBundle);
      localMessage.what = 101;
      localMessage.setData(localBundle);
    }
    catch (Exception localException)
    {
      localMessage.what = 102;
    }
    handler.sendMessage(localMessage);
  }
}
