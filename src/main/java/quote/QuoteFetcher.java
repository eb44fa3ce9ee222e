package quote;

import util.PageReader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a Google Finance quote page on its own thread and reads its summary table. Reports what 1
 * with "rtnTitle" (the labels) and "rtnValue" (the values), each joined by ";", both "" when the
 * page has no table; what 5 on any failure.
 */
public class QuoteFetcher {
  private static final Pattern ROW = Pattern.compile("<div class=\"mfs7Fc\"[^>]*>(.*?)</div>\\s*<div class=\"P6K39c\"[^>]*>(.*?)</div>", Pattern.DOTALL);

  private Handler handler;

  public QuoteFetcher(Activity paramActivity, Handler paramHandler)
  {
    this.handler = paramHandler;
  }

  private String text(String paramString)
  {
    return Html.fromHtml(paramString, Html.FROM_HTML_MODE_LEGACY).toString().trim();
  }

  private void fetch(String paramString)
  {
    Message localMessage = new Message();
    try
    {
      String localString = PageReader.read(paramString);
      StringBuilder localStringBuilder1 = new StringBuilder();
      StringBuilder localStringBuilder2 = new StringBuilder();
      Matcher localMatcher = ROW.matcher(localString);
      while (localMatcher.find())
      {
        if (localStringBuilder1.length() > 0)
        {
          localStringBuilder1.append(';');
          localStringBuilder2.append(';');
        }
        localStringBuilder1.append(text(localMatcher.group(1)));
        localStringBuilder2.append(text(localMatcher.group(2)));
      }
      Bundle localBundle = new Bundle();
      localBundle.putString("rtnTitle", localStringBuilder1.toString());
      localBundle.putString("rtnValue", localStringBuilder2.toString());
      localMessage.what = 1;
      localMessage.setData(localBundle);
    }
    catch (Exception localException)
    {
      localMessage.what = 5;
    }
    handler.sendMessage(localMessage);
  }

  /**
   * Only the first URL is loaded.
   */
  public void execute(final String... paramArrayOfString)
  {
    new Thread()
    {
      @Override
      public void run()
      {
        fetch(paramArrayOfString[0]);
      }
    }.start();
  }
}
