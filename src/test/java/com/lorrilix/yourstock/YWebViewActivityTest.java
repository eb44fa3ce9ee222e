/*
 * Robolectric test of YWebViewActivity as StockWebSiteActivity opens it. Clicking the NYSE button
 * there yields the launch intent, and the activity built from that intent must load the NYSE home
 * page and show its title. ShadowWebView loads nothing, so the test fills the history by hand and
 * sends a 100% progress callback before each check of the back and forward buttons. It then clicks
 * those buttons and finally the exit control, and waits until the activity finishes with
 * RESULT_OK.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YWebViewActivityTest {

    // The page loads, back/forward follow the history, exit shows the closing message and finishes
    @Test
    public void browserFollowsHistoryAndExits() {
        StockWebSiteActivity sites = Robolectric.buildActivity(StockWebSiteActivity.class).setup().get();
        sites.findViewById(R.id.btnNYSE).performClick();
        YWebViewActivity a = Robolectric.buildActivity(YWebViewActivity.class,
                shadowOf(sites).getNextStartedActivity()).setup().get();
        WebView web = a.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(web);
        String home = "https://www.nyse.com/", link = "https://www.nyse.com/listings";
        assertEquals(home, engine.getLastLoadedUrl());
        assertEquals("[News: New York Stock Exchange]", ((TextView) a.findViewById(R.id.yWebView_activity_title)).getText().toString());
        View back = a.findViewById(R.id.btnBack), next = a.findViewById(R.id.btnForward);

        engine.pushEntryToHistory(home);
        engine.pushEntryToHistory(link);
        // The shadow never reports progress on its own, and the button states are checked only
        // after a 100% callback, so each history change below is followed by one.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(back.isEnabled());
        assertFalse(next.isEnabled());
        back.performClick();
        assertEquals(home, web.getUrl());
        engine.getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(back.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(link, web.getUrl());

        ((ViewGroup) a.findViewById(R.id.yWebView_before_button_layout)).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvClose).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(a.isFinishing());
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
