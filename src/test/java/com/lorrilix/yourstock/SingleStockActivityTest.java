/*
 * Checks the single-stock detail screen: quote fields, the five-cell price band, the finance menu
 * that opens one web page per item, and Back while loading. Each activity is built from an intent,
 * then TestSupport.waitFor idles the main looper until the spinner is no longer visible, which
 * loaded treats as the end of loading. open, loaded, visibility and assertTexts are small private
 * helpers over findViewById.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SingleStockActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * setup() runs the whole start-up lifecycle, so loading has already begun when this returns.
     */
    private static SingleStockActivity open(Intent intent) {
        return Robolectric.buildActivity(SingleStockActivity.class, intent).setup().get();
    }

    private static boolean loaded(SingleStockActivity a) {
        // Loading counts as finished once the spinner is either GONE or INVISIBLE.
        return a.findViewById(R.id.spinner).getVisibility() != View.VISIBLE;
    }

    private static int visibility(SingleStockActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void assertTexts(SingleStockActivity a, int[] ids, String... texts) {
        // Pairs ids and texts by index; texts must hold at least ids.length entries or
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < ids.length; i++)
            assertEquals(texts[i], ((TextView) a.findViewById(ids[i])).getText().toString());
    }

    // Detail from the launcher: quote fields, price band, finance pages, Back while loading
    @Test
    public void detailShowsQuoteBandAndFinancePages() {
        MainLargeActivity main = MainLargeActivityTest.launch();
        main.findViewById(R.id.btn_main_detail).performClick();
        ActivityController<SingleStockActivity> created = Robolectric.buildActivity(SingleStockActivity.class,
                shadowOf(main).getNextStartedActivity()).create();
        // Back during loading is expected to show a toast and leave the activity running, as the
        // isFinishing check shows.
        created.get().onBackPressed();
        assertEquals("Loading, please wait", ShadowToast.getTextOfLatestToast());
        // The remaining lifecycle steps run by hand on the same controller, the part setup() would
        // otherwise do in one call.
        SingleStockActivity a = created.start().postCreate(null).resume().visible().get();
        assertFalse(a.isFinishing());
        TestSupport.waitFor(() -> loaded(a) && visibility(a, R.id.ll_price_range_wrapper) == View.VISIBLE);

        // Expected texts are matched to ids by position; both range fields join low and high with
        // a tilde.
        assertTexts(a, new int[] {R.id.tvStockName, R.id.tv_prev_close, R.id.tv_change_percent, R.id.tv_change,
                R.id.tv_change_sign, R.id.tv_pe_ratio, R.id.tv_eps, R.id.tv_range_ratio, R.id.tv_year_range_ratio,
                R.id.tv_volume, R.id.tv_market_cap, R.id.tv_open}, "Apple Inc.", "248.13", "251.04", "+2.91",
                "1.17%", "41.29", "6.08", "247.65~251.38", "164.08~251.38", "51,694,753", "3.79T", "247.99");
        // Both change views are expected in the same text color for this positive change.
        assertEquals(0xFF008000, ((TextView) a.findViewById(R.id.tv_change)).getCurrentTextColor());
        assertEquals(0xFF008000, ((TextView) a.findViewById(R.id.tv_change_sign)).getCurrentTextColor());
        // The five band values climb in near-even steps: 156.39 to 169.49 is 13.10, and the last
        // step, 195.69 to 208.78, is 13.09.
        assertTexts(a, new int[] {R.id.tv_range_value_1, R.id.tv_range_value_2, R.id.tv_range_value_3,
                R.id.tv_range_value_4, R.id.tv_range_value_5}, "156.39", "169.49", "182.59", "195.69", "208.78");
        int[] cells = {R.id.tv_range_1, R.id.tv_range_2, R.id.tv_range_3, R.id.tv_range_4, R.id.tv_range_5};
        // Only the fifth cell is expected to use shape6 and the other four shape5, checked through
        // the drawable resource each background came from.
        for (int i = 0; i < cells.length; i++)
            assertEquals(i == 4 ? R.drawable.shape6 : R.drawable.shape5,
                    shadowOf(a.findViewById(cells[i]).getBackground()).getCreatedFromResId());

        // The finance button is found by position as the third child of the spinner's parent, so a
        // change in that layout's order breaks this lookup.
        View finance = ((ViewGroup) a.findViewById(R.id.spinner).getParent()).getChildAt(2);
        int[] items = {R.id.profile, R.id.analytics, R.id.option, R.id.holders, R.id.financial_highlights};
        String[] pages = {"profile", "analysis", "options", "holders", "financials"};
        for (int i = 0; i < items.length; i++) {
            // Each round reopens the popup and reads one started intent, so every menu item must
            // start exactly one activity.
            finance.performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(YWebViewActivity.class.getName(), page.getComponent().getClassName());
            // The page segment sits between the symbol path and the symbol query; for example, the
            // first item gives the symbol path plus profile?p= and the symbol.
            assertEquals("https://finance.yahoo.com/quote/AAPL/" + pages[i] + "?p=AAPL", page.getStringExtra("url"));
        }
        // Once loading is done, Back is expected to finish the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // An unknown symbol's history fails (102) and loading ends after the retries; no usable price gives "no price history"
    @Test
    public void bandFailurePaths() {
        // An unknown symbol with a price of 10 is expected to end loading with the band hidden and
        // a dash as previous close.
        SingleStockActivity unknown = open(new Intent().putExtra("stockNumber", "ZZZZ").putExtra("tvStrikePrice", 10f));
        TestSupport.waitFor(() -> loaded(unknown));
        assertEquals(View.GONE, visibility(unknown, R.id.ll_price_range_wrapper));
        assertTexts(unknown, new int[] {R.id.tv_prev_close}, "-");
        unknown.onBackPressed();
        assertTrue(unknown.isFinishing());

        SingleStockActivity noPrice = open(new Intent().putExtra("stockNumber", "AAPL").putExtra("tvStrikePrice", -100000f));
        // The wait also requires the no-range label to be shown, not just the spinner hidden,
        // before the label and band are checked.
        TestSupport.waitFor(() -> loaded(noPrice) && visibility(noPrice, R.id.noRangeLabel) == View.VISIBLE);
        assertTexts(noPrice, new int[] {R.id.noRangeLabel}, "No price history for this stock");
        assertEquals(View.GONE, visibility(noPrice, R.id.ll_price_range_wrapper));
    }
}
