/*
 * Overrides only parse. It walks the feed with an XmlPullParser and collects the text of each
 * element inside an <item> into a map keyed by tag name. At </item> it turns the map into a row
 * through addItem. Elements outside any item, such as the channel's own title, are ignored because
 * there is no open map.
 */
package news;

import android.app.Activity;
import android.os.Handler;
import android.util.Xml;
import android.widget.ListView;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * NewsTask for an RSS 2.0 feed: one row per <item> (title, link, pubDate, source).
 */
public class RssNewsTask extends NewsTask {

  public RssNewsTask(ListView listView, Activity activity, Handler handler, int accentColor)
  {
    super(listView, activity, handler, accentColor);
  }

  @Override
  protected void parse(String page, ArrayList<HashMap<String, String>> rows) throws Exception
  {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader(page));
    HashMap<String, String> item = null;
    // The name of the element whose text is being read. It is cleared at each end tag, so
    // whitespace between elements is never stored.
    String tag = null;
    int eventType = parser.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT)
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        tag = parser.getName();
        // A nested or repeated <item> start tag replaces any open map.
        if ("item".equals(tag)) {
          item = new HashMap<>();
        }
      }
      else if ((eventType == XmlPullParser.TEXT) && (item != null) && (tag != null))
      {
        // Text is appended, because one element's text can arrive in several TEXT events.
        String text = item.containsKey(tag) ? item.get(tag) : "";
        item.put(tag, text + parser.getText());
      }
      else if (eventType == XmlPullParser.END_TAG)
      {
        // Missing tags become "" through value, and the time goes through time().
        if (("item".equals(parser.getName())) && (item != null))
        {
          addItem(rows, value(item, "title"), value(item, "link"), value(item, "source"), time(value(item, "pubDate")));
          item = null;
        }
        tag = null;
      }
      eventType = parser.next();
    }
  }

  private String value(HashMap<String, String> item, String key)
  {
    // Trimmed, since the feed's text often has surrounding whitespace.
    String str = item.get(key);
    return str == null ? "" : str.trim();
  }

  /**
   * An RFC 822 date ("Tue, 15 Dec 2026 14:00:00 +0000") in the display form; other text as it is.
   */
  private String time(String pubDate)
  {
    try
    {
      // Locale.US lets the English day and month names parse on any device; "Z" takes offsets such
      // as "+0000".
      return formatTime(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate));
    }
    catch (Exception e) {}
    // Unparsed text is returned as it is. A missing pubDate, given as "", makes parse throw and so
    // stays "".
    return pubDate;
  }
}
