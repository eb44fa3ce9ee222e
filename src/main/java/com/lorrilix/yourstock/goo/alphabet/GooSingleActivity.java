/*
 * Shows a summary of quote figures for one symbol named in the launching intent's extras, fetched
 * by QuoteFetcher and delivered back through the nested ActivityHandler on the main looper. A
 * what-1 message carries semicolon-separated values and titles that fill up to nine label/value
 * rows; if the values string is empty, the screen opens the symbol's quote page and closes. A
 * what-5 message starts another fetch until the retry counter reaches its limit, then falls back
 * to the same page. The progress flag, refresh-button state and fetch counter are shared by the
 * fetch path, the handler and the back key.
 */
package com.lorrilix.yourstock.goo.alphabet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.combinechart.YCombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import util.AppConfig;
import util.ActivityHelper;
import ads.AdManager;
import quote.QuoteFetcher;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class GooSingleActivity extends AppCompatActivity
        implements View.OnClickListener
{
    /**
     * Symbol identity copied from the launching intent's extras in onCreate; the number and type
     * together form the quote URLs, for example "AAPL" and "NASDAQ" give ".../quote/AAPL:NASDAQ".
     */
    private String stockNumber;
    private String stockName;
    private String stockType;
    private String stockId;
    /**
     * Passed to every QuoteFetcher so its results come back on the main thread.
     */
    private ActivityHandler handler;
    private Button moreButton;
    private Button newsButton;
    private Button refreshButton;

    /**
     * Read once when the activity object is built; every ad lifecycle call is guarded by this same
     * flag, so adManager is only touched when it was created.
     */
    private boolean adsEnabled = AppConfig.adsEnabled;
    /**
     * Recomputed in onCreate from the stock type; when false, fetchQuote does nothing and the rows
     * stay blank.
     */
    private boolean fetchEnabled = true; //should fetch data from Quote server
    /**
     * True from showProgress until hideProgress; while true the back key is swallowed and a toast
     * is shown instead.
     */
    private boolean progressShowing = false; //flag for showing progress
    /**
     * Lets a late retry message see that the screen is going away and stop fetching.
     */
    private boolean destroyed = false; //set while the activity is being destroyed
    /**
     * Counts retry messages; reset to 0 before each user- or onCreate-started fetch so every fetch
     * gets the full retry budget.
     */
    private int fetchCount = 0;//data fetch counter to prevent infinitely fetching data

    private AdManager adManager;

    // quotes text fields in resource xml file
    private int[] valueFieldIds = {R.id.tv_summary1, R.id.tv_summary2, R.id.tv_summary3, R.id.tv_summary4, R.id.tv_summary5, R.id.tv_summary6, R.id.tv_summary7, R.id.tv_summary8, R.id.tv_summary9};
    /**
     * Paired with valueFieldIds by index: row i shows titleFieldIds[i] and valueFieldIds[i], and
     * both arrays hold nine ids.
     */
    private int[] titleFieldIds = {R.id.tv_title1, R.id.tv_title2, R.id.tv_title3, R.id.tv_title4, R.id.tv_title5, R.id.tv_title6, R.id.tv_title7, R.id.tv_title8, R.id.tv_title9};
    /**
     * Paired with chineseLabels by index; translateLabel matches these strings exactly, so a title
     * arriving with different spelling or case is shown untranslated.
     */
    private String[] englishLabels = {"Previous close",
            "Day range",
            "Year range",
            "Market cap",
            "Avg Volume",
            "Volume",
            "P/E ratio",
            "Dividend yield",
            "Primary exchange",
            "CDP Climate Change Score"};
    private String[] chineseLabels = {"前次收盤價",
            "當日股價範圍",
            "一年股價範圍",
            "總市值",
            "平均交易量",
            "成交量",
            "本益比",
            "殖利率",
            "證券交易所",
            "CDP氣候變遷分數"};


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goo_single);

        ActivityHelper.setupLayout(this,R.id.layout_goo_single);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras with these four keys; getExtras returns null when
        // no extras were put, and the next call would then throw.
        stockNumber = bundle.getString("stockNumber");
        stockName = bundle.getString("stockName");
        stockType = bundle.getString("stockType");
        stockId = bundle.getString("stockId");

        // enable fetch quote from Quote server flag
        fetchEnabled = true;
        // A type that matches any excluded entry turns fetching off; a null stockType matches
        // nothing, because equals is called on the list entry.
        for (String excludedType : AppConfig.excludedStockTypes) {
            if(excludedType.equals(stockType)) {
                fetchEnabled = false;
                break;
            }
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(stockName);


        // bind listener to buttons
        bindButtons();

        //clear all fields (set text to "" for TextView fields)
        clearFields();

        // initialize activity handler for receiving message from thread
        handler = new ActivityHandler(this);

        //fetch current quotes from Google
        fetchCount = 0;
        // Only starts the request; onCreate returns before any data arrives, and the rows are
        // filled later by the handler.
        fetchQuote();

        if (adsEnabled) {
            //enable ad manager
            adManager = new AdManager(this);
            adManager.start();
        }
    }

    @Override
    public void onResume(){

        // Reset here because onDestroy sets it; this keeps the retry path working whenever the
        // activity is in the foreground.
        destroyed = false;
        super.onResume();

        if (adsEnabled) adManager.resume();
    }

    @Override
    public void onPause(){

        if (adsEnabled) adManager.pause();

        super.onPause();
    }

    @Override
    public void onDestroy(){

        // Set before the ad manager and the superclass are torn down, so a retry message handled
        // after this point hides the progress bar instead of starting another fetch.
        destroyed = true;

        if (adsEnabled) adManager.destroy();
        super.onDestroy();

        // hide progress bar
        hideProgress();
    }

    // bind this activity to view buttons
    private void bindButtons(){

        moreButton = (Button)findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);

        newsButton = (Button)findViewById(R.id.btn_news);
        newsButton.setOnClickListener(this);

        refreshButton = (Button)findViewById(R.id.btn_Refresh);
        refreshButton.setOnClickListener(this);
    }

    // clear field text so fields will be blank when nothing is going to be shown
    private void clearFields(){
        // Any exception ends the loop and is ignored, so rows after a failing id keep their
        // previous text.
        try {
            for (int i = 0; i < valueFieldIds.length; i++) {
                TextView tvDesc = (TextView) findViewById(valueFieldIds[i]);
                tvDesc.setText("");

                TextView tvTitle = (TextView) findViewById(titleFieldIds[i]);
                tvTitle.setText("");
            }
        }catch(Exception ex1){}
    }

    // disable and enable quote refresh button
    private void disableRefreshButton(){

        refreshButton.setEnabled(false);
        // The disabled state is shown by swapping the background drawable; enableRefreshButton
        // restores the refresh drawable.
        refreshButton.setBackgroundResource(R.drawable.book_darkmode);
    }

    private void enableRefreshButton(){

        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.refresh_darkmode);
    }

    // translate quote names to traditional Chinese for Chinese language
    private String translateLabel(String label){

        // Linear search by exact text, for example "Volume" returns "成交量"; a label with no match
        // is returned unchanged.
        for(int i=0;i<englishLabels.length;i++){
            if(englishLabels[i].equals(label))
                return chineseLabels[i];
        }
        return label;
    }

    // open quote web page, then close this activity
    private void openGoogleFinance(){

        // Same URL that fetchQuote requests, so the user lands on the page the data would have
        // come from.
        String url = "https://www.google.com/finance/quote/" + stockNumber + ":" + stockType;

        hideProgress();

        // The configuration flag picks between the in-app web view and an outside browser.
        if(AppConfig.embeddedWebView) {
            Intent intent1 = new Intent();
            Bundle bundle1 = new Bundle();
            bundle1.putString("url", url);
            bundle1.putString("company", "Google");
            bundle1.putBoolean("enableAdmob", false);
            bundle1.putBoolean("isJavaScript", true);
            bundle1.putBoolean("buttonLayoutVisibility", true);
            intent1.putExtras(bundle1);

            intent1.setClass(this, YWebViewActivity.class);
            startActivity(intent1);
        }else {
            try {
                Intent httpIntent = new Intent();

                // This intent only serves as a selector: its empty http URI limits resolution to
                // apps that open browsable http links, while actionIntent supplies the real URL.
                httpIntent.setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent actionIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                actionIntent.setSelector(httpIntent);
                // If no app can handle the intent, the exception is caught and ignored, and the
                // screen still finishes below.
                startActivity(actionIntent);
            } catch (Exception ex) {
            }
        }

        // Runs in both branches, so this screen closes whenever the fallback page is opened.
        finish();
    }

    // put quotes data into UI fields for display
    private void fillQuoteTable(String values, String titles){

        try {

            // String.split drops trailing empty strings, so "1;2;;" yields two items, not four.
            String[] valueItems = values.split(";");
            String[] titleItems = titles.split(";");
            // The row count comes from the titles; if there are fewer values than titles, the
            // out-of-range index throws, the catch ends the loop, and earlier rows keep their new
            // text.
            int dataLen = titleItems.length;

            //in case data fetched from Quote source is longer than UI fields.
            if (dataLen > titleFieldIds.length)
                dataLen = titleFieldIds.length;

            boolean chineseLocale = false;
            // Matches any Chinese locale string, such as zh_TW or zh_CN, because only the prefix
            // is compared.
            if (Locale.getDefault().toString().startsWith("zh"))
                chineseLocale = true;

            for (int i = 0; i < dataLen && i < titleFieldIds.length; i++) {
                TextView tvDesc = (TextView) findViewById(valueFieldIds[i]);
                tvDesc.setText(valueItems[i]);

                TextView tvTitle = (TextView) findViewById(titleFieldIds[i]);
                if (chineseLocale)
                    tvTitle.setText(translateLabel(titleItems[i]));
                else
                    tvTitle.setText(titleItems[i]);
            }
        }catch(Exception ex1){}
    }

    // fetch current quotes from Google
    private void fetchQuote(){

        //if fetchEnabled flag is not true, return and not fetch data from Quote source
        //(for some type of symbol, not suitable for get quote data from website)
        if(fetchEnabled == false) return;

        // Also disables the refresh button, so the user cannot start a second fetch while one is
        // pending.
        showProgress(getString(R.string.loading_msg));

        String url = "https://www.google.com/finance/quote/" + stockNumber + ":" + stockType;
        String[] urls = new String[1];
        urls[0] = url;

        // The handler acts on replies with what 1 (data in "rtnValue" and "rtnTitle") or 5 (try
        // again); any other code is ignored.
        new QuoteFetcher(this, handler).execute(urls);
    }

    // show and display more options menu
    private void showMoreMenu(View v) {
        // Anchored to the tapped More button, and shown without blocking.
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_quote_more, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // more menu item clicked
                int id = item.getItemId();
                String url = "";
                switch (id){
                    case R.id.menu_option_cnn:
                        // Dots are removed for this site, for example "BRK.B" becomes "BRKB"; the
                        // Yahoo link below turns them into dashes instead ("BRK-B").
                        url = "https://money.cnn.com/quote/quote.html?symb=" + stockNumber.replace(".", "");
                        openUrl(url, "CNN Business", true, false);
                        break;
                    case R.id.menu_option_google:
                        url = "https://www.google.com/finance/quote/" + stockNumber + ":" + stockType;
                        // Only the Google page is opened with the web view's button layout
                        // visible.
                        openUrl(url, "Google", true, true);
                        break;
                    case R.id.menu_option_yahoo:
                        url = "https://finance.yahoo.com/chart/" + stockNumber.replace(".", "-");
                        openUrl(url, "Yahoo", true, false);
                        break;
                    case R.id.menu_option_few:
                        openChart();
                        break;
                }
                // Reports every click as handled, including ids that none of the cases match.
                return true;
            }
        });
        popupMenu.show();
    }

    // open the chart screen for this symbol
    private void openChart(){

        Intent intent1 = new Intent();
        Bundle bundle1 = new Bundle();
        bundle1.putString("stockNumber", stockNumber);
        bundle1.putString("stockName", stockName);
        bundle1.putString("stockType", stockType);
        // The page is passed as the string "0", not as an int extra.
        bundle1.putString("page", "0");
        intent1.putExtras(bundle1);

        intent1.setClass(this, YCombineChartActivity.class);
        startActivity(intent1);
    }

    /**
     * Shown when the user presses back during a fetch, in place of leaving the screen.
     */
    private void showToast(){
        Toast.makeText(this, R.string.loading_msg, Toast.LENGTH_LONG).show();
    }

    private void showProgress(String msg){

        disableRefreshButton();

        // Raised before the bar appears, so onBackPressed blocks leaving from this moment on.
        progressShowing = true;
        ProgressBar proBar = (ProgressBar) findViewById(R.id.progressBar);
        proBar.setVisibility(View.VISIBLE);
        proBar.setIndeterminate(true);
    }

    private void hideProgress(){

        ProgressBar proBar = (ProgressBar) findViewById(R.id.progressBar);
        proBar.setVisibility(View.GONE);

        progressShowing = false;

        enableRefreshButton();
    }

    /**
     * Same launch logic as openGoogleFinance, but it neither hides progress nor finishes, so this
     * screen stays open under the opened page.
     */
    private void openUrl(String url, String company, boolean isJavaScript, boolean buttonLayoutVisibility){

        if(AppConfig.embeddedWebView) {
            Intent intent1 = new Intent();
            Bundle bundle1 = new Bundle();
            bundle1.putString("url", url);
            bundle1.putString("company", company);
            bundle1.putBoolean("enableAdmob", false);
            bundle1.putBoolean("isJavaScript", isJavaScript);
            bundle1.putBoolean("buttonLayoutVisibility", buttonLayoutVisibility);
            intent1.putExtras(bundle1);

            intent1.setClass(this, YWebViewActivity.class);
            startActivity(intent1);
        }else {
            try {
                Intent httpIntent = new Intent();

                httpIntent.setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent actionIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                actionIntent.setSelector(httpIntent);
                startActivity(actionIntent);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked until the fetch resolves through hideProgress.
        if(progressShowing){
            showToast();
            return;
        }

        // Tells the calling activity that this screen was left with back.
        setResult(AppConfig.resultBack);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){

        // Resetting the counter gives a manual refresh the full retry budget again.
        if(v.getId() == R.id.btn_Refresh){

            fetchCount = 0;
            fetchQuote();
        }
        else if(v.getId() == R.id.btn_news){

            // Disable and enable run in the same call around startActivity, so the button is
            // re-enabled right after the news screen is launched.
            disableRefreshButton();

            Intent intent1 = new Intent();
            Bundle bundle1 = new Bundle();
            bundle1.putString("stockNumber", stockNumber);
            bundle1.putString("stockName", stockName);
            bundle1.putString("stockType", stockType);
            bundle1.putInt("from", 0);
            intent1.putExtras(bundle1);

            intent1.setClass(this, StockNewsActivity.class);
            startActivity(intent1);

            enableRefreshButton();
        }
        else if(v.getId() == R.id.btn_more){

            // The popup does not block, so the button is enabled again before the user picks an
            // item.
            disableRefreshButton();
            showMoreMenu(v);
            enableRefreshButton();
        }
    }

    /**
     * Runs on the main looper, so handleMessage may touch views. As an inner class it calls the
     * outer activity's methods directly; the weak reference is only checked, and a message is
     * dropped once the activity has been collected.
     */
    public class ActivityHandler extends Handler
    {
        private final WeakReference activityRef;

        public ActivityHandler(GooSingleActivity activity){

            super(Looper.getMainLooper());
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Intercept and discard get quote message if activity is dead
            GooSingleActivity activity = (GooSingleActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            else {
                // Only codes 1 and 5 do anything; other codes fall through the switch.
                switch (msg.what) {

                    case 1:
                        Bundle data = msg.getData();
                        String rtnValue = data.getString("rtnValue");
                        String rtnTitle = data.getString("rtnTitle");

                        // Null-safe check. A null value is not treated as empty: it reaches
                        // fillQuoteTable, whose catch leaves the rows untouched, and the progress
                        // bar is still hidden.
                        if ("".equals(rtnValue)) {
                            //redirect to symbol web page to fetch data
                            openGoogleFinance();
                        }else {
                            //update to UI fields with returned quotes data
                            fillQuoteTable(rtnValue, rtnTitle);

                            // hide progress bar
                            hideProgress();
                        }
                        break;

                    case 5:
                        // No retry after destroy; hideProgress clears the flag and restores the
                        // button.
                        if (destroyed == true) {
                            // hide progress bar
                            hideProgress();
                            return;
                        }

                        // Trace: the counter starts at 0, and failures at counts 0 to 5 each start
                        // a new fetch, six retries in all; the seventh failure, at count 6, opens
                        // the web page. Counting the first request, that makes seven fetches.
                        if (fetchCount < 6) {
                            //retry fetch quotes from Quote server
                            fetchQuote();
                        } else {
                            //hide progress bar and return if max tries fetch reached
                            hideProgress();
                            //redirect to symbol web page to fetch quotes data
                            openGoogleFinance();
                        }

                        // Incremented after both branches, including the fallback, which has
                        // already finished the activity.
                        fetchCount++;
                        break;
                }
            }
        }

    }

}
