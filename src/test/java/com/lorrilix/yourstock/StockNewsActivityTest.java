/*
 * Checks the news list screen: it is opened from main's button bar, its rows carry a headline and
 * a source, and a tap starts the web screen with the article link and source. news builds the
 * activity, waits for its progress bar to become GONE as the sign that loading has ended, and
 * returns the list for both tests to inspect.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StockNewsActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    private static ListView news(Intent intent) {
        StockNewsActivity a = Robolectric.buildActivity(StockNewsActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> a.findViewById(R.id.news_progress_bar).getVisibility() == View.GONE);
        return a.findViewById(R.id.lvParts);
    }

    // The stock's headlines are listed and a tap opens the article
    @Test
    public void newsListsHeadlinesAndTapOpensArticle() {
        MainLargeActivity main = MainLargeActivityTest.launch();
        View detail = main.findViewById(R.id.btn_main_detail);
        ViewGroup bar = (ViewGroup) detail.getParent();
        // The news button is taken as the second sibling after the detail button in the same bar,
        // so this depends on the bar's child order.
        bar.getChildAt(bar.indexOfChild(detail) + 2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // With -1 as the default, a missing extra fails the comparison with 0.
        assertEquals(0, intent.getIntExtra("from", -1));
        ListView list = news(intent);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter builds the row with no view to recycle, so the check does not depend on the
        // list having laid out its children.
        View row = list.getAdapter().getView(1, null, list);
        TextView title = row.findViewById(android.R.id.text1);
        assertEquals("Apple shares hit a record high on hopes for its new phone cycle", title.getText().toString());
        assertEquals(0xFF0D47A1, title.getCurrentTextColor());
        // Only the first 11 characters are compared, the source name plus two spaces; the rest of
        // the text is not checked.
        assertEquals("Bloomberg  ", ((TextView) row.findViewById(android.R.id.text2)).getText().toString().substring(0, 11));

        shadowOf(list).performItemClick(1);
        // The list's context is the news activity, whose recorded intents hold the started article
        // screen.
        Intent article = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(YWebViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://finance.yahoo.com/news/apple-shares-record-high-184500000.html", article.getStringExtra("url"));
        assertEquals("Bloomberg", article.getStringExtra("company"));
    }

    // A feed with no items (15) ends loading with an empty list
    @Test
    public void newsWithoutItemsEndsLoadingWithNoRows() {
        // No adapter at all is expected here, rather than an empty one.
        assertNull(news(new Intent().putExtra("stockNumber", "ZZZZ")).getAdapter());
    }
}
