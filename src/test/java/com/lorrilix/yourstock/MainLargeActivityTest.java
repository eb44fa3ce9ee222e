/*
 * Tests the grid launcher, which shows an index header and one pager page per stored stock,
 * against the stub server. launch() builds it and waits for the first refresh, and page() finds a
 * page by its pager tag. pick() and menu() fire a popup item and return the intent it started,
 * while refresh() presses the refresh button and returns whatever was launched during the reload.
 * Preferences set through StockDataStore choose the stock list and rating flags before launching.
 * fullRequests() counts log lines to tell how quotes were fetched.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.goo.YStockMainActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import util.StockDataStore;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainLargeActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /** Starts the launcher and waits for its first refresh to end. */
    static MainLargeActivity launch() {
        MainLargeActivity activity = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        View progress = activity.findViewById(R.id.pb_main);
        TestSupport.waitForFirstRefresh(progress);
        return activity;
    }

    /**
     * Pages are looked up by the "view_pager_key_" tag plus position; a page the pager has not
     * created yet yields null.
     */
    static View page(MainLargeActivity activity, int index) {
        return ((ViewPager) activity.findViewById(R.id.pager)).findViewWithTag("view_pager_key_" + index);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startFillsHeaderAndFirstPageFromServer() {
        MainLargeActivity activity = launch();

        View screen = activity.getWindow().getDecorView();
        assertEquals("43717.48", text(screen, R.id.tv_dji_price));
        // Falling values are prefixed with a hollow down triangle and drawn red. Rising ones below
        // get an up triangle in green rgb(0, 128, 0).
        assertEquals("\u25BD110.58", text(screen, R.id.tv_change_value));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.tv_change_value)).getCurrentTextColor());

        View first = page(activity, 0);
        assertEquals("AAPL", text(first, R.id.tv_page_symbol));
        assertEquals("251.04", text(first, R.id.tv_price_value));
        assertEquals("\u25B32.91", text(first, R.id.tv_change_value));
        assertEquals(Color.rgb(0, 128, 0), ((TextView) first.findViewById(R.id.tv_change_value)).getCurrentTextColor());
        assertEquals("+1.17%", text(first, R.id.tv_change_rate));
        assertEquals("247.65", text(first, R.id.tv_low_value));
        assertEquals("251.38", text(first, R.id.tv_high_value));
        assertEquals("MSFT", text(first, R.id.tv_next_symbol));
        // The label is position over total. The default list holds four stocks, so the first page
        // reads 1/4; after one is appended, the swipe test sees 2/5.
        assertEquals("1/4", text(first, R.id.tvStockId));
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Screens are identified by class name and external pages by their data string, so one
     * comparison covers both.
     */
    static String cls(Intent i) {
        return i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
    }

    /**
     * Returns the first view found on the window with the label's text, so buttons can be pressed
     * without knowing their ids.
     */
    static View byText(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The queue is cleared first, so only this pick's launch is returned. The item must be
     * visible, and a null return means it started nothing.
     */
    static Intent pick(Activity a, View button, int item) {
        shadowOf(a).clearNextStartedActivities();
        button.performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(p.getMenu().findItem(item).isVisible());
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        return next(a);
    }

    static Intent menu(MainLargeActivity a, int item) {
        return pick(a, byText(a, R.string.main_menu), item);
    }

    /**
     * Clears the queue, presses refresh and waits for the progress bar to hide. It returns
     * anything started during the reload, such as the rate screen, or null.
     */
    static Intent refresh(MainLargeActivity a) {
        shadowOf(a).clearNextStartedActivities();
        View progress = a.findViewById(R.id.pb_main);
        a.findViewById(R.id.btn_main_refresh).performClick();
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return next(a);
    }

    static StockDataStore store() {
        return new StockDataStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Counts log entries under the connection tag that carry the full-request message. Entries
     * accumulate within a test, so the count is cumulative across launches.
     */
    static long fullRequests() {
        return ShadowLog.getLogsForTag("YaConnection").stream().filter(l -> l.msg.equals("janedoe 1")).count();
    }

    @Test
    public void refreshRunsAgainIgnoresTapsAndRefusesBackWhileLoading() {
        MainLargeActivity a = launch();
        shadowOf(a).clearNextStartedActivities();
        View button = a.findViewById(R.id.btn_main_refresh), progress = a.findViewById(R.id.pb_main);
        button.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(button.isEnabled());
        // The second click lands while the button is disabled and is ignored. Back during the
        // refresh shows the updating toast and keeps the activity open.
        button.performClick();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(a.getString(R.string.msg_updating), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(button.isEnabled());
        // After the refresh the rate screen is launched exactly once, and only then does Back
        // finish the launcher.
        assertEquals(RateActivity.class.getName(), cls(next(a)));
        assertNull(next(a));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void swipeDrawsTheNextPage() {
        // Appends a fifth stock to list "1", so the second page has a next neighbour and reads
        // 2/5.
        store().setStockList("1", store().getStockList("1") + "NYQ;KO;The Coca-Cola Company;-;-@@");
        MainLargeActivity a = launch();
        ViewPager pager = a.findViewById(R.id.pager);
        long t = SystemClock.uptimeMillis();
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // Nine touch events, 20 ms apart, sweep x from 0.9 to 0.1 of the pager width. i=0 is DOWN
        // at 0.9w, i=1..7 are MOVE, and i=8 is UP at 0.1w after 160 ms: a leftward swipe onto page
        // 1.
        for (int i = 0; i <= 8; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, w * (0.9f - 0.1f * i), y, 0));
        }
        TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
        View second = page(a, 1);
        assertEquals("2/5", text(second, R.id.tvStockId));
        assertEquals("MSFT", text(second, R.id.tv_page_symbol));
        assertEquals("451.59", text(second, R.id.tv_price_value));
        assertEquals("\u25B34.32", text(second, R.id.tv_change_value));
        assertEquals("+0.97%", text(second, R.id.tv_change_rate));
        // Each page's neighbour symbols name the previous and next stocks in list order.
        assertEquals("AAPL", text(second, R.id.tv_prev_symbol));
        assertEquals("GOOG", text(second, R.id.tv_next_symbol));
    }

    @Test
    public void mainMenuOpensEachScreenAndPage() {
        MainLargeActivity a = launch();
        // The launcher's news item passes from=1. The news rows are maps whose "title" holds the
        // headline.
        Intent news = menu(a, R.id.m_news);
        assertEquals(1, news.getIntExtra("from", 0));
        ListView rows = Robolectric.buildActivity(StockNewsActivity.class, news).setup().get().findViewById(R.id.lvParts);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6);
        assertEquals("Nasdaq closes at a record as tech shares rally ahead of Fed meeting",
                ((Map<?, ?>) rows.getAdapter().getItem(0)).get("title"));
        int[] items = {R.id.website, R.id.indices, R.id.switch_mode, R.id.blog, R.id.cnbc, R.id.holidays};
        Class<?>[] screens = {StockWebSiteActivity.class, StockIndicesMainActivity.class, ExchangeRateActivity.class, BlogActivity.class};
        String[] pages = {"https://www.cnbc.com/pre-markets/", "https://www.insider-monitor.com/market-holidays.html"};
        for (int i = 0; i < items.length; i++) {
            // The first four items must start the classes in screens. Items 4 and 5 open external
            // pages: i=4 compares with pages[0], and i=5 with pages[1].
            assertEquals(i < 4 ? screens[i].getName() : pages[i - 4], cls(menu(a, items[i])));
        }
        // Options start no activity but show an alert dialog with the options title. The consent
        // item starts nothing and raises no toast.
        assertNull(menu(a, R.id.mOptions));
        assertEquals(a.getString(R.string.options_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(menu(a, R.id.consent));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test // List view remembered until its "next" item
    public void listViewIsRememberedUntilNextSwitchesBack() {
        MainLargeActivity a = launch();
        // Reset switches to the list screen and closes the launcher. The choice is stored, so a
        // new launcher finishes at once and forwards to the list. Picking "next" there returns to
        // the launcher and finishes the list, after which a launcher stays open.
        assertEquals(YStockMainActivity.class.getName(), cls(menu(a, R.id.reset)));
        assertTrue(a.isFinishing());
        MainLargeActivity again = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        YStockMainActivity list = Robolectric.buildActivity(YStockMainActivity.class, next(again)).setup().get();
        View progress = list.findViewById(R.id.progressBar);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(MainLargeActivity.class.getName(), cls(pick(list, list.findViewById(R.id.more_button), R.id.popup_next)));
        assertTrue(list.isFinishing());
        assertFalse(launch().isFinishing());
    }

    @Test
    public void remindFirstThenRateLaterPostpones() {
        MainLargeActivity a = launch();
        // The first launch starts the reminder screen, and the refresh after it starts the rate
        // screen instead.
        Intent remind = next(a);
        assertEquals(RemindingActivity.class.getName(), cls(remind));
        TestSupport.assertShownButtonsWork(Robolectric.buildActivity(RemindingActivity.class, remind)
                .setup().get().getWindow().getDecorView());
        Intent i = refresh(a);
        assertEquals(RateActivity.class.getName(), cls(i));
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, i).setup().get();
        byText(rate, R.string.rate_later).performClick();
        assertTrue(rate.isFinishing());
        // After "Later", the next refresh starts nothing because the prompt is postponed.
        assertNull(refresh(a));
    }

    @Test // "never" and "rate" end the rate screen
    public void neverAndRateEndTheRateScreen() {
        MainLargeActivity a = launch();
        Intent market = null;
        for (int button : new int[] {R.string.rate_never, R.string.rate_now}) {
            // Resetting the don't-show flag before each round makes the refresh offer the rate
            // screen again. After either button, a second refresh starts nothing.
            store().setDontShowAgain(false);
            Intent i = refresh(a);
            assertEquals(RateActivity.class.getName(), cls(i));
            RateActivity rate = Robolectric.buildActivity(RateActivity.class, i).setup().get();
            byText(rate, button).performClick();
            assertTrue(rate.isFinishing());
            market = next(rate);
            assertNull(refresh(a));
        }
        // market holds the intent from the last round, the one started by "Rate now".
        assertEquals("market://details?id=com.lorrilix.yourstock", cls(market));
    }

    @Test // More than 19 stocks go in two batches, the second up to the 50th stock
    public void fiftyStocksComeInTwoBatches() throws Exception {
        // The indices screen's private default list is read by reflection and put first. Its 25
        // indices plus the 24 + 1 appended stocks give 50 entries: pages 0 to 24 are indices, and
        // page 49 is the last stock.
        Field list = StockIndicesMainActivity.class.getDeclaredField("DEFAULT_INDEX_LIST");
        list.setAccessible(true);
        store().setStockList("1", list.get(null) + "NMS;MSFT;Microsoft Corporation;-;-@@".repeat(24)
                + "NMS;AAPL;Apple Inc.;-;-@@");
        MainLargeActivity a = launch();
        ViewPager pager = a.findViewById(R.id.pager);
        // Page 18 is the last of the first batch of 19, and page 19 is the first of the second, so
        // both sides of the split are checked. No full request may be made.
        int[] pages = {0, 18, 19, 24, 49};
        String[] prices = {"43717.48", "493.26", "25290.28", "12881.52", "251.04"};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(pages[i]);
            assertEquals(prices[i], text(page(a, pages[i]), R.id.tv_price_value));
        }
        assertEquals("50/50", text(page(a, 49), R.id.tvStockId));
        assertEquals(0, fullRequests());
    }

    @Test // A refused batch falls back to one full request, six retries at most
    public void refusedBatchFallsBackToFullRequestWithSixRetries() {
        // A symbol carrying "&range=x" gets the batch refused, and one full request recovers the
        // price.
        store().setStockList("1", "NMS;AAPL;Apple Inc.;-;-@@NMS;X&range=x;Refused;-;-@@");
        assertEquals("251.04", text(page(launch(), 0), R.id.tv_price_value));
        assertEquals(1, fullRequests());
        // With "&crumb=x" the full request fails too. Seven more attempts (the first plus six
        // retries) bring the log count to 8, and the price stays "-".
        store().setStockList("1", "NMS;AAPL;Apple Inc.;-;-@@NMS;X&range=x&crumb=x;Refused;-;-@@");
        assertEquals("-", text(page(launch(), 0), R.id.tv_price_value));
        assertEquals(1 + 7, fullRequests());
    }
}
