package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        TestSupport.waitFor(() -> progress.getVisibility() == View.VISIBLE);
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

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
        assertEquals("1/4", text(first, R.id.tvStockId));
    }
}
