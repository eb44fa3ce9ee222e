/*
 * Covers the screens reached when the app mode is 2: the quote list and its tabs, the edit and
 * search flow, the portfolios overview, row taps, connection retries and refused edits. open saves
 * the mode, lets MainLargeActivity start YStockMainActivity, builds it and waits until its
 * progress bar hides; lists stored during a test persist across open calls. Screens started for a
 * result only get that result when the test passes it back with receiveResult. Down replaces the
 * default HTTPS socket factory and counts socket creations in the static fields attempts and
 * failures.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.YRateActivity;
import com.lorrilix.yourstock.goo.YRemindingActivity;
import com.lorrilix.yourstock.goo.YStockMainActivity;
import com.lorrilix.yourstock.goo.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.goo.edit.YStockEditActivity;
import com.lorrilix.yourstock.goo.portfolios.YStockPortfoliosActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import storage.StockStore;
import stub.StubServer;
import util.StockDataStore;

@RunWith(RobolectricTestRunner.class)
public class YStockMainActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    static YStockMainActivity open() {
        // The mode is saved before main is built, and main is expected to start YStockMainActivity
        // as its next activity.
        new StockDataStore(RuntimeEnvironment.getApplication()).setAppMode(2);
        MainLargeActivity large = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        YStockMainActivity a = Robolectric.buildActivity(YStockMainActivity.class,
                shadowOf(large).getNextStartedActivity()).setup().get();
        idle(a);
        return a;
    }

    static void idle(YStockMainActivity a) {
        View p = a.findViewById(R.id.progressBar);
        // Loading counts as done once the progress bar is either GONE or INVISIBLE.
        TestSupport.waitFor(() -> p.getVisibility() != View.VISIBLE);
    }

    static View rowView(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        // The adapter builds the row with no view to recycle, so rows can be read whether or not
        // the list has laid them out.
        return l.getAdapter().getView(i, null, l);
    }

    static String row(Activity a, int i) {
        View v = rowView(a, R.id.stockList, i);
        // Symbol, name, price and change are joined by single spaces, for example a row ending in
        // 251.04 +2.91.
        return text(v, R.id.tvStockNumber) + " " + text(v, R.id.tvStockName) + " "
                + text(v, R.id.tvStrikePrice) + " " + text(v, R.id.tvChange);
    }

    static int count(Activity a) {
        return ((ListView) a.findViewById(R.id.stockList)).getCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        // Consumes the next started intent and returns its class name, throwing
        // NullPointerException when nothing was started; tests also call it to clear a pending
        // intent before reading the one they check.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsQuotesThenRemindThenRate() {
        YStockMainActivity a = open();
        assertEquals(4, count(a));
        assertEquals("AAPL Apple Inc. 251.04 +2.91", row(a, 0));
        assertEquals("IBM International Business Machines Corporation 231.69 +0.87", row(a, 3));
        assertEquals(Color.rgb(0, 128, 0), ((TextView) rowView(a, R.id.stockList, 0).findViewById(R.id.tvChange)).getCurrentTextColor());
        // Opening starts YRemindingActivity first; after a refresh, the next started screen is
        // YRateActivity.
        assertEquals(YRemindingActivity.class.getName(), next(a));
        a.findViewById(R.id.refresh_button).performClick();
        idle(a);
        assertEquals(YRateActivity.class.getName(), next(a));
    }

    @Test
    public void tabsSwitchPagesAndPageIsRemembered() {
        YStockMainActivity a = open();
        // The second tab has no stocks, and its button is disabled while it is the current tab.
        a.findViewById(R.id.menu2_button).performClick();
        assertEquals(0, count(a));
        assertFalse(a.findViewById(R.id.menu2_button).isEnabled());
        // A fresh open lands on the second tab again, so the chosen page is stored rather than
        // only held by the activity.
        a = open();
        assertEquals(0, count(a));
        assertFalse(a.findViewById(R.id.menu2_button).isEnabled());
        a.findViewById(R.id.menu1_button).performClick();
        idle(a);
        assertEquals(4, count(a));
        assertEquals("MSFT Microsoft Corporation 451.59 +4.32", row(a, 1));
    }

    @Test
    public void editDeletesReordersAndAddsThenListRefetches() {
        YStockMainActivity a = open();
        a.findViewById(R.id.edit_button).performClick();
        IntentForResult e = shadowOf(a).getNextStartedActivityForResult();
        YStockEditActivity edit = Robolectric.buildActivity(YStockEditActivity.class, e.intent).setup().get();
        // Idling lets the RecyclerView lay out its holders before they are looked up by position.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = edit.findViewById(R.id.recycler);
        // Checks the row at position 1 and deletes it through the dialog's positive button,
        // leaving three rows.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check_item).performClick();
        edit.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        View handle = first.findViewById(R.id.drag_handle);
        // The drag starts 5 px inside the handle, at the vertical middle of the first row.
        float x = handle.getLeft() + 5, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Six events are sent: DOWN at step 0, MOVE at steps 1 to 4 each 0.4 row heights lower
        // (0.4h up to 1.6h), and UP at step 5 at 2.0h, with an idle after each; the later order,
        // GOOG before AAPL, shows the first row moved down one place.
        for (int i = 0; i < 6; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : i == 5
                    ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 0.4f * i, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each query opens search from the edit screen, taps the first result and hands search's
        // result code back to edit; both added symbols end up above the earlier rows, the later
        // one first.
        for (String query : new String[] {"^DJI", "^GSPC"}) {
            edit.findViewById(R.id.addButton).performClick();
            IntentForResult s = shadowOf(edit).getNextStartedActivityForResult();
            StockSearchActivity search = Robolectric.buildActivity(StockSearchActivity.class, s.intent).setup().get();
            ((EditText) search.findViewById(R.id.etSearch)).setText(query);
            search.findViewById(R.id.btnSearch).performClick();
            ListView results = search.findViewById(R.id.lvResults);
            TestSupport.waitFor(() -> results.getCount() > 0);
            // Clicks position 0 without a row view.
            results.performItemClick(null, 0, 0);
            shadowOf(edit).receiveResult(s.intent, shadowOf(search).getResultCode(), null);
        }
        edit.onBackPressed();
        // Edit's result code is forwarded to main, which refetches: 4 rows, minus 1 deleted, plus
        // 2 added, gives 5.
        shadowOf(a).receiveResult(e.intent, shadowOf(edit).getResultCode(), null);
        idle(a);
        assertEquals(5, count(a));
        assertEquals(".INX S&P 500 6,074.08 +22.99", row(a, 0));
        assertEquals(".DJI Dow Jones Industrial Average 43,717.48 -110.58", row(a, 1));
        assertEquals("GOOG Alphabet Inc. 197.12 +4.98", row(a, 2));
        assertEquals("AAPL Apple Inc. 251.04 +2.91", row(a, 3));
        // Clears the pending reminder intent, so the next read gets the intent started by the tap.
        next(a);
        ((ListView) a.findViewById(R.id.stockList)).performItemClick(null, 0, 0);
        // Tapping an index row is expected to open a web page whose quote path is symbol:exchange.
        assertEquals("https://www.google.com/finance/quote/.INX:INDEXSP", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void portfoliosShowPagesWithLastPrices() {
        // Page "3" gets one stored entry; fields are separated by semicolons and each entry ends
        // with @@.
        new StockStore(RuntimeEnvironment.getApplication()).saveStockList("3", "NYSE:KO;NYSE;KO;Coca-Cola;63.13;+0.38;0.61;-@@");
        YStockMainActivity a = open();
        a.findViewById(R.id.btn_portfolio).performClick();
        Activity p = Robolectric.buildActivity(YStockPortfoliosActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Eight rows: the header and four stocks of page 1 at 0 to 4, the header of the empty page
        // 2 at 5, and the header and one stock of page 3 at 6 and 7.
        assertEquals(8, ((ListView) p.findViewById(R.id.portfolios_list)).getCount());
        assertEquals("Portfolio 1 (4)", text(rowView(p, R.id.portfolios_list, 0), R.id.portfolio_header));
        assertEquals("AAPL:NASDAQ Apple Inc. 251.04 +2.91", portfolio(p, 1));
        assertEquals("Portfolio 2 (0)", text(rowView(p, R.id.portfolios_list, 5), R.id.portfolio_header));
        assertEquals("Portfolio 3 (1)", text(rowView(p, R.id.portfolios_list, 6), R.id.portfolio_header));
        assertEquals("KO:NYSE Coca-Cola 63.13 +0.38", portfolio(p, 7));
    }

    static String portfolio(Activity p, int i) {
        View v = rowView(p, R.id.portfolios_list, i);
        return text(v, R.id.portfolio_number) + " " + text(v, R.id.portfolio_name) + " "
                + text(v, R.id.portfolio_price) + " " + text(v, R.id.portfolio_change);
    }

    @Test
    public void rowTapOpensIndexPageOrStockDetail() { // a truncated stored entry is skipped
        // The middle entry stops after two fields and is expected to be skipped, so IBM becomes
        // row 1.
        new StockStore(RuntimeEnvironment.getApplication()).saveStockList("1",
                "INDEXDJX:.DJI;INDEXDJX;.DJI;Dow Jones Industrial Average;-;-;-;-@@NYSE:KO;NYSE@@NYSE:IBM;NYSE;IBM;IBM;-;-;-;-@@");
        YStockMainActivity a = open();
        next(a);
        ListView l = a.findViewById(R.id.stockList);
        l.performItemClick(null, 0, 0);
        Intent web = shadowOf(a).getNextStartedActivity();
        // An index row opens an ACTION_VIEW intent with the web address as its data, not an app
        // screen.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.google.com/finance/quote/.DJI:INDEXDJX", web.getDataString());
        l.performItemClick(null, 1, 1);
        // A stock row starts GooSingleActivity for a result, with its id and symbol as extras.
        Intent single = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(GooSingleActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("NYSE:IBM", single.getStringExtra("stockId"));
        assertEquals("IBM", single.getStringExtra("stockNumber"));
    }

    @Test
    public void connectionErrorsRetrySixTimesAndRefusalToastsFail() { // codes 5 and 101
        SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the process-wide default factory; the finally block restores it, so later tests
        // connect through the real one.
        HttpsURLConnection.setDefaultSSLSocketFactory(new Down(real));
        try {
            // With failures at 2, attempts 1 and 2 throw and attempt 3 succeeds, so open ends with
            // attempts at 3.
            failures = 2;
            YStockMainActivity a = open();
            assertEquals(3, attempts);
            assertEquals("AAPL Apple Inc. 251.04 +2.91", row(a, 0));
            // With failures at 100, every attempt fails; the refresh is expected to stop after 7
            // attempts, one plus six retries, with no toast and the old rows kept.
            failures = 100;
            attempts = 0;
            a.findViewById(R.id.refresh_button).performClick();
            idle(a);
            assertEquals(7, attempts);
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            assertEquals("AAPL Apple Inc. 251.04 +2.91", row(a, 0));
            failures = 0;
            // With failures back at 0, page "2" gets a single entry that is expected to make the
            // fetch fail, which shows app_fail when that tab opens.
            new StockStore(a).saveStockList("2", "X:NONE;X;NONE;None;-;-;-;-@@");
            a.findViewById(R.id.menu2_button).performClick();
            idle(a);
            assertEquals(a.getString(R.string.app_fail), ShadowToast.getTextOfLatestToast());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(real);
        }
    }

    @Test
    public void editRefusesEmptyDeleteAndDuplicateAndUnchangedBackDoesNotRefetch() {
        YStockMainActivity a = open();
        a.findViewById(R.id.edit_button).performClick();
        IntentForResult e = shadowOf(a).getNextStartedActivityForResult();
        YStockEditActivity edit = Robolectric.buildActivity(YStockEditActivity.class, e.intent).setup().get();
        // With nothing checked, delete is refused with a toast.
        edit.findViewById(R.id.deleteButton).performClick();
        assertEquals("Please check the deleted stock items", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.addButton).performClick();
        StockSearchActivity search = Robolectric.buildActivity(StockSearchActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("IBM");
        search.findViewById(R.id.btnSearch).performClick();
        ListView results = search.findViewById(R.id.lvResults);
        TestSupport.waitFor(() -> results.getCount() > 0);
        results.performItemClick(null, 0, 0);
        assertEquals("IBM is already in the list", ShadowToast.getTextOfLatestToast());
        edit.onBackPressed();
        shadowOf(a).receiveResult(e.intent, shadowOf(edit).getResultCode(), null);
        // No change was made, so after edit's result is passed back, main's progress bar is
        // expected to stay GONE and no refetch starts.
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Shared by the test and every Down instance: attempts counts calls to the no-argument
     * createSocket, and failures sets how many of the first calls throw.
     */
    static int attempts, failures;

    /**
     * Wraps a real factory; only the no-argument createSocket is counted and may throw, while the
     * layered overload passes straight to the wrapped factory.
     */
    static class Down extends SSLSocketFactory {
        final SSLSocketFactory d;

        Down(SSLSocketFactory d) {
            this.d = d;
        }

        public Socket createSocket() throws IOException {
            // The counter is incremented before the comparison, so with failures at 2, calls 1 and
            // 2 throw SocketException and call 3 delegates.
            if (++attempts <= failures) throw new SocketException("down");
            return d.createSocket();
        }

        public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException {
            return d.createSocket(s, h, p, c);
        }

        public String[] getDefaultCipherSuites() {
            return null;
        }

        public String[] getSupportedCipherSuites() {
            return null;
        }

        public Socket createSocket(String h, int p) {
            return null;
        }

        public Socket createSocket(String h, int p, InetAddress a, int q) {
            return null;
        }

        public Socket createSocket(InetAddress h, int p) {
            return null;
        }

        public Socket createSocket(InetAddress h, int p, InetAddress a, int q) {
            return null;
        }
    }
}
