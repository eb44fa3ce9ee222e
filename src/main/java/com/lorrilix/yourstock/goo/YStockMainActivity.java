/*
 * Runs the main stock-quote screen, which shows one of three saved stock lists and refreshes their
 * prices. Each list is stored through StockStore as one string: records separated by "@@", each
 * with eight ";"-separated fields. The rows are parsed into maps in stockItems, the list shared
 * with StockListAdapter. A refresh rebuilds rows from that string, disables the controls, and
 * starts a StockLoadThread with the joined stock ids. The thread reports back through
 * MessageHandler on the main looper, which merges quotes, saves the list, retries or gives up
 * under a connection-count limit, and re-enables the controls. Ads start only after consent allows
 * them, and the interstitial needs both consent and a first layout pass.
 */
package com.lorrilix.yourstock.goo;

import storage.StockConstants;
import storage.StockStore;

import util.ActivityHelper;
import util.AppConfig;
import util.ConsentManager;
import util.StockDataStore;

import adapter.StockListAdapter;

import ads.AdManager;

import network.StockLoadThread;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.MainLargeActivity;
import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.goo.alphabet.GooSingleActivity;
import com.lorrilix.yourstock.goo.blog.YBlogActivity;
import com.lorrilix.yourstock.goo.currency.YExchangeRateActivity;
import com.lorrilix.yourstock.goo.edit.YStockEditActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.goo.portfolios.YStockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.FormError;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the click listener for every button on the screen; onClick dispatches by view id.
 */
public class YStockMainActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView stockList;

    /**
     * Loaded from preferences in onCreate and compared with MAX_COUNTER after each completed
     * refresh. For example, a stored 0 makes the next completed refresh show the reminder and
     * store MAX_COUNTER, and later refreshes go to the rating check instead.
     */
    private int reminderCounter = 0;

    private Button refreshButton;

    private Button editButton;

    private Button menuButton;

    private Button portfolioButton;

    private Button tab1Button, tab2Button, tab3Button;

    /**
     * Value both the in-memory and the stored reminder counter are set to once the reminder screen
     * has been opened.
     */
    private static final int MAX_COUNTER = 169;

    /**
     * Retry budget for MessageHandler. connectCount starts at 0 and is incremented after each
     * retry-type message, so refetches happen at counts 0 through 5: six retries before loading is
     * stopped.
     */
    private static final int MAX_CONNECT_COUNT = 6;

    /**
     * Rows as maps keyed by the "tv..." names plus "uiChange". The adapter holds this same list
     * object, so in-place edits show after notifyDataSetChanged. Only loadStockList replaces the
     * list, and it also builds a new adapter for it.
     */
    private List stockItems;

    /**
     * Number of rows rebuilt by the last refreshListFromCache; taps on positions at or past it are
     * ignored.
     */
    private int visibleCount = 0;

    private boolean refreshing = false;

    /**
     * Read once when the instance is created; it gates interstitial creation and the ad pause,
     * resume and destroy calls.
     */
    private boolean adsEnabled = StockConstants.showAds;
    private ConsentManager consentManager;
    private LinearLayout adContainer;
    private AdManager adManager;

    private long lastBackPress = 0;

    private Toast pendingToast = null;

    private Toast messageToast = null;

    /**
     * Sent with the quote bundle when a load completes; handled by applyRefreshResult.
     */
    private static final int MSG_REFRESH_COMPLETE = 1;

    /**
     * This code, MSG_CONNECTION_FAILED and MSG_RETRY all take the same retry-or-stop path in
     * MessageHandler.
     */
    private static final int MSG_CONNECTION = 3;

    private static final int MSG_CONNECTION_FAILED = 5;

    private static final int MSG_RETRY = 8;

    /**
     * This code and MSG_FAIL_FINISH stop loading and show the failure toast without retrying.
     */
    private static final int MSG_FAIL = 101;

    private static final int MSG_FAIL_FINISH = 103;

    private boolean initialized = true;

    /**
     * True between showLoading and hideLoading; back press and several popup items refuse to leave
     * while it is set.
     */
    private boolean loading = false;

    /**
     * Set in onDestroy and before opening the indices or exchange-rate screens, and cleared in
     * onResume. While it is set, retry messages stop loading instead of fetching again.
     */
    private boolean paused = false;

    private boolean pendingFlag = false;

    /**
     * Must exist before the first fetchStocks in onCreate, because StockLoadThread is given this
     * handler to report to.
     */
    private MessageHandler messageHandler;

    /**
     * Holds "1", "2" or "3" and selects which stored list is read and written; switchPage also
     * persists it through stockStore.
     */
    private String currentPage;
    private int themeMode;

    private StockListAdapter stockAdapter;

    private final int iconSize = 72;

    StockDataStore preferences;
    /**
     * Reset to 0 at each user-started refresh (onCreate, refresh button, edit result) so every one
     * gets the full MAX_CONNECT_COUNT retry budget.
     */
    private int connectCount = 0;
    private StockStore stockStore;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.refresh_button) {
            // Reset the retry count before refreshing; fetchStocks itself marks the rows loading
            // again once it has rebuilt them.
            connectCount = 0;
            markLoading();
            fetchStocks();
        } else if (id == R.id.btn_portfolio) {
            openPortfolios();
        } else if (id == R.id.edit_button) {
            // Saving first writes the latest shown prices to the stored list before the edit
            // screen opens on the same page.
            saveStockList();
            openEdit();
        } else if (id == R.id.menu1_button) {
            // Must run while currentPage still names the old page, because switchPage changes
            // currentPage before reading the new list.
            saveStockList();
            switchPage("1");
        } else if (id == R.id.menu2_button) {
            saveStockList();
            switchPage("2");
        } else if (id == R.id.menu3_button) {
            saveStockList();
            switchPage("3");
        } else if (id == R.id.more_button) {
            showPopupMenu(v);
        }
    }

    /**
     * Request code passed when the detail screen is opened with startActivityForResult.
     */
    private static final int ACTIVITY_DETAIL = 100;
    /**
     * Registered in the constructor, because registerForActivityResult has to be called before the
     * activity is started, not lazily in a click handler.
     */
    ActivityResultLauncher editLauncher;
    /**
     * Makes MobileAds.initialize run at most once, however many times consent callbacks arrive.
     */
    private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);
    /**
     * Set by the first global layout pass. With adsInitStarted, it lets the interstitial load
     * whether consent or layout comes first.
     */
    private AtomicBoolean adsLoadStarted = new AtomicBoolean(false);

    /**
     * Back leaves the screen only when no request is running; otherwise it shows the busy toast
     * and stays.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (!loading) {
                finish();
            } else {
                showBusyToast();
            }
        }
    };

    /**
     * Builds a fresh row list and adapter from the stored string for the current page.
     * String.split drops trailing empty fields, so a record whose last field is empty yields seven
     * fields and is skipped; saveStockList writes "-" for empty values to keep eight.
     */
    private void loadStockList() {

        int size = stockStore.getStockCount(currentPage);

        stockItems = new ArrayList();

        if (size > 0) {
            String preferenceList = stockStore.getStockList(currentPage);
            String[] stockArray = preferenceList.split("@@");


            // count rises only for accepted records, so malformed ones don't use up slots. For
            // example, with a cap of 20 and 25 records, two of them malformed, 20 rows are built.
            int maxCount = Math.min(stockArray.length, StockConstants.maxStockCount);

            int count = 0;

            for (String stock : stockArray) {

                if (count >= maxCount)
                    break;
                String[] fields = stock.split(";");
                if (fields.length != 8)
                    continue;

                String stockId = fields[0];
                String stockType = fields[1];
                String stockNumber = fields[2];
                String stockName = fields[3];
                String stockPrice = fields[4];
                String change = fields[5];
                String changePercent = fields[6];
                String timeText = fields[7];


                // Empty values are shown as "-". For example, "A1;T;N;Nm;10.5;;;12:00" gives eight
                // fields, with change and percent becoming "-".
                if ("".equals(stockPrice)) {
                    stockPrice = "-";
                }
                if ("".equals(change)) {
                    change = "-";
                }
                if ("".equals(changePercent)) {
                    changePercent = "-";
                }
                if ("".equals(timeText)) {
                    timeText = "-";
                }

                Map item = new HashMap();
                item.put("tvStockId", stockId);
                item.put("tvStockType", stockType);
                item.put("tvStockNumber", stockNumber);
                item.put("tvStockName", stockName);
                item.put("tvStrikePrice", stockPrice);
                item.put("tvChange", change);
                // uiChange is a row state marker: this class writes "0" at rest, "1" while a
                // refresh is pending, and "2" for rows updated by a result.
                item.put("uiChange", "0");
                item.put("tvChangePercent", changePercent);
                item.put("tvTime", timeText);
                stockItems.add(item);
                count++;
            }
        }

        // The adapter is given this exact stockItems instance, which is why the later refresh code
        // edits rows in place rather than building a new list.
        stockAdapter = new StockListAdapter(this, stockItems, R.layout.ystock_main_list_item,
                new String[]{"tvStockId", "tvStockType", "tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange",
                        "tvPricePercentage", "tvTime", "tvChangePercent", "tvPricePercentage", "tvTime"},
                new int[]{2131296979, 2131296978, 2131296999, 2131296996, 2131296900, 2131296901},
                themeMode);
        stockList.setAdapter(stockAdapter);
    }

    private void setupItemClick() {

        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                // Positions at or past visibleCount are not backed by a rebuilt stored record, so
                // the tap does nothing.
                if (position >= visibleCount)
                    return;
                // The list is saved first so that the screen opened next sees the latest prices in
                // storage.
                saveStockList();

                String selectedType = (String) ((Map) (stockItems.get(position))).get("tvStockType");
                String selectedNumber = (String) ((Map) (stockItems.get(position))).get("tvStockNumber");
                // A type starting with "INDEX" opens an external quote page; every other type
                // opens the in-app detail screen.
                if (isIndexType(selectedType)) {
                    openGoogleFinance(selectedType, selectedNumber);
                } else {
                    openStockDetail(position);
                }
            }
        });
    }

    /**
     * Passes the chosen row's id, number, name and type, plus the current page, to the detail
     * screen.
     */
    private void openStockDetail(int position) {

        int listSize = (stockItems != null ? stockItems.size() : 0);

        // Guards against an empty or missing list before get(position) is called.
        if (listSize == 0)
            return;

        Map selectedItem = (Map) stockItems.get(position);
        Intent intent = new Intent();

        Bundle bdl = new Bundle();
        bdl.putString("stockId", (String) selectedItem.get("tvStockId"));
        bdl.putString("stockNumber", (String) selectedItem.get("tvStockNumber"));
        bdl.putString("stockName", (String) selectedItem.get("tvStockName"));
        bdl.putString("stockType", (String) selectedItem.get("tvStockType"));
        bdl.putString("page", currentPage);
        intent.putExtras(bdl);
        intent.setClass(this, GooSingleActivity.class);

        startActivityForResult(intent, ACTIVITY_DETAIL);
    }

    /**
     * Shows the current page's tab with its "a" drawable and disabled, and the other two with
     * their "b" drawable and enabled. It must run after enableButtons, which enables every tab.
     */
    private void updateTabButtons() {

        if (currentPage.equals("1")) {

            tab1Button.setBackgroundResource(R.drawable.gw_menu1a);
            tab1Button.setEnabled(false);
        } else {

            tab1Button.setBackgroundResource(R.drawable.gw_menu1b);
            tab1Button.setEnabled(true);
        }

        if (currentPage.equals("2")) {

            tab2Button.setBackgroundResource(R.drawable.gw_menu2a);
            tab2Button.setEnabled(false);
        } else {

            tab2Button.setBackgroundResource(R.drawable.gw_menu2b);
            tab2Button.setEnabled(true);
        }

        if (currentPage.equals("3")) {

            tab3Button.setBackgroundResource(R.drawable.gw_menu3a);
            tab3Button.setEnabled(false);
        } else {

            tab3Button.setBackgroundResource(R.drawable.gw_menu3b);
            tab3Button.setEnabled(true);
        }
    }

    /**
     * Uses editLauncher rather than startActivity, so that a RESULT_OK from the edit screen
     * triggers a refetch through onEditResult.
     */
    private void openEdit() {
        Intent intent = new Intent();

        Bundle bdl = new Bundle();

        bdl.putString("page", currentPage);
        intent.putExtras(bdl);
        intent.setClass(this, YStockEditActivity.class);

        editLauncher.launch(intent);
    }

    private void openPortfolios() {
        Intent intent = new Intent();
        intent.setClass(this, YStockPortfoliosActivity.class);
        startActivity(intent);
    }

    /**
     * Sets loading and shows an indeterminate progress bar; hideLoading reverses both.
     */
    private void showLoading(String title, String message) {

        loading = true;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    private void hideLoading() {

        loading = false;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Disables the controls and marks up to maxStockCount rows as pending ("1"). The null check
     * covers the case where no adapter has been built yet.
     */
    private void markLoading() {
        refreshing = true;
        disableButtons();
        for (int index = 0; index < StockConstants.maxStockCount && index < stockItems.size(); index++) {
            ((Map) stockItems.get(index)).put("uiChange", "1");
        }
        if (stockAdapter != null)
            stockAdapter.notifyDataSetChanged();
    }

    /**
     * While loading, every tab gets its "a" drawable, the same look as the selected tab, and all
     * controls are disabled.
     */
    private void disableButtons() {

        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.gw_refreshbb);
        editButton.setEnabled(false);
        editButton.setBackgroundResource(R.drawable.gw_editb);
        portfolioButton.setEnabled(false);
        portfolioButton.setBackgroundResource(R.drawable.gw_follows);
        tab1Button.setEnabled(false);
        tab1Button.setBackgroundResource(R.drawable.gw_menu1a);
        tab2Button.setEnabled(false);
        tab2Button.setBackgroundResource(R.drawable.gw_menu2a);
        tab3Button.setEnabled(false);
        tab3Button.setBackgroundResource(R.drawable.gw_menu3a);
    }

    private void openMarketHolidays() {
        openUrl("https://www.insider-monitor.com/market-holidays.html", "Insider Monitor", true);
    }

    private void openExchangeRate() {
        Intent intent = new Intent();
        intent.setClass(this, YExchangeRateActivity.class);
        startActivity(intent);
    }

    private void openBlog() {
        Intent intent = new Intent();
        intent.setClass(this, YBlogActivity.class);
        startActivity(intent);
    }

    /**
     * Stores layout choice 1 before switching screens, then finishes so that back from the new
     * screen does not return here.
     */
    private void openLargeMain() {

        preferences.setMainLayout(1);
        startActivity(new Intent(this, MainLargeActivity.class));
        finish();
    }

    /**
     * Opens the news screen with the fixed key "world" as both number and type, and "from" set to
     * 1.
     */
    private void openStockNews() {
        Intent intent = new Intent();
        Bundle bdl = new Bundle();
        bdl.putString("stockNumber", "world");
        bdl.putString("stockName", getString(R.string.ystock_overall_market_news));
        bdl.putString("stockType", "world");
        bdl.putInt("from", 1);
        intent.putExtras(bdl);
        intent.setClass(this, StockNewsActivity.class);
        startActivity(intent);
    }

    private void openCnbc() {

        // This flag is read on each call; onCreate clears it, after which the else branch opens
        // the page through openUrl in a browser.
        if (StockConstants.useWebView) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", "https://www.cnbc.com/pre-markets/");
            bdl.putString("company", "CNBC");
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", true);
            bdl.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(bdl);
            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        } else {
            openUrl("https://www.cnbc.com/pre-markets/", "CNBC", false);
        }
    }

    private void openGoogleFinance(String type, String number) {
        // The quote path is the number, a colon, then the type. For example, number ABC and type
        // INDEXDJX give ABC:INDEXDJX.
        String url = "https://www.google.com/finance/quote/" + number + ":" + type;

        if (StockConstants.useWebView) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", url);
            bdl.putString("company", "Google");
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", true);
            bdl.putBoolean("buttonLayoutVisibility", true);
            intent.putExtras(bdl);
            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        } else {
            openUrl(url, "Google", false);
        }
    }

    private void openIndices() {
        Intent intent = new Intent();
        intent.setClass(this, StockIndicesMainActivity.class);
        startActivity(intent);
    }

    private void openWebSite() {
        Intent intent = new Intent();
        intent.setClass(this, YStockWebSiteActivity.class);
        startActivity(intent);
    }

    /**
     * With useWebView set, the page opens in the in-app web view with its ad flag off. Otherwise a
     * browsable view intent is sent.
     */
    private void openUrl(String url, String name, boolean enableJavaScript) {

        if (StockConstants.useWebView) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", url);
            bdl.putString("company", name);
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", enableJavaScript);
            bdl.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(bdl);
            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        } else {
            try {
                // The selector restricts the chooser to browser apps
                Intent httpIntent = new Intent();
                httpIntent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));
                Intent actionIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                // An exception from startActivity, such as when no app matches, is caught and
                // nothing is shown.
                actionIntent.setSelector(httpIntent);
                startActivity(actionIntent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Turns the rows back into the stored format, one "@@"-terminated record per row. For example,
     * id A1, type T, number N, name Nm, empty price, change 1, percent 2%, time 9:30 become
     * "A1;T;N;Nm;-;1;2%;9:30@@".
     */
    private void saveStockList() {

        String totalString = "";
        int listSize = (stockItems != null ? stockItems.size() : 0);

        // An empty or missing list returns before writing, so the stored list for the page is left
        // as it was.
        if (listSize == 0)
            return;

        for (int i = 0; i < listSize; i++) {

            Map listItem = (Map) (stockItems.get(i));
            String stockId = (String) listItem.get("tvStockId");
            String stockNumber = (String) listItem.get("tvStockNumber");
            String stockName = (String) listItem.get("tvStockName");
            String price = (String) listItem.get("tvStrikePrice");
            String change = (String) listItem.get("tvChange");
            String stockType = (String) listItem.get("tvStockType");
            String percent = (String) listItem.get("tvChangePercent");
            String time = (String) listItem.get("tvTime");
            // Rows with an empty id are left out of the saved string.
            if (stockId.equals(""))
                continue;

            if ("".equals(price)) {
                price = "-";
            }
            if ("".equals(change)) {
                change = "-";
            }
            if ("".equals(percent)) {
                percent = "-";
            }
            if ("".equals(time)) {
                time = "-";
            }

            totalString += (stockId + ";" + stockType + ";" + stockNumber + ";" + stockName + ";" + price + ";" + change
                    + ";" + percent + ";" + time + "@@");
        }
        if (stockStore != null)
            stockStore.saveStockList(currentPage, totalString);
    }

    /**
     * Persists the new page before reading it. An empty page only rebuilds the rows from storage,
     * which removes all of them and sets visibleCount to 0, and updates the tabs; a non-empty page
     * starts a full refresh.
     */
    private void switchPage(String page) {
        int size = stockStore.getStockCount(page);
        stockStore.setCurrentPage(page);
        currentPage = page;
        if (size <= 0) {
            refreshListFromCache();
            updateTabButtons();
        } else {
            startRefresh();
        }
    }

    /**
     * Clears the refreshing state and returns each row to "0". The call order matters:
     * enableButtons turns on all tabs, then updateTabButtons disables the current one again.
     */
    private void finishLoading() {

        refreshing = false;
        enableButtons();
        updateTabButtons();

        for (int index = 0; index < StockConstants.maxStockCount && index < stockItems.size(); index++) {
            ((Map) stockItems.get(index)).put("uiChange", "0");
        }
        if (stockAdapter != null)
            stockAdapter.notifyDataSetChanged();
    }

    private void enableButtons() {

        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.gw_refreshb);
        editButton.setEnabled(true);
        editButton.setBackgroundResource(R.drawable.gw_edit);
        portfolioButton.setEnabled(true);
        portfolioButton.setBackgroundResource(R.drawable.gw_follow);
        tab1Button.setEnabled(true);
        tab1Button.setBackgroundResource(R.drawable.gw_menu1b);
        tab2Button.setEnabled(true);
        tab2Button.setBackgroundResource(R.drawable.gw_menu2b);
        tab3Button.setEnabled(true);
        tab3Button.setBackgroundResource(R.drawable.gw_menu3b);
    }

    /**
     * Marks the rows pending, shows the stored values at once, then starts the network request.
     */
    private void startRefresh() {
        markLoading();
        refreshListFromCache();
        fetchStocks();
    }

    /**
     * Rebuilds rows from the stored string by overwriting existing maps in place and appending
     * extra ones, so the adapter keeps the same list. For example, with 5 rows shown and 3 valid
     * stored records, rows 0 to 2 are overwritten, rows 3 and 4 are removed, and visibleCount
     * becomes 3.
     */
    private void refreshListFromCache() {
        int index = 0;
        if (stockStore.getStockCount(currentPage) > 0) {
            String preferenceList = stockStore.getStockList(currentPage);
            String[] stockArray = preferenceList.split("@@");
            int maxCount = Math.min(stockArray.length, StockConstants.maxStockCount);

            for (String stock : stockArray) {

                if (index >= maxCount)
                    break;
                String[] fields = stock.split(";");
                // Entries without exactly 8 fields are skipped, as in loadStockList.
                if (fields.length != 8)
                    continue;
                String oldStockId = fields[0];
                String stockType = fields[1];

                String oldStockNumber = fields[2];
                String oldStockName = fields[3];
                String oldStockPrice = fields[4];
                String oldChange = fields[5];
                String oldChangePercent = fields[6];
                String oldTimeText = fields[7];


                if ("".equals(oldStockPrice)) {
                    oldStockPrice = "-";
                }
                if ("".equals(oldChange)) {
                    oldChange = "-";
                }
                if ("".equals(oldChangePercent)) {
                    oldChangePercent = "-";
                }
                if ("".equals(oldTimeText)) {
                    oldTimeText = "-";
                }
                // Appends a new map only when the stored list is longer than the rows currently
                // held.
                if (index >= stockItems.size()) {

                    Map newItem = new HashMap();
                    newItem.put("tvStockId", oldStockId);
                    newItem.put("tvStockType", stockType);
                    newItem.put("tvStockNumber", oldStockNumber);
                    newItem.put("tvStockName", oldStockName);
                    newItem.put("tvTime", oldTimeText);
                    newItem.put("tvStrikePrice", oldStockPrice);
                    newItem.put("tvChange", oldChange);
                    newItem.put("uiChange", "1");
                    newItem.put("tvChangePercent", oldChangePercent);
                    stockItems.add(newItem);

                } else {

                    Map existingItem = (Map) stockItems.get(index);
                    existingItem.put("tvStockId", oldStockId);
                    existingItem.put("tvStockType", stockType);
                    existingItem.put("tvStockNumber", oldStockNumber);
                    existingItem.put("tvStockName", oldStockName);
                    existingItem.put("tvTime", oldTimeText);
                    existingItem.put("tvStrikePrice", oldStockPrice);
                    existingItem.put("tvChange", oldChange);
                    existingItem.put("uiChange", "1");
                    existingItem.put("tvChangePercent", oldChangePercent);
                }
                index++;
            }
        }
        // Drop rows left over from a longer previous list
        while (index < stockItems.size() && stockItems.get(index) != null) {
            stockItems.remove(index);

        }
        visibleCount = index;
        stockAdapter.notifyDataSetChanged();
    }

    /**
     * Counts stored records. If there are none, it clears the rows and ends loading. Otherwise it
     * rebuilds the rows and uses the rebuilt count, which can be smaller after malformed records
     * or the cap. The row ids are joined with "|" for the request; for example, A, B and C give
     * "A|B|C".
     */
    private void fetchStocks() {

        int requestCount = 0;
        String stockIds = "";

        requestCount = stockStore.getStockCount(currentPage);
        if (requestCount <= 0) {
            refreshListFromCache();
            finishLoading();
            return;
        }

        refreshListFromCache();
        if (stockItems != null) {
            // The row count, not the stored count, sets how many ids are sent, because rows were
            // capped and filtered during the rebuild.
            requestCount = stockItems.size();
        }

        if (requestCount == 0)
            return;

        markLoading();

        for (int i = 0; i < requestCount; i++) {

            Map listItem = (Map) (stockItems.get(i));
            String stockId = (String) listItem.get("tvStockId");
            stockIds += stockId;
            if (i < requestCount - 1)
                stockIds += "|";
        }

        startRequest(stockIds, requestCount);
    }

    /**
     * Consent is requested and also checked right away, so consent already granted earlier starts
     * ads without waiting for the callback. The global layout listener may fire many times; only
     * its first call acts.
     */
    private void initConsent() {

        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        consentManager = ConsentManager.getInstance(getApplicationContext());
        consentManager.gatherConsent(this, error -> onConsentUpdated(error));

        if (consentManager.canRequestAds()) {
            loadAds();
        }
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutReady());
    }

    private void showConsentForm() {
        consentManager.showPrivacyOptionsForm(this, this::showConsentError);
    }

    /**
     * Called when consent gathering finishes; ads start only if consent now allows them.
     */
    private void onConsentUpdated(FormError error) {
        if (consentManager.canRequestAds()) {
            loadAds();
        }
    }

    /**
     * If the first layout pass has already happened, this loads the interstitial directly.
     * Otherwise onLayoutReady will load it when layout first occurs.
     */
    private void loadAds() {
        if (adsInitStarted.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this, YStockMainActivity::onAdInitialized);
        if (adsLoadStarted.get()) {
            loadInterstitial();
        }
    }

    private static void onAdInitialized(InitializationStatus status) {
    }

    /**
     * getAndSet lets only the first layout pass through. If consent is not granted yet, loadAds
     * loads the interstitial later because this flag is already set.
     */
    private void onLayoutReady() {
        if (adsLoadStarted.getAndSet(true)) {
            return;
        }
        if (consentManager.canRequestAds()) {
            loadInterstitial();
        }
    }

    /**
     * The privacy-options item is shown only when the consent manager says it is required. The
     * indices, large-layout and exchange-rate items are refused while loading. Before opening
     * indices or exchange rates, paused is set so retry messages that arrive meanwhile stop
     * loading instead of refetching.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.ystock_popup, popup.getMenu());
        popup.getMenu().findItem(R.id.GDPR_popup).setVisible(consentManager.isPrivacyOptionsRequired());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_indices:
                        if (!loading) {
                            paused = true;
                            openIndices();
                        } else {
                            showBusyToast();
                        }
                        break;
                    case R.id.popup_webSite:
                        openWebSite();
                        break;
                    case R.id.popup_stockNews:
                        openStockNews();
                        break;
                    case R.id.popup_cnbc:
                        openCnbc();
                        break;
                    case R.id.popup_next:
                        if (!loading) {
                            openLargeMain();
                        } else {
                            showBusyToast();
                        }
                        break;
                    case R.id.popup_holidays:
                        openMarketHolidays();
                        break;
                    case R.id.popup_blog:
                        openBlog();
                        break;
                    case R.id.popup_exchangeRate:
                        if (!loading) {
                            paused = true;
                            openExchangeRate();
                        } else {
                            showBusyToast();
                        }
                        break;
                    case R.id.GDPR_popup:
                        showConsentForm();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    private void showConsentError(FormError error) {
        if (error != null) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adManager check means at most one interstitial manager is created for this activity.
     */
    private void loadInterstitial() {
        if (!adsEnabled || adManager != null) {
            return;
        }
        adManager = new AdManager(this);
        adManager.load();
    }

    public String getLocalizedString(int resId) {
        return getString(resId);
    }

    /**
     * Day mode sets the background, bar and title colours. The other branch also sets the list
     * divider and selector for the dark background.
     */
    public void applyTheme(int mode) {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        LinearLayout titleLayer = (LinearLayout) findViewById(R.id.titleLayer);
        LinearLayout tabLayout = (LinearLayout) findViewById(R.id.controlbarLayer);
        TextView titleText = (TextView) findViewById(R.id.tvNewsMore);
        if (mode == StockConstants.themeDay) {
            mainLayout.setBackgroundColor(Color.WHITE);
            titleLayer.setBackgroundResource(R.color.ystock_bar_bg);
            tabLayout.setBackgroundResource(R.color.ystock_bottom_bar);
            titleText.setTextColor(Color.WHITE);
        } else {

            mainLayout.setBackgroundColor(Color.BLACK);
            titleLayer.setBackgroundResource(R.color.ystock_night_tab_bar_bg);
            titleText.setTextColor(Color.WHITE);
            tabLayout.setBackgroundResource(R.color.ystock_night_bottom_bar);
            stockList.setDivider(new ColorDrawable(Color.parseColor("#FFBDBDBD")));
            stockList.setDividerHeight(2);
            stockList.setSelector(R.drawable.ystock_night_list_item_selector);
        }
    }

    /**
     * Opens the rating screen only when preferences report that a rating prompt is due.
     */
    public void showRateDialog() {

        if (preferences != null) {
            if (preferences.shouldShowRating()) {
                Intent intent = new Intent();
                intent.setClass(this, YRateActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Stores MAX_COUNTER both in memory and in preferences, so the reminder is not offered again
     * while the stored count keeps that value.
     */
    public void showReminder() {
        reminderCounter = MAX_COUNTER;
        if (preferences != null) {
            preferences.setReminderCount(MAX_COUNTER);
            Intent intent = new Intent();
            intent.setClass(this, YRemindingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * For example, with a counter of 0 the reminder opens and the counter becomes MAX_COUNTER; the
     * next call goes to showRateDialog.
     */
    private void showRateOrReminder() {
        if (reminderCounter < MAX_COUNTER) {
            showReminder();
        } else {
            showRateDialog();
        }
    }

    /**
     * An empty id string starts nothing. Otherwise the progress bar is shown and a StockLoadThread
     * is given the handler to report results to.
     */
    private void startRequest(String stockIds, int count) {

        if (stockIds.length() > 0) {
            showLoading(getLocalizedString(R.string.app_connectiong), getLocalizedString(R.string.app_busy));
            new StockLoadThread(messageHandler, stockIds).start();
        }
    }

    // Returns the position of the stock in the result bundle, or 100 if it is not there
    private int findStockIndex(Bundle data, String stockId) {

        // Result entries are keyed by index plus "_". For example, with StockSize 2, "0_id" A and
        // "1_id" B, looking up B returns 1.
        int totalCount = data.getInt("StockSize");
        for (int index = 0; index < totalCount; index++) {
            String prefix = index + "_";
            String currentId = data.getString(prefix + "id");
            if (stockId.equals(currentId))
                return index;
        }
        return 100;
    }

    /**
     * For each row found in the result, it marks the row "2" and copies the time, price, change
     * percent and change. It reads each from the key in StockConstants.fieldKeys at that field's
     * row and keyColumn, prefixed by the match index: match 1 and key k read "1_k". Empty values
     * become "-".
     */
    private void applyRefreshResult(Bundle bundle, boolean refreshComplete, boolean useInitial) {

        try {
            int fieldCount = StockConstants.fieldNames.length;
            int keyColumn = StockConstants.keyColumn;
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(2);

            int stockCount = bundle.getInt("StockSize");

            int size = stockItems.size();
            for (int index = 0; index < size; index++) {
                Map item = (Map) stockItems.get(index);
                String currentId = (String) item.get("tvStockId");
                int matchIndex = findStockIndex(bundle, currentId);
                // Rows whose id is absent from the result keep their current values.
                if (matchIndex == 100)
                    continue;
                String prefix = matchIndex + "_";
                item.put("uiChange", "2");
                String[][] keys = StockConstants.fieldKeys;
                String timeKey = keys[StockConstants.timeRow][keyColumn];
                if (bundle.getString(prefix + timeKey).equals("")) {
                    item.put("tvTime", "-");
                } else {
                    item.put("tvTime", bundle.getString(prefix + timeKey));
                }

                String priceKey = keys[StockConstants.priceRow][keyColumn];
                if (bundle.getString(prefix + priceKey).equals("")) {
                    item.put("tvStrikePrice", "-");
                } else {
                    item.put("tvStrikePrice", bundle.getString(prefix + priceKey));
                }

                String percentKey = keys[StockConstants.changePercentRow][keyColumn];
                if (bundle.getString(prefix + percentKey).equals("")) {
                    item.put("tvChangePercent", "-");
                } else {
                    item.put("tvChangePercent", bundle.getString(prefix + percentKey));
                }

                String changeKey = keys[StockConstants.changeRow][keyColumn];
                if (bundle.getString(prefix + changeKey).equals("")) {
                    item.put("tvChange", "-");
                } else {
                    item.put("tvChange", bundle.getString(prefix + changeKey));
                }
            }
            if (stockAdapter != null)
                stockAdapter.notifyDataSetChanged();

            // Only a completed refresh is saved, so stored prices change once per successful load.
            if (refreshComplete) {
                saveStockList();
            }
        } catch (Exception ex) {
        }
        // These completion steps sit outside the try, so the controls come back and the progress
        // bar hides even if the merge throws.
        if (refreshComplete) {
            finishLoading();
            hideLoading();
            showRateOrReminder();
        }
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread even though StockLoadThread
     * sends its messages from a background thread.
     */
    public class MessageHandler extends Handler {

        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_REFRESH_COMPLETE:

                    Bundle data = msg.getData();

                    applyRefreshResult(data, true, true);

                    break;

                case MSG_CONNECTION_FAILED:
                case MSG_CONNECTION:
                case MSG_RETRY:
                    Log.d("", "alexdoe connectCount=" + connectCount);

                    // When paused, or once the retry budget is used up, loading is ended instead
                    // of refetching. connectCount is incremented after either branch.
                    if (!paused) {
                        if (connectCount < MAX_CONNECT_COUNT) {
                            fetchStocks();

                        } else {
                            hideLoading();
                            finishLoading();
                        }
                    } else {
                        hideLoading();
                        finishLoading();
                    }

                    connectCount++;

                    break;

                // Both failure codes end loading and show the localized failure text through the
                // reused toast.
                case MSG_FAIL:
                case MSG_FAIL_FINISH:
                    hideLoading();
                    finishLoading();
                    showToast(getLocalizedString(R.string.app_fail));
                    break;
            }
        }
    }

    /**
     * Only RESULT_OK from the edit screen refetches, with a fresh retry budget; any other result
     * leaves the list as shown.
     */
    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            connectCount = 0;
            fetchStocks();
        }
    }

    /**
     * For example, "INDEXDJX" returns true and "NASDAQ" returns false; the check is
     * case-sensitive.
     */
    private boolean isIndexType(String type) {
        if (type.startsWith("INDEX"))
            return true;
        else
            return false;
    }

    private void showBusyToast() {
        Toast.makeText(this, R.string.app_busy,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses one Toast instance, so rapid messages replace the shown text rather than queueing
     * separate toasts.
     */
    private void showToast(String text) {
        if (messageToast == null) {
            messageToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        messageToast.setText(text);

        messageToast.show();
    }

    /**
     * Order matters: the layout is set before any findViewById, and the handler and stores exist
     * before loadStockList and fetchStocks. stockList is assigned before applyTheme, whose night
     * branch styles it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ystock_main_layout);

        // Converts 10 dp to pixels, rounded to the nearest whole number. For example, a density of
        // 2.75 gives 27.5 + 0.5 = 28 after truncation.
        AppConfig.dp10Px = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);

        ActivityHelper.setupWindow(this, R.id.mainLayout);
        initConsent();
        initialized = true;

        messageHandler = new MessageHandler();
        refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);
        portfolioButton = (Button) findViewById(R.id.btn_portfolio);
        portfolioButton.setOnClickListener(this);
        menuButton = (Button) findViewById(R.id.more_button);
        menuButton.setOnClickListener(this);

        tab1Button = (Button) findViewById(R.id.menu1_button);
        tab1Button.setOnClickListener(this);
        tab2Button = (Button) findViewById(R.id.menu2_button);
        tab2Button.setOnClickListener(this);
        tab3Button = (Button) findViewById(R.id.menu3_button);
        tab3Button.setOnClickListener(this);

        stockStore = new StockStore(this);

        preferences = new StockDataStore(this);
        reminderCounter = preferences.getReminderCount();

        themeMode = stockStore.getThemeMode();
        currentPage = stockStore.getCurrentPage();

        stockList = (ListView) findViewById(R.id.stockList);
        TextView titleText = (TextView) findViewById(R.id.tvNewsMore);

        titleText.setText(R.string.ystock_quote);
        applyTheme(themeMode);
        loadStockList();
        setupItemClick();

        // Clears the shared web-view flag, so the link helpers open pages in a browser.
        StockConstants.useWebView = false;

        connectCount = 0;

        fetchStocks();
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDestroy() {

        // Setting paused first makes any retry message still in flight stop loading rather than
        // start another fetch.
        paused = true;

        if (adsEnabled && adManager != null) {
            adManager.destroy();
        }

        super.onDestroy();
        hideLoading();
        // Saves the latest shown prices for the current page as the activity goes away.
        saveStockList();
    }

    @Override
    public void onPause() {
        if (adsEnabled && adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears the flag set by onDestroy or by opening indices or exchange rates, so retry
        // messages fetch again.
        paused = false;
        super.onResume();
        if (adsEnabled && adManager != null) {
            adManager.resume();
        }
    }

    /**
     * registerForActivityResult is called here because it must happen before the activity reaches
     * the started state.
     */
    public YStockMainActivity() {

        super();
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onEditResult(result));
    }

}
