/*
 * Fetches one quote page on a background thread, pulls label and value pairs out of its HTML, and
 * posts them to the caller's Handler. execute starts the thread. fetch reads the page through
 * PageReader and scans it with ROW, turning each matched cell into plain text with text. Each
 * fetch call sends exactly one Message, either the joined strings or the failure code. The
 * handler, set once in the constructor, is the only state, and results arrive on the thread of
 * that Handler's looper.
 */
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
  /**
   * Group 1 is a label cell's inner HTML and group 2 the value cell that follows it after optional
   * whitespace. The reluctant groups end each cell at its first closing div, and DOTALL lets a
   * cell span the newlines PageReader inserts.
   */
  private static final Pattern ROW = Pattern.compile("<div class=\"mfs7Fc\"[^>]*>(.*?)</div>\\s*<div class=\"P6K39c\"[^>]*>(.*?)</div>", Pattern.DOTALL);

  /**
   * Receives every result; fetch calls it from the worker thread, so only its looper thread
   * touches the UI.
   */
  private Handler handler;

  public QuoteFetcher(Activity activity, Handler handler)
  {
    this.handler = handler;
  }

  /**
   * Strips tags and resolves entities, so "&amp;" becomes "&", then trims the surrounding
   * whitespace left by the markup.
   */
  private String text(String html)
  {
    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
  }

  private void fetch(String url)
  {
    // Built before the try so that the catch can still send it, with only its code set.
    Message msg = new Message();
    try
    {
      String page = PageReader.read(url);
      StringBuilder titles = new StringBuilder();
      StringBuilder values = new StringBuilder();
      // With no match the loop never runs, so both joined strings stay "" and the result is still
      // what 1.
      Matcher matcher = ROW.matcher(page);
      while (matcher.find())
      {
        // The separator goes before every entry except the first. Rows ("Open", "1.0") and
        // ("Close", "2.0") give "Open;Close" and "1.0;2.0", so the two strings split to the same
        // positions.
        if (titles.length() > 0)
        {
          titles.append(';');
          values.append(';');
        }
        titles.append(text(matcher.group(1)));
        values.append(text(matcher.group(2)));
      }
      Bundle data = new Bundle();
      data.putString("rtnTitle", titles.toString());
      data.putString("rtnValue", values.toString());
      // Set only after both strings are complete, so an exception part-way through leaves what at
      // 5 and attaches no data.
      msg.what = 1;
      msg.setData(data);
    }
    catch (Exception e)
    {
      // Any exception, from a non-200 answer through a timeout to a parse error, ends here with no
      // data bundle.
      msg.what = 5;
    }
    // Runs on the success path and the failure path alike, so the caller always hears back once
    // per fetch.
    handler.sendMessage(msg);
  }

  /**
   * Only the first URL is loaded.
   */
  public void execute(final String... urls)
  {
    // A new thread on every call; concurrent calls post their results independently, in whatever
    // order they finish.
    new Thread()
    {
      @Override
      public void run()
      {
        // At least one URL is needed: with none, urls[0] throws on this thread outside fetch's
        // try, and no message is sent.
        fetch(urls[0]);
      }
    }.start();
  }
}
