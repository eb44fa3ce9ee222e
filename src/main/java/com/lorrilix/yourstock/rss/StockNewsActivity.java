/*
 * Shows a news list for one stock and opens a tapped article. onCreate reads the stock from the
 * intent and picks a news task for the source chosen by the "from" extra. It points that task at
 * the matching feed address and hands it the list view and a main-thread handler. UiHandler hides
 * the loading spinner on messages with what 1, 5 or 15, or on any message while the activity is
 * paused. Row clicks ask the same task for the row's link and company and open them either in the
 * in-app web view or in an external browser, as AppConfig selects.
 */
package com.lorrilix.yourstock.rss;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;
import news.NewsTask;
import news.RssNewsTask;
import ads.AdManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

/**
 * News list for one stock, taken from extras "stockNumber", "stockName", "stockType" and "from".
 * Tapping a row opens its link in YWebViewActivity or in an external browser.
 */
public class StockNewsActivity extends AppCompatActivity {
    private boolean enableAdmob = AppConfig.ENABLE_ADMOB;
    private StockDataStore dataStore;
    private AdManager adManager;
    private int accentColor;
    /**
     * Set in onPause and cleared in onResume; UiHandler reads it.
     */
    private boolean paused = false;
    private NewsTask newsTask;
    private ListView listView;
    private UiHandler uiHandler;
    private String stockNumber;
    private String stockName;
    private String stockType;

    private void hideProgressBar() {
        ProgressBar progressCircle = findViewById(R.id.news_progress_bar);
        progressCircle.setVisibility(View.GONE);
    }

    /**
     * newsTask is assigned later in onCreate, but clicks arrive only after onCreate has finished,
     * so it is set by then. Rows whose link is empty do nothing.
     */
    private void initItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final String url = newsTask.getUrl(position);
                final String company = newsTask.getCompany(position);
                if (!url.equals(""))
                    openNews(url, company);
            }
        });
    }

    private void showProgressBar(String msg) {
        ProgressBar progressCircle = findViewById(R.id.news_progress_bar);
        progressCircle.setVisibility(View.VISIBLE);
        progressCircle.setIndeterminate(true);
    }

    private void openNews(String url, String company) {

        // The in-app page opens with JavaScript off and the button bar hidden, so its back key
        // closes it instead of going back in page history.
        if (AppConfig.USE_INTERNAL_WEBVIEW) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("company", company);
            extras.putBoolean("enableAdmob", enableAdmob);
            extras.putBoolean("isJavaScript", false);
            extras.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(extras);
            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        } else {
            try {
                Intent selector = new Intent();
                // The selector targets the bare "http:" scheme, so only apps that handle plain web
                // links are matched. The actual URL, including https, travels in intent.
                selector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent intent = (new Intent()).setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));

                intent.setSelector(selector);

                // If no app handles the intent, startActivity throws, and the catch turns the tap
                // into a no-op.
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views.
     */
    public class UiHandler extends Handler {
        public UiHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // While paused, every message just hides the spinner; otherwise only the listed codes
            // do, and any other code is ignored.
            if (paused) {
                hideProgressBar();
                return;
            }

            switch (inputMessage.what) {
                case 1:
                case 5:
                case 15:
                    hideProgressBar();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity, or the caller does not
        // receive it.
        setResult(AppConfig.RESULT_BACK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = new StockDataStore(this);
        accentColor = dataStore.getAccentColor();
        setContentView(R.layout.activity_stock_news);
        ActivityHelper.setupToolbar(this, R.id.toolbar_1);

        final Intent data = getIntent();
        final Bundle extras = data.getExtras();
        stockNumber = extras.getString("stockNumber");
        stockName = extras.getString("stockName");
        // Trimmed before it goes into the feed address, e.g. " ABC " yields category=ABC.
        stockNumber = stockNumber.trim();
        stockType = extras.getString("stockType");
        // getInt returns 0 for a missing extra, which selects the first branch.
        int from = extras.getInt("from"); // 0: Yahoo news feed, otherwise Yahoo RSS

        TextView tv = findViewById(R.id.tvStockName);
        tv.setText(stockName);

        listView = findViewById(R.id.lvParts);
        initItemClick();

        uiHandler = new UiHandler();

        // The spinner stays up until UiHandler hides it.
        showProgressBar(getString(R.string.webAccess));

        String address = null;
        if (from == 0) {
            // yahoo
            newsTask = new NewsTask(listView, this, uiHandler, accentColor);
            address = "https://finance.mobile.yahoo.com/dp/" + "newsfeed?" + "all_content=1" + "&category=" + stockNumber + "&device_os=2" + "&region=US&lang=en-US";
        } else {
            // RSS yahoo
            newsTask = new RssNewsTask(listView, this, uiHandler, accentColor);
            // Unlike the address above, this one carries no stock number.
            address = "https://finance.yahoo.com/rss/";
        }
        // Runs only after the list view and handler that the task was given are set up.
        newsTask.execute(address);

        if (enableAdmob) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        if (enableAdmob) {
            if (adManager != null) {
                adManager.destroy();
            }
        }
        super.onDestroy();

        hideProgressBar();
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so from here on messages only hide the spinner.
        paused = true;
        if (enableAdmob) {
            if (adManager != null)
                adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        if (enableAdmob) {
            if (adManager != null)
                adManager.resume();
        }
    }
}
