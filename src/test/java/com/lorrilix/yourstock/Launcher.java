/*
 * Reads the index header from the launcher's window and prints it. It then selects each pager page
 * in turn, waits until the view with that page's tag exists, and prints the page's symbol, name,
 * price and change on a numbered line.
 */
package com.lorrilix.yourstock;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The host's part of the README's start command (not part of the test run): starts the stub
 * server, launches MainLargeActivity under Robolectric, lets the first refresh finish and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        StubServer.start();
        MainLargeActivity activity = Robolectric.buildActivity(MainLargeActivity.class).setup().get();
        View progress = activity.findViewById(R.id.pb_main);
        TestSupport.waitForFirstRefresh(progress);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Dow Jones " + text(screen, R.id.tv_dji_price) + " "
                + text(screen, R.id.tv_change_value) + " " + text(screen, R.id.tv_dji_percent));
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            int index = i;
            // Pages are created only after selection, so the loop polls for the tagged view. index
            // is a final copy of i for use in the lambda.
            TestSupport.waitFor(() -> pager.findViewWithTag("view_pager_key_" + index) != null);
            View page = pager.findViewWithTag("view_pager_key_" + i);
            System.out.println((i + 1) + ". " + text(page, R.id.tv_page_symbol) + "  "
                    + text(page, R.id.tv_page_name) + "  " + text(page, R.id.tv_price_value) + "  "
                    + text(page, R.id.tv_change_value) + " " + text(page, R.id.tv_change_rate));
        }
    }

    /**
     * Returns CharSequence because the caller only concatenates it into the printed line.
     */
    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
