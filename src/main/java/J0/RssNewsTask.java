package J0;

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

  public RssNewsTask(ListView paramListView, Activity paramActivity, Handler paramHandler, int paramInt)
  {
    super(paramListView, paramActivity, paramHandler, paramInt);
  }

  @Override
  protected void parse(String paramString, ArrayList<HashMap<String, String>> paramArrayList) throws Exception
  {
    XmlPullParser localXmlPullParser = Xml.newPullParser();
    localXmlPullParser.setInput(new StringReader(paramString));
    HashMap<String, String> localHashMap = null;
    String str = null;
    int i = localXmlPullParser.getEventType();
    while (i != XmlPullParser.END_DOCUMENT)
    {
      if (i == XmlPullParser.START_TAG)
      {
        str = localXmlPullParser.getName();
        if ("item".equals(str)) {
          localHashMap = new HashMap<>();
        }
      }
      else if ((i == XmlPullParser.TEXT) && (localHashMap != null) && (str != null))
      {
        String str1 = localHashMap.containsKey(str) ? localHashMap.get(str) : "";
        localHashMap.put(str, str1 + localXmlPullParser.getText());
      }
      else if (i == XmlPullParser.END_TAG)
      {
        if (("item".equals(localXmlPullParser.getName())) && (localHashMap != null))
        {
          addItem(paramArrayList, value(localHashMap, "title"), value(localHashMap, "link"), value(localHashMap, "source"), time(value(localHashMap, "pubDate")));
          localHashMap = null;
        }
        str = null;
      }
      i = localXmlPullParser.next();
    }
  }

  private String value(HashMap<String, String> paramHashMap, String paramString)
  {
    String str = paramHashMap.get(paramString);
    return str == null ? "" : str.trim();
  }

  /**
   * An RFC 822 date ("Tue, 15 Dec 2026 14:00:00 +0000") in the display form; other text as it is.
   */
  private String time(String paramString)
  {
    try
    {
      return formatTime(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(paramString));
    }
    catch (Exception localException) {}
    return paramString;
  }
}
