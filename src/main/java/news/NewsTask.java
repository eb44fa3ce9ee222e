/*
 * Fetches a feed URL on a new thread, parses it into rows of maps through the overridable parse,
 * and hands the rows to the main thread for display. The list view, activity and handler are given
 * at construction. items is replaced only after a successful, non-empty load, and getUrl and
 * getCompany read it by list position. Subclasses change only parse, reusing addItem and
 * formatTime to build rows of the same shape.
 */
package news;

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

  /**
   * Empty until the first successful load, so getUrl and getCompany need a position within the
   * rows shown.
   */
  private ArrayList<HashMap<String, String>> items = new ArrayList<>();

  public NewsTask(ListView listView, Activity activity, Handler handler, int accentColor)
  {
    this.listView = listView;
    this.activity = activity;
    this.handler = handler;
    this.accentColor = accentColor;
  }

  /**
   * Adds one row: title, link, source and display time.
   */
  protected void addItem(ArrayList<HashMap<String, String>> rows, String title, String url, String source, String time)
  {
    HashMap<String, String> row = new HashMap<>();
    row.put("title", title);
    row.put("url", url);
    row.put("source", source);
    // "info" is the source, two spaces, then the time. An empty time leaves the text ending in
    // those two spaces.
    row.put("info", source + "  " + time);
    rows.add(row);
  }

  protected String formatTime(Date date)
  {
    // A new formatter on each call, using the device's default locale and time zone.
    return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
  }

  protected void parse(String page, ArrayList<HashMap<String, String>> rows) throws Exception
  {
    JSONArray results = new JSONObject(page).getJSONObject("items").getJSONArray("result");
    for (int i = 0; i < results.length(); i++)
    {
      JSONObject item = results.getJSONObject(i);
      String time = "";
      if (item.has("published_at")) {
        // published_at is in seconds and Date takes milliseconds; 1000 seconds becomes 1000000 ms.
        // A missing field leaves the time empty.
        time = formatTime(new Date(item.getLong("published_at") * 1000L));
      }
      // optString gives "" for a missing title, link or publisher.
      addItem(rows, item.optString("title"), item.optString("link"), item.optString("publisher"), time);
    }
  }

  /**
   * Runs on the main thread: binds the rows to the list view, then reports what 1.
   */
  private void showItems(ArrayList<HashMap<String, String>> rows)
  {
    // Replaced only here, on the main thread, so the lookups by position match what the list
    // shows.
    items = rows;
    SimpleAdapter adapter = new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2, new String[] { "title", "info" }, new int[] { android.R.id.text1, android.R.id.text2 });
    adapter.setViewBinder(new SimpleAdapter.ViewBinder()
    {
      @Override
      public boolean setViewValue(View view, Object data, String textRepresentation)
      {
        // Only the title line is coloured; the info line keeps the layout's colour.
        if (view.getId() == android.R.id.text1) {
          ((TextView)view).setTextColor(accentColor);
        }
        return false;
      }
    });
    listView.setAdapter(adapter);
    // Sent after setAdapter, so a receiver sees the rows already bound.
    handler.sendEmptyMessage(1);
  }

  public void execute(final String url)
  {
    new Thread()
    {
      @Override
      public void run()
      {
        // The worker fills this list and then stops touching it once showItems is posted.
        final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try
        {
          parse(PageReader.read(url), rows);
        }
        catch (Exception e)
        {
          // Any failure, in download or in parse, reports 5 and leaves items and the list view as
          // they were.
          handler.sendEmptyMessage(5);
          return;
        }
        // An empty feed reports 15 instead of showing an empty list.
        if (rows.isEmpty())
        {
          handler.sendEmptyMessage(15);
          return;
        }
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            showItems(rows);
          }
        });
      }
    }.start();
  }

  /**
   * The link of row i, or "" when the row has none.
   */
  public String getUrl(int position)
  {
    return items.get(position).get("url");
  }

  /**
   * The source (publisher) of row i.
   */
  public String getCompany(int position)
  {
    // Reads the same position in items as getUrl.
    return items.get(position).get("source");
  }
}
