/*
 * Drives the stock list, single-quote, web-site list, blog, rate and reminder screens under
 * Robolectric against the stub server, which is started once per class. Small helpers open
 * activities from captured intents, wait for progress bars to hide, pick popup-menu items and read
 * the address an activity tried to open. Network behaviour is steered through the JVM-wide
 * ProxySelector: route() installs a selector whose supplier runs on every connection, so a test
 * can count attempts or block them, and direct() puts the captured default back after each test.
 * Preferences written through StockDataStore decide app mode, theme and the rating prompt.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.*;
import com.lorrilix.yourstock.goo.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.goo.blog.YBlogActivity;

import java.io.IOException;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import util.AppConfig;
import util.StockDataStore;

@RunWith(RobolectricTestRunner.class)
public class GooScreensTest {

    /**
     * Captured at class load, before any test swaps in its own selector, so that direct() can
     * restore the JVM default. Without it, a blocking or failing selector would leak into later
     * tests in the same process.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * Checks that the intent really targets cls before building, so a test fails at the wrong
     * destination instead of starting a different screen under the expected type. setup() runs the
     * activity through create and resume.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Waits until the progress bar leaves VISIBLE, then empties the started-activity queue. A
     * later getNextStartedActivity then returns only what the test's own action launched, not
     * something started during loading.
     */
    private static void loaded(Activity a) {
        View progress = a.findViewById(R.id.progressBar);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        shadowOf(a).clearNextStartedActivities();
    }

    private static YStockMainActivity list() {
        YStockMainActivity main = Robolectric.buildActivity(YStockMainActivity.class).setup().get();
        loaded(main);
        return main;
    }

    /**
     * Clicks the menu button, then fires the listener of the most recent popup directly with the
     * chosen item. It returns the next started intent, or null when the item launched nothing;
     * tests use null to detect a refused action.
     */
    private static Intent pick(Activity a, int button, int item) {
        a.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * External pages arrive as the intent's data and in-app pages as a "url" extra. Whichever is
     * set is returned, so one assertion works for both kinds.
     */
    private static String url(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getData() != null ? i.getDataString() : i.getStringExtra("url");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the quote screen directly, bypassing the list. The stock number doubles as the display
     * name, and the exchange type is fixed.
     */
    private static GooSingleActivity single(String number) {
        return open(GooSingleActivity.class, new Intent(RuntimeEnvironment.getApplication(), GooSingleActivity.class)
                .putExtra("stockNumber", number).putExtra("stockType", "NASDAQ").putExtra("stockName", number));
    }

    /**
     * The screen is expected to finish itself and hand off to the web quote page built from the
     * number and the exchange type. waitFor polls until isFinishing turns true.
     */
    private static void webPageOpened(String number) {
        GooSingleActivity s = single(number);
        TestSupport.waitFor(s::isFinishing);
        assertEquals("https://www.google.com/finance/quote/" + number + ":NASDAQ", url(s));
    }

    /**
     * The supplier is called on every select(), so it runs once per connection attempt.
     * connectFailed does nothing.
     */
    private static void route(Supplier<Proxy> proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy.get());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void direct() {
        ProxySelector.setDefault(DIRECT);
    }

    /**
     * The Taiwan qualifier loads the Traditional Chinese resources, which is why the row labels
     * below are compared in Chinese.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void stockRowShowsQuoteTableMoreMenuNewsAndRefresh() {
        YStockMainActivity main = list();
        ((ListView) main.findViewById(R.id.stockList)).performItemClick(null, 0, 0);
        GooSingleActivity s = open(GooSingleActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        loaded(s);
        assertEquals("Apple Inc.", text(s, R.id.tv_title));
        assertEquals("前次收盤價", text(s, R.id.tv_title1));
        assertEquals("$248.13", text(s, R.id.tv_summary1));
        assertEquals("當日股價範圍", text(s, R.id.tv_title2));
        assertEquals("$247.65 - $251.38", text(s, R.id.tv_summary2));
        assertEquals("證券交易所", text(s, R.id.tv_title8));
        assertEquals("NASDAQ", text(s, R.id.tv_summary8));
        // The ninth label row is expected to stay empty for this quote.
        assertEquals("", text(s, R.id.tv_title9));

        assertEquals("https://money.cnn.com/quote/quote.html?symb=AAPL",
                pick(s, R.id.btn_more, R.id.menu_option_cnn).getStringExtra("url"));
        assertEquals("https://www.google.com/finance/quote/AAPL:NASDAQ",
                pick(s, R.id.btn_more, R.id.menu_option_google).getStringExtra("url"));
        assertEquals("https://finance.yahoo.com/chart/AAPL",
                pick(s, R.id.btn_more, R.id.menu_option_yahoo).getStringExtra("url"));
        // The chart item launches an in-app screen rather than an address, so its component and
        // its stock-number extra are checked instead.
        Intent chart = pick(s, R.id.btn_more, R.id.menu_option_few);
        assertEquals("com.lorrilix.yourstock.goo.combinechart.YCombineChartActivity", chart.getComponent().getClassName());
        assertEquals("AAPL", chart.getStringExtra("stockNumber"));

        s.findViewById(R.id.btn_news).performClick();
        Intent news = shadowOf(s).getNextStartedActivity();
        assertEquals("com.lorrilix.yourstock.rss.StockNewsActivity", news.getComponent().getClassName());
        // The "from" extra marks the caller: it is 0 here, while the grid launcher's news item
        // passes 1.
        assertEquals(0, news.getIntExtra("from", -1));

        // Refresh disables its own button at once and re-enables it only after the reload. The
        // stub answers identically, so the summary keeps the same price.
        s.findViewById(R.id.btn_Refresh).performClick();
        assertFalse(s.findViewById(R.id.btn_Refresh).isEnabled());
        loaded(s);
        assertTrue(s.findViewById(R.id.btn_Refresh).isEnabled());
        assertEquals("$248.13", text(s, R.id.tv_summary1));
    }

    /** An empty table, and failures after six retries, open the web page. */
    @Test
    public void quoteFetchFallsBackToWebPage() {
        webPageOpened("ZZZZ");
        // Every connection is routed to a proxy at loopback port 1, so each request fails. The
        // expected count of 7 is one first attempt plus six retries, each asking the selector
        // once.
        AtomicInteger tries = new AtomicInteger();
        route(() -> {
            tries.incrementAndGet();
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1));
        });
        webPageOpened("AAPL");
        assertEquals(7, tries.get());
    }

    /** While quotes load, Back on the quote screen and next, indices and rates are refused. */
    @Test
    public void loadingRefusesLeaving() {
        // Each connection blocks in select() until answer is released, so all quote requests stay
        // pending and both screens remain in their loading state. The uninterruptible wait keeps a
        // thread interrupt from ending it early.
        CountDownLatch answer = new CountDownLatch(1);
        route(() -> {
            Uninterruptibles.awaitUninterruptibly(answer);
            return Proxy.NO_PROXY;
        });
        // Built without loaded(), so the list is still loading when its menu items are tried.
        YStockMainActivity main = Robolectric.buildActivity(YStockMainActivity.class).setup().get();
        for (int item : new int[]{R.id.popup_next, R.id.popup_indices, R.id.popup_exchangeRate}) {
            // A null intent means the item started nothing; each refusal shows the same toast.
            assertNull(pick(main, R.id.more_button, item));
            assertEquals("Loading, please wait.", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(main.isFinishing());
        GooSingleActivity s = single("AAPL");
        // Clears earlier toasts so the assertion below can only match the toast raised by Back.
        ShadowToast.reset();
        s.onBackPressed();
        assertFalse(s.isFinishing());
        assertEquals("Loading, please wait.", ShadowToast.getTextOfLatestToast());
        // Releasing the latch lets the blocked requests go through. Both screens must finish
        // loading before Back is accepted and the quote screen returns resultBack.
        answer.countDown();
        loaded(s);
        loaded(main);
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals(AppConfig.resultBack, shadowOf(s).getResultCode());
    }

    @Test
    public void moreMenuOpensEachItemAndNextReturnsToMainScreen() {
        // App mode 2 makes the launcher forward straight to the stock list, which is then opened
        // from the intent the launcher started.
        StockDataStore store = new StockDataStore(RuntimeEnvironment.getApplication());
        store.setAppMode(2);
        MainLargeActivity launcher = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        YStockMainActivity main = open(YStockMainActivity.class, shadowOf(launcher).getNextStartedActivity());
        loaded(main);
        String[] opened = {"internationalindices.StockIndicesMainActivity", "goo.YStockWebSiteActivity",
                "rss.StockNewsActivity", "goo.blog.YBlogActivity", "goo.currency.YExchangeRateActivity"};
        int[] items = {R.id.popup_indices, R.id.popup_webSite, R.id.popup_stockNews, R.id.popup_blog, R.id.popup_exchangeRate};
        // opened and items are parallel arrays. items[i] must start the class named by the package
        // prefix plus opened[i]; for example, index 1 expects the in-app web-site list.
        for (int i = 0; i < items.length; i++)
            assertEquals("com.lorrilix.yourstock." + opened[i], pick(main, R.id.more_button, items[i]).getComponent().getClassName());
        // These two entries open external pages as data URIs instead of in-app screens.
        assertEquals("https://www.cnbc.com/pre-markets/", pick(main, R.id.more_button, R.id.popup_cnbc).getDataString());
        assertEquals("https://www.insider-monitor.com/market-holidays.html",
                pick(main, R.id.more_button, R.id.popup_holidays).getDataString());
        // The consent item is visible in the last shown popup, yet picking it starts no activity
        // and shows no toast.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.GDPR_popup).isVisible());
        assertNull(pick(main, R.id.more_button, R.id.GDPR_popup));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Picking "next" stores app mode 1 and finishes the list. The launcher opened from the
        // returned intent then stays open instead of forwarding again. pick already consumed that
        // intent, so the final check proves nothing else was started.
        Intent next = pick(main, R.id.more_button, R.id.popup_next);
        assertEquals(1, store.getAppMode());
        assertTrue(main.isFinishing());
        assertFalse(open(MainLargeActivity.class, next).isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void webSiteButtonsOpenTheirSites() {
        // The web-site screen is reached through the list's menu. Each of the seven buttons must
        // open the address at the same index.
        Activity sites = open(YStockWebSiteActivity.class, pick(list(), R.id.more_button, R.id.popup_webSite));
        String[] urls = {"https://www.nyse.com/", "https://www.nasdaq.com/", "https://www.cnbc.com/",
                "https://www.google.com/finance/", "https://www.reuters.com/markets/", "https://money.cnn.com/",
                "https://finance.yahoo.com/"};
        int[] buttons = {R.id.selectItem1, R.id.selectItem2, R.id.selectItem3, R.id.selectItem4, R.id.selectItem5,
                R.id.selectItem6, R.id.selectItem7};
        for (int i = 0; i < 7; i++) {
            sites.findViewById(buttons[i]).performClick();
            assertEquals(urls[i], url(sites));
        }
    }

    @Test
    public void blogListsTitlesInBothThemesAndTapOpensUrl() {
        Intent intent = pick(list(), R.id.more_button, R.id.popup_blog);
        // The theme is stored before each open, so the screen is created under the theme being
        // checked; the same intent is reused for both rounds.
        for (int theme : new int[]{AppConfig.themeLight, AppConfig.THEME_DARK}) {
            new StockDataStore(RuntimeEnvironment.getApplication()).setThemeMode(theme);
            YBlogActivity blog = open(YBlogActivity.class, intent);
            ListView lv = blog.findViewById(R.id.list_blog);
            assertEquals(6, lv.getCount());
            // Row 1 is inflated fresh from the adapter, with no recycled view, to read its title
            // and text colour.
            TextView row = (TextView) lv.getAdapter().getView(1, null, lv);
            assertEquals("The Big Picture", row.getText().toString());
            int ink = theme == AppConfig.themeLight ? Color.BLACK : Color.WHITE;
            assertEquals(ink, row.getCurrentTextColor());
            // The background must be the opaque inverse of the ink. For black 0xFF000000, ~ink is
            // 0x00FFFFFF, and OR-ing black gives 0xFFFFFFFF (white). For white, ~ink is 0 and the
            // result is black.
            assertEquals(~ink | Color.BLACK, ((ColorDrawable) blog.findViewById(R.id.layout_blog).getBackground()).getColor());
            lv.performItemClick(row, 1, 1);
            assertEquals("https://ritholtz.com/", url(blog));
        }
    }

    /**
     * Locates the button by its label text on the window rather than by id, clicks the first match
     * and expects the screen to close.
     */
    private static void press(Activity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateScreenLaterBackNeverAndRate() {
        StockDataStore store = new StockDataStore(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(StockDataStore.PREFS_NAME, 0);
        // Setting rateAfter to 0 makes the postponement count as elapsed. commit() writes
        // synchronously, so the next shouldShowRating sees the change.
        Runnable delayPassed = () -> prefs.edit().putLong("rateAfter", 0).commit();
        // "Later" postpones the prompt: it is hidden right away and shown again once the delay has
        // passed.
        press(Robolectric.buildActivity(YRateActivity.class).setup().get(), R.string.rate_later);
        assertFalse(store.shouldShowRating());
        delayPassed.run();
        assertTrue(store.shouldShowRating());
        YRateActivity rate = Robolectric.buildActivity(YRateActivity.class).setup().get();
        // Back behaves like "Later": the screen closes and the prompt is postponed.
        rate.onBackPressed();
        assertTrue(rate.isFinishing());
        assertFalse(store.shouldShowRating());
        delayPassed.run();
        assertTrue(store.shouldShowRating());
        // After "Never", the prompt stays hidden even when the delay has passed.
        press(Robolectric.buildActivity(YRateActivity.class).setup().get(), R.string.rate_never);
        delayPassed.run();
        assertFalse(store.shouldShowRating());
        // Clearing every preference undoes "Never", so the rate button can be exercised from a
        // fresh state.
        prefs.edit().clear().commit();
        rate = Robolectric.buildActivity(YRateActivity.class).setup().get();
        press(rate, R.string.rate_now);
        // "Rate now" opens the store page for this app's own package, and afterwards the prompt is
        // suppressed.
        assertEquals("market://details?id=com.lorrilix.yourstock", url(rate));
        assertFalse(store.shouldShowRating());
    }

    @Test
    public void remindScreenClosesAndDownloadsByLocale() {
        YRemindingActivity remind = Robolectric.buildActivity(YRemindingActivity.class).setup().get();
        // assertShownButtonsWork runs on the whole window first. Close must then finish the screen
        // without starting anything.
        TestSupport.assertShownButtonsWork(remind.getWindow().getDecorView());
        remind.findViewById(R.id.closeButton).performClick();
        assertTrue(remind.isFinishing());
        assertNull(shadowOf(remind).getNextStartedActivity());
        // The JVM default locale is saved so it can be set back after the loop. Each screen is
        // created after setDefault, so it picks up that locale.
        Locale before = Locale.getDefault();
        for (Locale locale : new Locale[]{Locale.US, Locale.TAIWAN}) {
            Locale.setDefault(locale);
            remind = Robolectric.buildActivity(YRemindingActivity.class).setup().get();
            // Identity comparison works because the loop iterates the Locale constants themselves.
            boolean tw = locale == Locale.TAIWAN;
            assertEquals(remind.getString(tw ? R.string.to_be_downloaded2 : R.string.to_be_downloaded), text(remind, R.id.downloading));
            remind.findViewById(R.id.rateButton).performClick();
            assertTrue(remind.isFinishing());
            // The download text and the store package both differ by locale: Taiwan gets the
            // second string and the other package id.
            assertEquals("market://details?id=com.example." + (tw ? "yourstock.goo" : "xwstock"), url(remind));
        }
        Locale.setDefault(before);
    }
}
