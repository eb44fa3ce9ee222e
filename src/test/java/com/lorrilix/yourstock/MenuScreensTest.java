/*
 * Opens the launcher's menu screens (indices, web sites, blog and exchange rates) against the stub
 * server and checks their lists, refreshes and taps. open() launches the grid launcher, fires a
 * popup item, checks the target class and returns a set-up controller, so a test can later drive
 * pause, stop and destroy. Rows are read by inflating a fresh adapter view and joining chosen
 * TextViews with '|'. In-app pages are checked through the web view screen's "url" extra.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import stub.StubServer;
import util.AppConfig;
import util.StockDataStore;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * The popup is shown through showPopupMenu with the decor view as anchor, and its listener is
     * invoked directly with the item.
     */
    private static <T extends Activity> ActivityController<T> open(int item, Class<T> screen) {
        MainLargeActivity main = MainLargeActivityTest.launch();
        main.showPopupMenu(main.getWindow().getDecorView());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void load(Activity a, int progress) {
        View p = a.findViewById(progress);
        TestSupport.waitFor(() -> p.getVisibility() != View.VISIBLE);
    }

    /**
     * Each text is followed by '|', including the last; for example, two ids holding "a" and "b"
     * give "a|b|". The row is built with no recycled view.
     */
    private static String row(ListView list, int position, int... ids) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder b = new StringBuilder();
        for (int id : ids)
            b.append(((TextView) row.findViewById(id)).getText()).append('|');
        return b.toString();
    }

    /**
     * Every tap in these screens must go to the in-app web view, and the address comes from its
     * "url" extra.
     */
    private static String opened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(YWebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    private static String indexRow(ListView list, int position) {
        return row(list, position, R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange,
                R.id.tvChangePercent);
    }

    private static String rateRow(ListView list, int position) {
        return row(list, position, R.id.exchange_pair, R.id.exchange_time, R.id.exchange_rate, R.id.exchange_change);
    }

    @Test
    public void indicesShowQuotesRefreshOpenPageAndKeepPrices() {
        ActivityController<StockIndicesMainActivity> c = open(R.id.indices, StockIndicesMainActivity.class);
        StockIndicesMainActivity screen = c.get();
        ListView list = screen.findViewById(R.id.lvStockList);
        // The first load must end before refresh is pressed. Refresh shows the progress bar again,
        // and the rows are read after the second load.
        load(screen, R.id.pbAlert);
        assertEquals(25, list.getAdapter().getCount());
        screen.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbAlert).getVisibility());
        load(screen, R.id.pbAlert);
        assertEquals("^DJI|Dow Jones Industrial Average|43717.48|-110.58|-0.25|", indexRow(list, 0));
        assertEquals("^NZ50|S&P/NZX 50 INDEX GROSS|12881.52|+24.80|0.19|", indexRow(list, 24));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("https://finance.yahoo.com/quote/^DJI", opened(screen));
        // Taking the screen through pause, stop and destroy makes it store the list with the
        // latest prices. Entries are semicolon-separated fields ending in price and change, joined
        // by "@@".
        c.pause().stop().destroy();
        String kept = new StockDataStore(screen).getStockList("@@");
        assertTrue(kept.startsWith("DJI;^DJI;Dow Jones Industrial Average;43717.48;-110.58@@"));
        assertTrue(kept.endsWith("@@NZE;^NZ50;S&P/NZX 50 INDEX GROSS;12881.52;+24.80@@"));
    }

    @Test
    public void webSitesOpenTheirPagesInDarkLayout() {
        // The dark theme is stored before the screen is created, and the layout root's background
        // is compared with the dark colour.
        new StockDataStore(RuntimeEnvironment.getApplication()).setThemeMode(AppConfig.THEME_DARK);
        StockWebSiteActivity sites = open(R.id.website, StockWebSiteActivity.class).get();
        View root = ((ViewGroup) sites.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF121212, ((ColorDrawable) root.getBackground()).getColor());
        int[] buttons = {R.id.btnNYSE, R.id.btnNASDAQ, R.id.btnCNBC, R.id.btnGoogleFinance, R.id.btnReuters,
                R.id.btnCNNMoney, R.id.btnYahoo};
        String[] urls = {"https://www.nyse.com/", "https://www.nasdaq.com/", "https://www.cnbc.com/",
                "https://www.google.com/finance/", "https://www.reuters.com/markets/", "https://money.cnn.com/",
                "https://finance.yahoo.com/"};
        for (int i = 0; i < 7; i++) {
            sites.findViewById(buttons[i]).performClick();
            assertEquals(urls[i], opened(sites));
        }
    }

    @Test
    public void blogListsTitlesAndOpensTappedOne() {
        BlogActivity blog = open(R.id.blog, BlogActivity.class).get();
        ListView list = blog.findViewById(R.id.lvBlog);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Calculated Risk|", row(list, 0, R.id.tvBlog));
        assertEquals("Abnormal Returns|", row(list, 2, R.id.tvBlog));
        // The click passes row 2's child view, position and id, and the third blog's address is
        // expected.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("https://abnormalreturns.com/", opened(blog));
    }

    @Test
    public void exchangeRatesListPairsAndRefresh() {
        ExchangeRateActivity rates = open(R.id.switch_mode, ExchangeRateActivity.class).get();
        ListView list = rates.findViewById(R.id.exchange_list);
        load(rates, R.id.exchange_progress);
        rates.findViewById(R.id.exchange_refresh).performClick();
        assertEquals(View.VISIBLE, rates.findViewById(R.id.exchange_progress).getVisibility());
        load(rates, R.id.exchange_progress);
        assertEquals(6, list.getAdapter().getCount());
        // Rate rows read pair|time|rate|change, with the percent in parentheses.
        assertEquals("EUR/USD|10:00PM GMT|1.0512|+0.0011 (0.10%)|", rateRow(list, 0));
        assertEquals("USD/JPY|10:00PM GMT|153.8800|+0.2300 (0.15%)|", rateRow(list, 1));
        assertEquals("USD/CAD|10:00PM GMT|1.4230|-0.0010 (-0.07%)|", rateRow(list, 5));
    }

    // Indices: a stored list is shown; ^DJI matched as asked; symbols missing from the answer keep their prices
    @Test
    public void indicesUseStoredListAndKeepMissingPrices() {
        // Two entries are stored before the screen starts, so the list shows them before loading.
        // The second symbol is absent from the server's answer.
        new StockDataStore(RuntimeEnvironment.getApplication())
                .putStockList("DJI;^DJI;Dow;1.00;+0.01@@XXX;NOPE;Nope;2.00;-0.02@@");
        StockIndicesMainActivity screen = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvStockList);
        assertEquals(2, list.getAdapter().getCount());
        load(screen, R.id.pbAlert);
        // The matched index takes the new price, change and percent but keeps its stored name. The
        // missing one keeps its stored price and change, with "-" for percent.
        assertEquals("^DJI|Dow|43717.48|-110.58|-0.25|", indexRow(list, 0));
        assertEquals("NOPE|Nope|2.00|-0.02|-|", indexRow(list, 1));
    }

    // Quote task failure: the rates screen stops loading and says so
    @Test
    public void exchangeRatesFailureEndsLoadingWithToast() throws Exception {
        // The default HTTPS factory is replaced with one from a context that has no trust
        // managers. No server certificate is then accepted, so every quote request fails. The
        // finally block restores the old factory for later tests.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            ExchangeRateActivity rates = Robolectric.buildActivity(ExchangeRateActivity.class).setup().get();
            load(rates, R.id.exchange_progress);
            assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
            // On failure the rows keep their "-" placeholders. Refresh can still start another
            // attempt, which must also end.
            assertEquals("EUR/USD|-|-|-|", rateRow(rates.findViewById(R.id.exchange_list), 0));
            rates.findViewById(R.id.exchange_refresh).performClick();
            assertEquals(View.VISIBLE, rates.findViewById(R.id.exchange_progress).getVisibility());
            load(rates, R.id.exchange_progress);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
        }
    }
}
