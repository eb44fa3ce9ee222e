/*
 * Robolectric tests for the chart menu and CombineChartActivity, run against a stub server started
 * once for the class. pick opens the menu that sits next to the detail button, fires one item and
 * returns the intent it started. chart builds a CombineChartActivity and waits until its progress
 * view is gone. The assertions depend on the prices the stub serves for AAPL and on it having no
 * data for ZZZZ.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourstock.combinechart.CombineChartActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChartMenuTest {

    /**
     * Starts once before any test, so every activity in this class fetches from the stub.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * Finds the menu button as the sibling placed right after the detail button in the same bar,
     * so moving either button in the layout breaks this lookup.
     */
    private static Intent pick(MainLargeActivity main, int item) {
        View detail = main.findViewById(R.id.btn_main_detail);
        ViewGroup bar = (ViewGroup) detail.getParent();
        bar.getChildAt(bar.indexOfChild(detail) + 1).performClick();
        // The most recent popup, which is the one the click just opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the listener directly, so the test needs no real menu display.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // getNextStartedActivity consumes the intent, so each pick reads only its own launch.
        return shadowOf(main).getNextStartedActivity();
    }

    private static CombineChartActivity chart(Intent intent) {
        // setup runs the activity's create, start and resume steps.
        CombineChartActivity c = Robolectric.buildActivity(CombineChartActivity.class, intent).setup().get();
        // Waits until loading has finished, signalled by the progress view becoming GONE, before
        // any assertion reads the screen.
        TestSupport.waitFor(() -> c.findViewById(R.id.chart_progress).getVisibility() == View.GONE);
        return c;
    }

    private static String info(CombineChartActivity c) {
        return ((TextView) c.findViewById(R.id.chart_info)).getText().toString();
    }

    // The chart menu's web pages open in the browser
    @Test
    public void chartMenuOpensPagesInBrowser() {
        // Each launch starts fresh from the main screen.
        MainLargeActivity main = MainLargeActivityTest.launch();
        // Matched index by index with urls below.
        int[] items = {R.id.m_yahoo, R.id.m_LookUpStock, R.id.m_cnnmoney, R.id.bloomberg};
        String[] urls = {"https://finance.yahoo.com/quote/AAPL", "https://finance.yahoo.com/quote/AAPL?p=AAPL&.tsrc=fin-srch",
                "https://money.cnn.com/quote/quote.html?symb=AAPL", "https://www.bloomberg.com/quote/AAPL:US"};
        for (int i = 0; i < items.length; i++) {
            Intent page = pick(main, items[i]);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(urls[i], page.getDataString());
            // The selector's http scheme restricts the chooser to apps that handle web links.
            assertEquals("http", page.getSelector().getScheme());
        }
        // This menu item opens the chart screen instead of a web page, passing the symbol as
        // "stockNumber".
        Intent chart = pick(main, R.id.million);
        assertEquals(CombineChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("AAPL", chart.getStringExtra("stockNumber"));
    }

    // The combined chart draws the day's series with the previous close
    @Test
    public void combinedChartDrawsSeriesWithPreviousClose() {
        // The main screen supplies the prices, so the info line needs no fetch.
        CombineChartActivity c = chart(pick(MainLargeActivityTest.launch(), R.id.million));
        assertEquals("Price 251.04 · Previous close 248.13", info(c));
        View view = ((ViewGroup) c.findViewById(R.id.chart_frame)).getChildAt(0);
        // A 400×300 canvas is large enough for the chart to draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // One path for the day's series and one line for the previous close.
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertEquals(1, drawn.getLinePaintHistoryCount());
        // The first text drawn is the previous-close label.
        assertEquals("248.13", drawn.getDrawnTextEvent(0).text);
    }

    // Opened without prices (as the list view's detail does) they are fetched; an unknown symbol has no chart
    @Test
    public void chartFetchesMissingPricesAndUnknownSymbolHasNoData() {
        // With no price extras the activity must fetch them itself, so the info line fills in only
        // later.
        CombineChartActivity c = chart(new Intent().putExtra("stockNumber", "AAPL"));
        // Waits for the fetched close to appear, since the progress view can be gone before it
        // does.
        TestSupport.waitFor(() -> info(c).endsWith("248.13"));
        assertEquals("Price 251.04 · Previous close 248.13", info(c));
        // A previous close of 1f is given, yet the toast still appears because the stub has no
        // series for ZZZZ.
        chart(new Intent().putExtra("stockNumber", "ZZZZ").putExtra("mYesterdayPrice", 1f));
        // The toast is the latest one shown, which is how the missing data is reported.
        assertEquals("No chart data for this symbol", ShadowToast.getTextOfLatestToast());
    }
}
