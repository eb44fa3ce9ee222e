/*
 * Shows one web page full screen in a WebView, with an optional back/forward button bar, and
 * closes through a short exit sequence. onCreate reads the address and options from the intent
 * extras and sets up the title and buttons. loadPage then configures the WebView, whose progress
 * callback drives the progress bar and the button states. The closing flag is shared: once
 * startExit sets it, back presses are ignored and the progress bar stays hidden. On exit the page
 * is hidden and a closing message is shown; a second later destroyWebView tears the WebView down
 * and the activity finishes with RESULT_OK.
 */
package com.lorrilix.yourstock.goo.webview;

import util.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrilix.yourstock.R;

import ads.AdManager;

public class YWebViewActivity extends Activity {

    private final String TAG = "WebViewActivity";
    private AdManager adManager;
    private boolean enableAdmob = AppConfig.ADMOB_DEFAULT;
    private boolean javaScriptEnabled = false;
    /**
     * Set once by startExit and never cleared; onBackPressed and the progress callback both check
     * it.
     */
    private boolean closing = false;
    /**
     * When false, the button bar is hidden and the back key exits instead of walking page history.
     */
    private boolean buttonLayoutVisible;
    private ProgressBar progressBar;
    private WebView webView;
    private Button forwardButton;
    private Button backButton;

    /**
     * Runs the exit sequence: the page, the progress bar and both button layouts are hidden,
     * leaving only the spinner and close message visible while the one-second delay runs.
     */
    private void startExit() {
        try {
            closing = true;
            ProgressBar progressCircle = findViewById(R.id.progress_bar);
            progressCircle.setVisibility(View.VISIBLE);

            TextView closeMessage = findViewById(R.id.tvClose);
            closeMessage.setVisibility(View.VISIBLE);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (webView != null) {
                webView.setVisibility(View.GONE);
            }

            LinearLayout buttonLayout = findViewById(R.id.yWebView_before_button_layout);
            buttonLayout.setVisibility(View.GONE);

            buttonLayout = findViewById(R.id.layout_button);
            buttonLayout.setVisibility(View.GONE);

            // Called from the UI thread, runOnUiThread runs delayedFinish at once; the one-second
            // wait comes from the Handler inside it.
            runOnUiThread(this::delayedFinish);
        } catch (Exception ignored) {}
    }

    /**
     * Releases the WebView's data and resources; it is reached only from finishActivity, after the
     * exit delay.
     */
    private void destroyWebView() {
        // Make sure you remove the WebView from its parent view before doing anything.
        try {
            if (webView != null) {
                ConstraintLayout mainLayout = findViewById(R.id.yMainLayout);
                mainLayout.removeView(webView);

                webView.clearFormData();
                webView.clearHistory();
                webView.clearSslPreferences();
                webView.clearCache(true);
                webView.removeAllViews();
                // Page activity is paused and stopped before destroy releases the view.
                webView.onPause();
                webView.stopLoading();
                webView.destroyDrawingCache();
                webView.destroy();
                // Clearing the field lets the null checks in onBackPressed, onLast, onNext and
                // startExit see that no WebView is left.
                webView = null;
            }
        } catch (Exception ignored){}
    }

    private void finishActivity() {
        destroyWebView();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * new Handler() binds to the calling thread's looper, here the UI thread, so finishActivity
     * runs there 1000 ms later.
     */
    private void delayedFinish() {
        new Handler().postDelayed(this::finishActivity, 1000);
    }

    private void loadPage(String address){

        // Assigns the field from the layout; every later null check on webView depends on this
        // line having run.
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // Pinch zoom stays available through the built-in controls while the on-screen zoom
        // buttons are hidden; overview mode with a wide viewport fits the page to the screen
        // width.
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(javaScriptEnabled);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient()  {
            @Override
            public void onProgressChanged(WebView view, int newProgress)  {
                progressBar.setProgress(newProgress);
                // The bar shows only while loading is under 100 and no exit is under way, e.g.
                // progress 40 with closing false shows it, while 100, or any value after
                // startExit, hides it.
                if(newProgress < 100 && !closing) {
                    progressBar.setVisibility(View.VISIBLE);
                }else
                    progressBar.setVisibility(View.GONE);

                // Button states are refreshed on each progress change; this is the only place they
                // are re-enabled after onCreate disables them.
                if(view.canGoForward()) {
                    forwardButton.setEnabled(true);
                    forwardButton.setTextColor(0xFF1E90FF);
                }else {
                    forwardButton.setEnabled(false);
                    forwardButton.setTextColor(Color.GRAY);
                }

                if (view.canGoBack()) {
                    backButton.setEnabled(true);
                    backButton.setTextColor(0xFF1E90FF);
                } else {
                    backButton.setEnabled(false);
                    backButton.setTextColor(Color.GRAY);
                }
            }
        });
        webView.loadUrl(address);
    }

    @Override
    public void onBackPressed() {
        if (closing)  // waiting for closing
            return;

        // With the button bar hidden, back always exits; with it shown, back walks page history
        // first and exits only when none is left.
        if (!buttonLayoutVisible)
            startExit();
        else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }else
            startExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ywebview);

        Intent data = getIntent();
        Bundle extras = data.getExtras();
        // Expects extras to be present, since getExtras returns null for an intent without any.
        String url = extras.getString("url");
        String company = extras.getString("company");
        enableAdmob = extras.getBoolean("enableAdmob");
        javaScriptEnabled = extras.getBoolean("isJavaScript");
        // Whatever the extra held, enableAdmob is false from here, so no ad manager is created and
        // the lifecycle ad calls are skipped.
        enableAdmob = false;
        buttonLayoutVisible = extras.getBoolean("buttonLayoutVisibility");
        LinearLayout buttonLayout = findViewById(R.id.layout_button);
        if (!buttonLayoutVisible)
            buttonLayout.setVisibility(View.GONE);

        TextView titleView = findViewById(R.id.yWebView_activity_title);
        // For company "X" the title is the news string, then ": X", then the bracket string; a
        // missing company extra prints as "null".
        titleView.setText(getString(R.string.news) + ": " + company + getString(R.string.bracket2));

        forwardButton = findViewById(R.id.btnForward);
        backButton = findViewById(R.id.btnBack);
        forwardButton.setEnabled(false);
        backButton.setEnabled(false);
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        loadPage(url);

        if (enableAdmob) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        // adManager is created only when enableAdmob is true, so this same flag guards each ad
        // call.
        if (enableAdmob)
            adManager.destroy();

        super.onDestroy();
    }

    public void onExit(View view) {
        startExit();
    }

    public void onLast(View view) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void onNext(View view) {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public void onPause() {
        if (enableAdmob)
            adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (enableAdmob)
            adManager.resume();
    }
}
