package J0;

import util.PageReader;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a news feed on its own thread and shows it in the list view: title (in the accent colour)
 * over source and time. Reports through the handler: what 1 once the rows are shown, 5 on any
 * failure, 15 when the feed has no items. This class reads the news feed JSON
 * ({"items":{"result":[{title, link, publisher, published_at}]}}); RssNewsTask reads RSS 2.0.
 */
public class NewsTask {
  protected ListView listView;

  protected Activity activity;

  protected Handler handler;

  protected int accentColor;

  private ArrayList<HashMap<String, String>> items = new ArrayList<>();

  public NewsTask(ListView paramListView, Activity paramActivity, Handler paramHandler, int paramInt)
  {
    this.listView = paramListView;
    this.activity = paramActivity;
    this.handler = paramHandler;
    this.accentColor = paramInt;
  }

  /**
   * Adds one row: title, link, source and display time.
   */
  protected void addItem(ArrayList<HashMap<String, String>> paramArrayList, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    HashMap<String, String> localHashMap = new HashMap<>();
    localHashMap.put("title", paramString1);
    localHashMap.put("url", paramString2);
    localHashMap.put("source", paramString3);
    localHashMap.put("info", paramString3 + "  " + paramString4);
    paramArrayList.add(localHashMap);
  }

  protected String formatTime(Date paramDate)
  {
    return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(paramDate);
  }

  protected void parse(String paramString, ArrayList<HashMap<String, String>> paramArrayList) throws Exception
  {
    JSONArray localJSONArray = new JSONObject(paramString).getJSONObject("items").getJSONArray("result");
    for (int i = 0; i < localJSONArray.length(); i++)
    {
      JSONObject localJSONObject = localJSONArray.getJSONObject(i);
      String str = "";
      if (localJSONObject.has("published_at")) {
        str = formatTime(new Date(localJSONObject.getLong("published_at") * 1000L));
      }
      addItem(paramArrayList, localJSONObject.optString("title"), localJSONObject.optString("link"), localJSONObject.optString("publisher"), str);
    }
  }

  /**
   * Runs on the main thread: binds the rows to the list view, then reports what 1.
   */
  private void showItems(ArrayList<HashMap<String, String>> paramArrayList)
  {
    items = paramArrayList;
    SimpleAdapter localSimpleAdapter = new SimpleAdapter(activity, paramArrayList, android.R.layout.simple_list_item_2, new String[] { "title", "info" }, new int[] { android.R.id.text1, android.R.id.text2 });
    localSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
    {
      @Override
      public boolean setViewValue(View paramView, Object paramObject, String paramString)
      {
        if (paramView.getId() == android.R.id.text1) {
          ((TextView)paramView).setTextColor(accentColor);
        }
        return false;
      }
    });
    listView.setAdapter(localSimpleAdapter);
    handler.sendEmptyMessage(1);
  }

  public void execute(final String paramString)
  {
    new Thread()
    {
      @Override
      public void run()
      {
        final ArrayList<HashMap<String, String>> localArrayList = new ArrayList<>();
        try
        {
          parse(PageReader.read(paramString), localArrayList);
        }
        catch (Exception localException)
        {
          handler.sendEmptyMessage(5);
          return;
        }
        if (localArrayList.isEmpty())
        {
          handler.sendEmptyMessage(15);
          return;
        }
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            showItems(localArrayList);
          }
        });
      }
    }.start();
  }

  /**
   * The link of row i, or "" when the row has none.
   */
  public String getUrl(int paramInt)
  {
    return items.get(paramInt).get("url");
  }

  /**
   * The source (publisher) of row i.
   */
  public String getCompany(int paramInt)
  {
    return items.get(paramInt).get("source");
  }
}
