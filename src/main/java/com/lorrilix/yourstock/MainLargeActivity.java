package com.lorrilix.yourstock;

import ads.AdManager;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.goo.YStockMainActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.goo.webview.YWebViewActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.FormError;

import util.ActivityHelper;
import util.AppConfig;
import util.ConsentManager;
import util.StockDataStore;
import util.StockFormatter;

import dialogs.OptionsDialog;

import app.quotes.StockBatchQuoteTask;
import app.quotes.StockQuoteTask;

import util.PriceParser;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainLargeActivity extends FragmentActivity {

    private boolean useDefaultFlow = true;
    /** Performs work on background thread */
    private StockQuoteTask quoteFetcher;
    /** Pager that swipes between stock pages */
    private ViewPager viewPager;
    private StockPagerAdapter pagerAdapter;
    /** Editable stock list for UI */
    private List stockList;

    /** Key of the stock list page */
    private final String pageKey = "1";

    // 2D array: [row][0=symbol, 1=name] - Data model for stocks
    private String[][] stockTable = new String[AppConfig.maxStocks][2];
    // stockTypes[i] corresponds to stockTable[i][0]
    private String[] stockTypes = new String[AppConfig.maxStocks];
    private long lastUpdate = 0;
    public StockDataStore stockStore;

    private Toast errorToast = null;
    private Toast infoToast = null;
    /** tag when lunch activity first time */
    private boolean isFirstRun = true;
    /** count for opening RE activity */
    private int rateState=0;
    /** Prevent UI updates after activity destroy */
    private boolean suppressRefresh = false;
    /** Prevent duplicate refresh requests */
    private boolean loading = false;
    /** Track if data was received to avoid double dismiss */
    private boolean dataReceived = false;
    /** count for doing reconnection when connecting server */
    private int connectCount = 0;
    private boolean adsEnabled = AppConfig.adsDefault;
    private final AtomicBoolean adsRequested = new AtomicBoolean(false);

    // admob
    private AtomicBoolean layoutReady = new AtomicBoolean(false);
    private ConsentManager consentManager;
    private InterstitialAd interstitialAd;
    private AdManager adManager;
    private LinearLayout adContainer;

    /**
     * Receives results from the quote tasks, which run on their own threads.
     */
    private MainHandler handler;

    /** Handles UI updates from background fetch */
    public class MainHandler extends Handler {

        /**
         * The activity is held weakly so a pending message does not keep a finished activity
         * alive. If it has been collected, the message is ignored.
         */
        private final WeakReference activityRef;

        public MainHandler(MainLargeActivity activity) {
            // Bound to the main looper so handleMessage runs on the UI thread and may touch views.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // suppressRefresh is set while another screen is in front or after destroy. Results
            // arriving then only end the loading state.
            if (suppressRefresh) {
                resetLoadingState();
                return;
            }

            // Any exception while handling a message is dropped, so one bad result does not stop
            // later messages.
            try {
                MainLargeActivity activity = (MainLargeActivity) activityRef.get();

                if (activity != null) {
                    switch (msg.what) {
                        // Quote data received
                        case 1: {
                            // A single-response result: fields of stocks missing from it are
                            // blanked, and the refresh completes.
                            Bundle data = msg.getData();
                            applyQuoteData(data, true, true);
                            dataReceived = true;
                            break;
                        }

                        case 211: {
                            /**
                             * Stock quote data received
                             */
                            Bundle data = msg.getData();
                            // sendCount is how many batches this refresh uses and index is which
                            // one this is. When batch 1 of 2 arrives, both flags passed to
                            // applyQuoteData are false. Nothing is saved, loading stays on, and
                            // stocks that belong to batch 2 keep their current values instead of
                            // being blanked.
                            int sendCount = data.getInt("sendCount");
                            int index = data.getInt("index");

                            // First of two batches: update data but keep loading state
                            if (sendCount == 2 && index == 1) {
                                applyQuoteData(data, false, false);
                            } else {
                                applyQuoteData(data, true, false);
                                dataReceived = true;
                            }

                            if (sendCount == 2 && index == 1) {
                                int mSendCount = 2;  // more than 19 stocks
                                int mIndex = 2;
                                // Requests batch 2 of 2, so buildSymbolList selects rows from 19
                                // on.
                                requestQuotes(Boolean.TRUE, mSendCount, mIndex);
                            }
                            break;
                        }

                        // Failure messages retry with one full request (requestIndexQuotes), not
                        // the batched path. connectCount is reset to 0 before each user refresh
                        // and incremented after this check. Counts 0..5 therefore retry, six
                        // retries in all, and the seventh failure ends loading.
                        case 3:
                        case 5:
                        case 8: {

                            // reconnect when connecting to server failed
                            Log.d("", "jdoe connectCount=" + connectCount);
                            if (!suppressRefresh && connectCount < 6) {
                                Log.d("", "jdoe connectCount=" + connectCount);
                                // reconnect if connecting failed, connect 6 times max
                                requestIndexQuotes();
                            } else {
                                resetLoadingState();
                            }

                            // count for reconnecting
                            connectCount++;
                            break;
                        }
                        /**
                         * fetch stock quotes
                         */
                        case 212: {
                            requestIndexQuotes();
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                // Silently handle
            }

        }
    }

    // Fragment
    public static class StockPageFragment extends Fragment {

        public static StockPageFragment newInstance(int sectionNumber) {
            StockPageFragment fragment = new StockPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The root view is tagged "view_pager_key_" plus the section number formatted through
            // a string resource. updateDetailView looks pages up by that tag, so the two must
            // produce the same text.
            View rootView = inflater.inflate(2131492939, container,
                    false);

            // use tag flag to identify page in pager
            rootView.setTag("view_pager_key_" + getString(2131820813,
                    requireArguments().getInt("section_number")));

            // use different term
            if (AppConfig.altTitles) {

                ((TextView) rootView.findViewById(2131296925))
                        .setText(2131820918);
                ((TextView) rootView.findViewById(2131296929))
                        .setText(2131820919);
                ((TextView) rootView.findViewById(2131296927))
                        .setText(2131820919);
                ((TextView) rootView.findViewById(2131296973))
                        .setText(2131820829);

            } else {

                ((TextView) rootView.findViewById(2131296925))
                        .setText(2131820859);
                ((TextView) rootView.findViewById(2131296929))
                        .setText(2131820922);
                ((TextView) rootView.findViewById(2131296927))
                        .setText(2131820861);
                ((TextView) rootView.findViewById(2131296973))
                        .setText(2131820860);

            }

            return rootView;
        }
    }

    /**
     * Serves one StockPageFragment per entry in stockList.
     */
    public class StockPagerAdapter extends FragmentStatePagerAdapter {

        public StockPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a StockPageFragment with the page position as its lone argument.

            return StockPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Show number of pages
            int pages = 0;

            // The page count follows stockList, and is 0 before the list exists. After stockList
            // changes, the adapter must be notified before the pager shows the new count.
            if (MainLargeActivity.this.stockList != null) {
                pages = MainLargeActivity.this.stockList.size();
            }

            return pages;
        }

        @Override
        public int getItemPosition(Object object) {
            // returns POSITION_NONE to return every fragment within the pager to
            // be refreshed when invalidate() is called.
            return POSITION_NONE;
        }
    }

    /**
     * AppConfig.dp is set to 10 dp in pixels, rounded to the nearest pixel. For example, density
     * 2.75 gives 27.5 + 0.5 = 28. Consent and ads are set up before the interstitial request, and
     * the handler and stockList are created before anything that reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492897);

        // convert dp to px
        AppConfig.dp = (int) (this.getResources().getDisplayMetrics().density * 10 + 0.5f);

        // Set up the action bar.
        ActivityHelper.setupActionBar(this, 2131296612);

        // Initialize shared preferences helper and check app mode
        stockStore = new StockDataStore(this);
        // Mode 2 hands off to YStockMainActivity and returns before the ads, handler, list and
        // pager are created. Those fields stay null, which is why onDestroy touches the pager only
        // when useDefaultFlow is true.
        if (stockStore.getAppMode() == 2) {
            useDefaultFlow = false;
            openYStockMain();

            return;
        }

        // Continue with the normal flow
        useDefaultFlow = true;

        // AdMob SDK initialization must happen before loading ads
        initConsentAndAds();

        // Webview option: Used for displaying quotes inside the app
        // or loads quotes in the default web browser.
        AppConfig.useWebView = false;

        //admob
        initInterstitial();

        // set for very first lunch
        isFirstRun = true;

        // get rate state value
        rateState = stockStore.getRateState();

        // handler for quote results
        handler = new MainHandler(this);

        // stockList must exist before loadStockList fills it and before the adapter counts pages.
        stockList = new ArrayList();

        // load stock symbols and names
        loadStockList();

        // Initialize pager
        pagerAdapter = new StockPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(2131296431);
        viewPager.setAdapter(pagerAdapter);
        setPageChangeListener(viewPager);

        // initializing the count for reconnecting server
        connectCount = 0;

        // Initiate data retrieval with delay
        scheduleRefresh();
        getOnBackPressedDispatcher().addCallback(this, backCallback);

    }

    /**
     * Back is refused with a toast while a refresh is loading, so the activity is not finished
     * between batches.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (loading) {
                showBusyToast();
            } else {
                finish();
            }
            return;
        }
    };

    /**
     * suppressRefresh is set first so handler messages arriving during or after destruction only
     * reset the loading state.
     */
    @Override
    public void onDestroy() {
        // Set flag to prevent UI updates from background tasks
        suppressRefresh = true;

        // AdMob SDK
        if (adsEnabled && adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();

        // This runs only in the default flow; in mode 2, onCreate returned before the pager and
        // adapter were created.
        if (useDefaultFlow) {
            // Reset loading state and re-enable buttons
            resetLoadingState();

            // Save current page for restoration
            if (pagerAdapter.getCount() > 0) {
                int currentPos = viewPager.getCurrentItem();
                // The saved page is read back by restoreAndRefresh on the next start.
                if (currentPos >= 0 && currentPos < pagerAdapter.getCount()) {
                    stockStore.setLastPage(currentPos);
                }
            }
        }
    }

    /**
     * While the edit screen is in front, suppressRefresh keeps in-flight results from updating
     * this UI; onResume clears it. The result reaches onEditResult, which reloads on resultOk.
     */
    public void onEdit(View v) {

        // Don't update UI when going to Edit activity
        suppressRefresh = true;

        // create a Bundle object
        Bundle bundle = new Bundle();

        // pass in a string as key-value pair
        bundle.putString("page", pageKey);

        // create a new Intent/activity
        Intent intent = new Intent();

        // attach bundle to the Intent object
        intent.putExtras(bundle);
        intent.setClass(this, StockEditActivity.class);

        // start the new activity
        resultLauncher.launch(intent);

    }

    private void openBloomberg(){

        if (stockList.size() <= 0) {
            return;
        }

        int index = viewPager.getCurrentItem();
        // For example, "abc-d" becomes "ABC/D:US".
        String symbol = stockTable[index][AppConfig.numberColumn].toUpperCase().replace("-","/")+":US";

        //Bloomberg
        String bloombergUrl = "https://www.bloomberg.com/quote/"+symbol;

        // Web brower
        openWebPage(bloombergUrl, "Bloomberg");
    }
    private void openCnnMoney(){
        if (stockList.size() <= 0) {
            return;
        }

        int index = viewPager.getCurrentItem();
        // For example, "ABC-D" becomes "ABCD".
        String symbol = stockTable[index][AppConfig.numberColumn].replace("-","");

        //CNN Money
        String cnnMoneyUrl = "https://money.cnn.com/quote/quote.html?symb="+symbol;

        // Web brower
        openWebPage(cnnMoneyUrl, "CNN Money");
    }

    private void openYahooFinance(){

        if (stockList.size() <= 0) {
            return;
        }

        // Get current page index
        int index = viewPager.getCurrentItem();
        String ticker = stockTable[index][AppConfig.numberColumn];

        // Yahoo finance
        String yahooUrl = AppConfig.yahooFinanceUrl + ticker;

        // Web browser
        openWebPage(yahooUrl, "Yahoo");

    }

    private void openYahooSearch(){
        if (stockList.size() <= 0) {
            return;
        }

        // Get current page index
        int index = viewPager.getCurrentItem();
        String ticker = stockTable[index][AppConfig.numberColumn];

        // Yahoo
        String yahooUrl = AppConfig.yahooSearchUrl + ticker + "?p=" + ticker
                + "&.tsrc=fin-srch";

        // Web browser
        openWebPage(yahooUrl, "Yahoo");
    }

    public void openCombineChart(){
        // Don't open combine chart when there are no stocks
        if (stockList.size() <= 0) {
            return;
        }

        // Get current page index
        int index = viewPager.getCurrentItem();

        // Protect invalid index
        if (index > stockList.size()){
            return;
        }

        // create a Bundle object
        Bundle bundle = new Bundle();

        // stock symbol
        bundle.putString("stockNumber",
                stockTable[index][AppConfig.numberColumn]);

        // stock name
        bundle.putString("stockName",
                stockTable[index][AppConfig.nameColumn]);

        // stock type
        bundle.putString("stockType", stockTypes[index]);

        // from main page
        bundle.putString("page", pageKey);

        // pre-fetched values for chart line
        Map stockMap = (Map) stockList.get(index);
        // These are display strings, which may hold the "-" or "" placeholders set by
        // loadStockList or applyQuoteData.
        String strPrice = (String) stockMap
                .get("tvStrikePrice");
        String strYesterdayPrice = (String) stockMap
                .get("tvPrevClose");
        float stockPrice = PriceParser.parse(strPrice);
        float stockYesterdayPrice = PriceParser.parse(strYesterdayPrice);

        bundle.putFloat("tvStrikePrice", stockPrice);
        bundle.putFloat("mYesterdayPrice", stockYesterdayPrice);

        // create a new Intent/activity
        Intent intent = new Intent();

        // attach bundle to the Intent object
        intent.putExtras(bundle);
        intent.setClass(this, CombineChartActivity.class);

        // start the new activity
        resultLauncher.launch(intent);
    }

    /**
     * Click the Chart button
     *
     * @param view
     */
    public void onChart(View view) {
        showChartMenu(view);
    }

    private void showChartMenu(View anchor){
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenuInflater().inflate(R.menu.chart_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item){
                switch (item.getItemId()){
                    case R.id.million:
                        openCombineChart();
                        break;
                    case R.id.m_yahoo:
                        openYahooFinance();
                        break;
                    case R.id.m_LookUpStock:
                        openYahooSearch();
                        break;
                    case R.id.m_cnnmoney:
                        openCnnMoney();
                        break;
                    case R.id.bloomberg:
                        openBloomberg();
                        break;
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Click the Card button
     *
     * @param view
     */
    public void onNews(View view) {

        // Don't open card view when there are no stocks
        if (stockList.size() <= 0) {
            return;
        }

        // Get stock data from the pager
        int index = viewPager.getCurrentItem();
        Map stockMap = (Map) stockList.get(index);
        String stockNumber = (String) stockMap
                .get("tvStockNumber");
        String stockName = (String) stockMap
                .get("tvStockName");
        String stockType = stockTypes[index];

        // create a Bundle object
        Bundle bundle = new Bundle();

        // pass in a string as key-value pair
        bundle.putString("stockNumber", stockNumber);
        bundle.putString("stockName", stockName);
        bundle.putString("stockType", stockType);
        bundle.putInt("from", 0);

        // create a new Intent/activity
        Intent intent = new Intent();

        // attach bundle to the Intent object
        intent.putExtras(bundle);
        intent.setClass(this, StockNewsActivity.class);

        // start the new activity
        resultLauncher.launch(intent);

    }

    /**
     * Click the single stock button
     *
     * @param view
     */
    public void onSingleActivity(View view) {

        // Don't update UI when going to the single stock page
        suppressRefresh = true;

        if (stockList.size() <= 0) {
            return;
        }

        // Get current page index
        int index = viewPager.getCurrentItem();

        // create a new Intent/activity
        Intent intent = new Intent();

        // create a Bundle object
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber",
                stockTable[index][AppConfig.numberColumn]);
        bundle.putString("stockName",
                stockTable[index][AppConfig.nameColumn]);
        bundle.putString("stockType", stockTypes[index]);
        bundle.putString("page", pageKey);
        bundle.putFloat("tvStrikePrice", PriceParser.parse(
                (String) ((Map) stockList.get(index)).get("tvStrikePrice")));

        // attach bundle to the Intent object
        intent.putExtras(bundle);
        intent.setClass(this, SingleStockActivity.class);

        // start the new activity
        resultLauncher.launch(intent);
    }

    /**
     * Every screen launched through resultLauncher reports back to onEditResult, and only
     * AppConfig.resultOk leads to a reload and refresh. It is created as a field so it exists
     * before any launch.
     */
    private ActivityResultLauncher resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result)
    );

    @Override
    public void onResume() {
        // Reset suppress flag - activity can now receive updates
        suppressRefresh = false;
        super.onResume();

        if(adsEnabled && adManager != null) {
            adManager.resume();
        }
    }

    @Override
    public void onPause() {
        if (adsEnabled && adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    /**
     * Click the Refresh button
     *
     * @param view
     */
    public void onRefresh(View view) {

        if (loading) {
            return; // ignore while loading
        }

        // With no stocks there is nothing to request.
        if (stockList.size() <= 0) {
            return;
        }

        // initializing the count for reconnecting server
        connectCount = 0;
        try {
            // update stock list
            refreshQuotes();
        } catch (Exception e) {
            // ignore failures
        }
    }

    private void refreshQuotes() {

        // The count comes from the store, matching what buildSymbolList and requestIndexQuotes
        // read.
        int count = stockStore.getStockCount(pageKey);

        if (count <= 0) {
            return;
        }

        String msg_title = loadString(2131820982);
        String msg = loadString(2131820934);

        showLoading(msg_title, msg);

        // Above 19 stocks, quotes come in two sequential batches. Batch 1 is sent now, and the
        // handler requests batch 2 (message 211) only after batch 1 arrives. Loading stays on
        // between the two.
        if (count > 19) {
            int sendCount = 2; // more than 19 stocks
            int index = 1;

            requestQuotes(Boolean.FALSE, sendCount, index);
        } else {
            int sendCount = 1; // fits in one batch
            int index = 1;

            requestQuotes(Boolean.TRUE, sendCount, index);

        }
    }

    /**
     * A new request re-enables UI updates, even if a screen switch had suppressed them.
     */
    private void requestQuotes(Boolean closeDialog, int sendCount, int index) {
        // Reset flags for new request
        suppressRefresh = false;
        dataReceived = false;

        // Initiate new stock quote task
        String symbols = buildSymbolList(stockStore.getStockCount(pageKey), index);
        startQuoteTask(symbols, closeDialog, sendCount, index);
    }

    private void scheduleRefresh() {
        // Run refresh on UI thread after activity has stabilized
        runOnUiThread(() -> postDelayedRefresh());
    }

    private void runRefresh() {
        restoreAndRefresh();
    }

    /**
     * Called after each completed refresh. While rateState is below 169, the remind screen opens
     * and rateState is saved as 169. Later completed refreshes then go to openRateActivity, which
     * opens only when canShowRate allows. For example, a saved state of 0 shows the reminder once,
     * and the next refresh tries the rate screen.
     */
    private void openRateOrRemind() {

        // every x launches need to display rating dialog
        if (rateState < 169) {
            openRemindActivity();
        } else {
            openRateActivity();
        }
    }

    private void openRateActivity() {
        if (stockStore != null && stockStore.canShowRate()) {
            Intent intent = new Intent();
            intent.setClass(this, RateActivity.class);
            startActivity(intent);
        }
    }

    private void openRemindActivity() {
        rateState = 169; // reset counter
        if (stockStore != null) {
            stockStore.setRateState(rateState);

            // popup remind me later page
            Intent intent = new Intent();
            intent.setClass(this, RemindingActivity.class);
            startActivity(intent);
        }
    }

    // Shows the progress bar and disables the buttons while loading
    private void showLoading(String title, String message) {
        // loading gates onRefresh, the back button and several menu items until resetLoadingState
        // clears it.
        loading = true;
        disableButtons();

        ProgressBar pb = findViewById(2131296522);
        pb.setVisibility(View.VISIBLE);
        pb.setIndeterminate(true);
    }


    /**
     * Returns the bundle position whose symbol field equals symbol, or 100 when no position
     * matches; callers test for 100. "StockSize" says how many positions to scan, and a bundle
     * without it scans nothing and returns 100. If the symbol sits at position 3, its price is
     * stored under "3_" followed by the price field name.
     */
    private int findStockInBundle(Bundle bundle, String symbol, String type) {

        int numberOfElements = bundle.getInt("StockSize");
        int columnNum = AppConfig.numberColumn;
        int stockPosition = 100; // set illegal position

        String mSymbol = "";

        for (int i = 0; i < numberOfElements; i++) {

            mSymbol = bundle.getString(i + "_"
                    + AppConfig.stockFields[AppConfig.numberRow][columnNum]);

            if (mSymbol.equals(symbol)) {
                stockPosition = i;
                break;
            }
        }

        return stockPosition;
    }

    private String loadString(int resId) {
        return getString(resId);
    }

    /**
     * Builds the comma-separated symbol list for one batch. Every list starts with "^DJI" so the
     * header index comes back with each batch. The second argument is the batch index (1 or 2),
     * not the batch count. Batch 1 takes rows 0..18, at most 19 stocks, and batch 2 takes rows
     * from 19 on. With 25 stocks, batch 1 is "^DJI" plus rows 0..18 and batch 2 is "^DJI" plus
     * rows 19..24. With 5 stocks, batch 1 covers rows 0..4.
     */
    private String buildSymbolList(int stockCount, int batchIndex) {
        String symbols, symbol;
        int localMCount, firstRow, lastRow;

        symbols = "^DJI";
        if (batchIndex == 1) {
            localMCount = stockCount;
            if (localMCount < 19) {
                lastRow = localMCount - 1;
            } else {
                lastRow = 18;
            }
            firstRow = 0;
        } else {
            // stockCount - 20 plus the offset of 19 below gives stockCount - 1 as the last row. For
            // example, 25 stocks give 5 + 19 = 24, and 50 stocks give 30 + 19 = 49.
            localMCount = stockCount - 20;
            lastRow = localMCount;
            firstRow = 19;
            lastRow = firstRow + lastRow;
        }
        // The maxStocks bound keeps the loop inside stockTable even when the stored count is
        // larger than the table.
        for (int i = firstRow; i <= lastRow && i < AppConfig.maxStocks; i++) {
            symbol = stockTable[i][0];

            symbols += ",";
            symbols += symbol;
        }
        return symbols;
    }

    private void startQuoteTask(String stocks, Boolean closeDialog, int sendCount,
                                int index) {
        if (stocks.length() > 0) {
            StockBatchQuoteTask quoteTask = new StockBatchQuoteTask(handler, AppConfig.quoteMode,
                    AppConfig.quoteQueryType, stocks, closeDialog, sendCount, index);
            quoteTask.start();
        }

    }

    /**
     * Sends one request with "^DJI" plus every stored stock, up to maxStocks, with no batching.
     * Used for retries and message 212.
     */
    private void requestIndexQuotes() {
        // Reset flags for new request
        suppressRefresh = false;
        dataReceived = false;

        String symbols, symbol;

        int count = stockStore.getStockCount(pageKey);

        symbols = "^DJI";

        for (int i = 0; i < count; i++) {

            if (i >= AppConfig.maxStocks) {
                // Stops at the table size even if the stored count is larger.
                break;			// prevent invalid index
            }

            symbol = stockTable[i][0];
            symbols += ",";
            symbols += symbol;

        }

        startIndexTask(symbols, count);
    }

    private void startIndexTask(String stocks, int count) {
        if (stocks.length() > 0) {
            String urlTemplate = AppConfig.quoteUrlPrefix + stocks;
            String hint = AppConfig.quoteLabelPrefix + stocks;
            startIndexFetch(urlTemplate, hint);
        }
    }

    /**
     * Copies quote fields from quoteBundle into stockList for every stock. Bundle keys are
     * "<position>_<field name>", where position is the stock's slot in the bundle as returned by
     * findStockInBundle. With blankMissing true, stocks absent from the bundle are blanked; with false
     * they keep their values. isLastResult true marks the last result of a refresh: the detail view
     * is redrawn, the list is saved, loading ends and the rate or remind screen may open.
     */
    private void applyQuoteData(Bundle quoteBundle, boolean isLastResult, boolean blankMissing) {

        try {
            int mSymbolIndex, mStrikeIndex;
            int mChangeIndex, mChangePercentIndex, mTimeIndex;
            int mOpenIndex, mDayLowIndex, mDayHighIndex, mYesterdayIndex;
            int mCount, columnNum;

            NumberFormat numberFormat = NumberFormat.getInstance();

            // set the minimum number of digits
            numberFormat.setMinimumFractionDigits(2);

            // Points to pre-defined index/number-row/symbol columnn.
            columnNum = AppConfig.numberColumn;

            // "^DJI" leads every request, so the header is filled from any result that contains
            // it.
            mSymbolIndex = findStockInBundle(quoteBundle, "^DJI", "");
            if (mSymbolIndex != 100) {
                updateHeaderQuote(quoteBundle, mSymbolIndex);
            }

            mCount = stockList.size();
            for (int i = 0; i < mCount; i++) {

                // check element
                mSymbolIndex = findStockInBundle(quoteBundle, stockTable[i][0],
                        stockTypes[i]);

                // update text
                Map stockMap = (Map) stockList.get(i);
                // The identity fields are rewritten from stockTable on every update, so they
                // follow the current table even for stocks missing from the result.
                stockMap.put("tvStockNumber",
                        stockTable[i][0]);
                stockMap.put("tvStockType", stockTypes[i]);
                stockMap.put("tvStockName",
                        stockTable[i][1]);

                // A stock absent from this result only loses its values when blankMissing is set. Day
                // values fall back to "-" and quote values to "".
                if (mSymbolIndex == 100) {

                    if (blankMissing) {

                        stockMap.put("tvTime", "");
                        stockMap.put("tvChangePercent", "");
                        stockMap.put("tvStrikePrice", "");
                        stockMap.put("tvChange", "");

                        stockMap.put("tvDayLow", "-");
                        stockMap.put("tvDayHigh", "-");
                        stockMap.put("tvOpen", "-");

                    }// end of if no data
                } else {

                    mStrikeIndex = mSymbolIndex;
                    mChangeIndex = mSymbolIndex;
                    mChangePercentIndex = mSymbolIndex;
                    mTimeIndex = mSymbolIndex;
                    mOpenIndex = mSymbolIndex;
                    mDayLowIndex = mSymbolIndex;
                    mDayHighIndex = mSymbolIndex;
                    mYesterdayIndex = mSymbolIndex;

                    Map map = (Map) stockList.get(i);

                    //mStrikeIndex
                    if (quoteBundle.getString(
                            mStrikeIndex
                                    + "_"
                                    + AppConfig.stockFields[AppConfig.priceRow][columnNum])
                            .equals("")) {
                        map.put("tvStrikePrice", "");
                    } else {
                        map.put("tvStrikePrice", quoteBundle.getString(
                                mStrikeIndex
                                        + "_"
                                        + AppConfig.stockFields[AppConfig.priceRow][columnNum]));
                    }

                    //mChangeIndex
                    if (quoteBundle.getString(
                            mChangeIndex
                                    + "_"
                                    + AppConfig.stockFields[AppConfig.changeRow][columnNum])
                            .equals("")) {
                        map.put("tvChange", "");
                    } else {
                        map.put("tvChange", quoteBundle.getString(
                                mChangeIndex
                                        + "_"
                                        + AppConfig.stockFields[AppConfig.changeRow][columnNum]));
                    }

                    // mChangePercentIndex
                    if (quoteBundle.getString(
                            mChangePercentIndex
                                    + "_"
                                    + AppConfig.stockFields[AppConfig.changePercentRow][columnNum])
                            .equals("")) {
                        map.put("tvChangePercent", "");
                    } else {
                        map.put("tvChangePercent", quoteBundle
                                .getString(mChangePercentIndex
                                        + "_"
                                        + AppConfig.stockFields[AppConfig.changePercentRow][columnNum]));
                    }

                    // mTimeIndex
                    if ("".equals(quoteBundle.getString(mTimeIndex + "_"
                            + AppConfig.stockFields[AppConfig.timeRow][columnNum]))) {
                        map.put("tvTime", "");
                    } else {
                        map.put("tvTime", quoteBundle
                                .getString(mTimeIndex
                                        + "_"
                                        + AppConfig.stockFields[AppConfig.timeRow][columnNum]));
                    }

                    // mOpenIndex
                    if ("".equals(quoteBundle.getString(mOpenIndex + "_"
                            + AppConfig.stockFields[AppConfig.openRow][columnNum]))) {
                        map.put("tvOpen", "-");
                    } else {
                        map.put("tvOpen", quoteBundle.getString(mOpenIndex + "_"
                                + AppConfig.stockFields[AppConfig.openRow][columnNum]));
                    }

                    // mDayLowIndex
                    if ("".equals(quoteBundle.getString(mDayLowIndex + "_"
                            + AppConfig.stockFields[AppConfig.dayLowRow][columnNum]))) {
                        map.put("tvDayLow", "-");
                    } else {
                        map.put("tvDayLow", quoteBundle.getString(mDayLowIndex + "_"
                                + AppConfig.stockFields[AppConfig.dayLowRow][columnNum]));
                    }

                    // mDayHighIndex
                    if ("".equals(quoteBundle.getString(mDayHighIndex + "_"
                            + AppConfig.stockFields[AppConfig.dayHighRow][columnNum]))) {
                        map.put("tvDayHigh", "-");
                    } else {
                        map.put("tvDayHigh", quoteBundle.getString(mDayHighIndex + "_"
                                + AppConfig.stockFields[AppConfig.dayHighRow][columnNum]));
                    }

                    // mYesterdayIndex
                    map.put("tvPrevClose", quoteBundle
                            .getString(mYesterdayIndex
                                    + "_"
                                    + AppConfig.stockFields[AppConfig.prevCloseIndex][columnNum]));

                }

            }// end of for loop

            // Saving only after the last result means a half-finished two-batch refresh is never
            // persisted.
            if (isLastResult) {

                updateDetailView();
                saveStockList();

            }// end of if isLastResult

        } catch (Exception e) {
        }

        // last result of this refresh: end loading
        if (isLastResult) {

            // This sits outside the try, so loading ends and the buttons come back even when
            // reading a field throws and the loop is cut short. For example, a missing key makes
            // getString return null.
            resetLoadingState();

            // every x launches need to display rating dialog
            openRateOrRemind();
        }


    }

    /**
     * Fills the header from the "^DJI" quote at bundle position dijIndex. A change starting with
     * "+" shows as "△" plus the rest, in green. One starting with "-" and longer than one
     * character shows as "▽" plus the rest, in red. A lone "-" stays as it is, in black. For
     * example, "+12.5" with percent "0.3" shows "△12.5" and "+0.3%".
     */
    public void updateHeaderQuote(Bundle quoteBundle, int dijIndex) {
        try {
            int columnNum = AppConfig.numberColumn;
            String prefix = dijIndex + "_";
            String[][] fields = AppConfig.stockFields;

            // Display index price
            TextView priceView = findViewById(2131296920);
            String strPrice = quoteBundle.getString(prefix + fields[AppConfig.priceRow][columnNum]);
            priceView.setText(strPrice == null || "".equals(strPrice) ? "-" : strPrice);

            // Display index change
            TextView changeView = findViewById(2131296918);
            String strChange = quoteBundle.getString(prefix + fields[AppConfig.changeRow][columnNum]);
            // mSign records which branch ran, so the percent below gets a "+" only for a rising
            // change.
            int mSign = 0; // 0 0r -, 1 +, 2 -
            int mColor = Color.BLACK;

            if (strChange != null && !"".equals(strChange)) {
                if (strChange.startsWith("+")) {
                    strChange = "\u25B3" + strChange.substring(1, strChange.length());
                    mColor = Color.rgb(0, 128, 0);
                    mSign = 1;
                } else if (strChange.startsWith("-") && strChange.length() > 1) {
                    strChange = "\u25BD" + strChange.substring(1, strChange.length());
                    mColor = Color.RED;
                    mSign = 2;
                }
            } else {
                strChange = "-";
            }

            changeView.setTextColor(mColor);
            changeView.setText(strChange);

            // Display index change percent
            TextView rateView = findViewById(2131296919);
            String strChangePercent = quoteBundle.getString(prefix + fields[AppConfig.changePercentRow][columnNum]);
            // A negative percent carries its own sign. An empty or missing percent shows "-".
            String strRate = strChangePercent != null && !"".equals(strChangePercent) && strChangePercent.length() > 0
                    ? (mSign == 1 ? "+" + strChangePercent : strChangePercent) + "%" : "-";

            rateView.setTextColor(mColor);
            rateView.setText(strRate);
        } catch (Exception e) {
        }
    }

    private void loadStockList() {

        String stockNameAndType;
        String[] symbolArray;

        // Load entire list once
        int count = stockStore.getStockCount(pageKey);

        // Initialize stock list
        stockList.clear();

        // Initialize stock table with empty values
        for (int i = 0; i < AppConfig.maxStocks; i++) {
            // Every row is cleared first so rows beyond a shorter new list do not keep symbols
            // from the previous load.
            stockTable[i][0] = "";
            stockTable[i][1] = "";
            stockTypes[i] = "";
        }

        if (count > 0) {
            // Get complete stock info string; format: type;symbol;name;price;change
            stockNameAndType = stockStore.getStockList(pageKey);
            // Split into individual stock entries
            symbolArray = stockNameAndType.split("@@");
            String[] parts;

            int stockCount = symbolArray.length;
            String stockType, stockNum, stockName, strPrice, strChange;

            // At most maxStocks entries are loaded; any further entries in the stored string are
            // ignored.
            for (int j = 0, i = 0; j < stockCount && i < AppConfig.maxStocks; j++, i++) {
                // Split into symbol and name: type;symbol;name;price;change
                parts = (symbolArray[j]).split(";");

                // String.split drops trailing empty fields, so each entry needs a non-empty price
                // and change to yield five parts. saveStockList stores "-" for empty values for
                // this reason.
                stockType = parts[0];   // index 0
                stockNum = parts[1];    // index 1
                stockName = parts[2];   // index 2
                strPrice = parts[3];    // index 3
                strChange = parts[4];   // index 4

                // Initialize defaults
                if (strPrice.equals("")) {
                    strPrice = "-";
                }

                if (strChange.equals("")) {
                    strChange = "-";
                }

                stockTable[i][0] = stockNum;
                stockTable[i][1] = stockName;
                stockTypes[i] = stockType;

                // Create stock map entry (will be updated with quote data)
                Map<String, String> temp = new HashMap<>();
                temp.put("tvStockNumber", stockNum);
                temp.put("tvStockType", stockType);
                temp.put("tvStockName", stockName);
                temp.put("tvTime", "-");
                temp.put("tvStrikePrice", strPrice);
                temp.put("tvChange", strChange);
                temp.put("tvDayLow", "-");
                temp.put("tvDayHigh", "-");
                temp.put("tvOpen", "-");
                temp.put("tvPrevClose", "-");

                stockList.add(temp);

            }// for loop
        }// if count
    }

    // AdMob method
    /**
     * Gathers consent and initializes the ads SDK once ads may be requested.
     */
    private void initConsentAndAds() {

        adContainer = findViewById(2131296566);

        consentManager = ConsentManager.getInstance(getApplicationContext());
        consentManager.gatherConsent(this, error -> onConsentUpdated(error));

        // Consent from an earlier session may already allow ads, so they are requested now.
        // Otherwise onConsentUpdated requests them once consent has been gathered.
        if (consentManager.canRequestAds()) {
            requestAds();
        }
        // The global layout listener fires on every layout pass; onLayoutReady acts only on the
        // first.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutReady());
    }

    private void requestAds() {
        // getAndSet lets requestAds run once, although both the immediate check and the consent
        // callback call it.
        if (adsRequested.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this, status -> onAdsInitialized(status));
        // When layout has already happened, this loads the ad once consent arrives.
        if (layoutReady.get()) {
            loadInterstitial();
        }
    }

    private void onConsentUpdated(FormError error) {
        if (consentManager.canRequestAds()) {
            requestAds();
        }
    }

    private void onLayoutReady() {
        // On the first layout, the ad loads here if consent already allows it. Otherwise
        // requestAds loads it later.
        if (!layoutReady.getAndSet(true) && consentManager.canRequestAds()) {
            loadInterstitial();
        }
    }

    private static void onAdsInitialized(InitializationStatus status) {
        // SDK initialized. No further action needed here.
    }

    private void onEditResult(ActivityResult result) {

        int resultCode = result.getResultCode();

        if (resultCode == AppConfig.resultOk) {

            // The position is taken before reloading so the user stays on the same page where
            // possible.
            int oldIndex = viewPager.getCurrentItem();

            // update stock list
            loadStockList();

            // refresh pager
            pagerAdapter.notifyDataSetChanged();
            viewPager.invalidate();

            if (pagerAdapter.getCount() > 0) {
                viewPager.setVisibility(View.VISIBLE);

                // Clamp index to valid range
                if (oldIndex >= pagerAdapter.getCount()) {
                    // Clamps to the last page when the list shrank. For example, position 4 with 3
                    // pages left becomes 2.
                    oldIndex = pagerAdapter.getCount() - 1;
                }
                viewPager.setCurrentItem(oldIndex);
            } else {
                viewPager.setVisibility(View.INVISIBLE);
            }

            // Update detail view directly (ViewPager listener won't fire automatically)
            updateDetailView();

            // Refresh is triggered directly since we're in the same activity
            connectCount = 0;
            refreshQuotes();
        }
    }

    private void setPageChangeListener(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position){
                // Redraws details for the newly selected page.
                updateDetailView();
            }
        });
    }

    /**
     * Refreshes the detail view with current stock data. Updates all text fields and
     * styling based on stock change direction.
     */
    public void updateDetailView() {
        int index = viewPager.getCurrentItem();

        try {
            if (stockList != null) {

                int size = stockList.size();

                // Guard against invalid index
                if (index >= size || index < 0) {
                    return;
                }

                Map m = (Map) stockList.get(index);

                String stockType = (String) m.get("tvStockType");
                String stockNumber = (String) m.get("tvStockNumber");
                String stockName = (String) m.get("tvStockName");
                String strPrice = (String) m.get("tvStrikePrice");
                String strChange = (String) m.get("tvChange");
                String strChangePercent = (String) m.get("tvChangePercent");
                String strTime = (String) m.get("tvTime");
                String strOpen = (String) m.get("tvOpen");
                String strDayLow = (String) m.get("tvDayLow");
                String strDayHigh = (String) m.get("tvDayHigh");

                // This must match the tag StockPageFragment sets on its root view. If that page
                // view has not been created yet, view is null, the first lookup throws, and the
                // catch leaves the screen unchanged.
                String pagerViewKey = "view_pager_key_" + index;

                View view = viewPager.findViewWithTag(pagerViewKey);

                // set pager title
                changeDetailTitle(view);

                // Show page indicator "1/20" at top
                TextView pageIndicator = view.findViewById(2131296979);
                pageIndicator.setText((index + 1) + "/" + stockList.size());

                TextView text;
                text = view.findViewById(2131296931);

                // Display ticker symbol
                text.setText(StockFormatter.format(stockNumber, stockType));

                // Display stock name
                text = view.findViewById(2131296923);
                text.setText(stockName);

                // Display price
                text = view.findViewById(2131296930);
                text.setText(strPrice);

                int mColor = Color.BLACK;
                int mSign = 0; // 0 0r -, 1 +, 2 -

                // The same sign rules as the header apply: "+" becomes "△" in green, "-" with more
                // characters becomes "▽" in red, and anything else stays black.
                if (!"".equals(strChange)) {

                    if (strChange != null && strChange.startsWith("+")) {

                        strChange = "\u25B3" + strChange.substring(1, strChange.length());

                        mColor = Color.rgb(0, 128, 0);
                        mSign = 1;

                    } else if (strChange != null && strChange.startsWith("-") && strChange.length() > 1) {

                        strChange = "\u25BD" + strChange.substring(1, strChange.length());

                        mColor = Color.RED;
                        mSign = 2;

                    }

                } else {
                    strChange = "-";
                }

                // Check if change percent is available
                String strRate;
                // Without a usable percent, both the change and the rate show "-" in black, even
                // if a change value exists.
                if (strChangePercent != null && !"".equals(strChangePercent)
                        && !"-".equals(strChangePercent)) {
                    if (mSign == 1) {
                        strRate = "+" + strChangePercent + "%";
                    } else {
                        strRate = strChangePercent + "%";
                    }
                } else {
                    strChange = "-";
                    strRate = strChange; // no percent change available
                    mColor = Color.BLACK;
                }

                TextView changeView = view.findViewById(2131296918);
                changeView.setTextColor(mColor);
                changeView.setText(strChange);

                TextView rateView = view.findViewById(2131296922);
                rateView.setTextColor(mColor);
                rateView.setText(strRate);

                text = view.findViewById(2131296924);
                text.setText(strTime);

                // display open price
                text = view.findViewById(2131296928);
                text.setText(strOpen);

                // Display day low
                text = view.findViewById(2131296926);
                text.setText(strDayLow);

                // Display day high
                text = view.findViewById(2131296972);
                text.setText(strDayHigh);

                // Nav arrow shown when a next page exists
                ImageView nextArrow = view.findViewById(2131296385);

                // Nav arrow shown when a previous page exists
                ImageView prevArrow = view.findViewById(2131296378);

                // Update navigation arrows and preview text based on page position
                int nextIndex = index + 1; // Index for accessing next stock data

                // 2131296946 holds the next stock's symbol and 2131296933 the previous one's, and
                // each is blanked where that neighbour does not exist. nextIndex reads
                // stockTable, which mirrors stockList row for row, so index + 1 is a filled row
                // whenever index < size - 1.
                if (size == 1) {
                    // Single stock: no navigation
                    ((TextView) view.findViewById(2131296946)).setText("");
                    ((TextView) view.findViewById(2131296933)).setText("");
                    prevArrow.setVisibility(View.INVISIBLE);
                    nextArrow.setVisibility(View.INVISIBLE);
                } else if (index == 0) {
                    // First page: only a next page
                    ((TextView) view.findViewById(2131296946)).setText(
                            StockFormatter.format(
                                    stockTable[nextIndex][0],
                                    stockTypes[nextIndex]));
                    ((TextView) view.findViewById(2131296933)).setText("");
                    prevArrow.setVisibility(View.INVISIBLE);
                    nextArrow.setVisibility(View.VISIBLE);
                } else if (index == size - 1) {
                    // Last page: only a previous page
                    ((TextView) view.findViewById(2131296946)).setText("");
                    ((TextView) view.findViewById(2131296933)).setText(
                            StockFormatter.format(
                                    stockTable[index - 1][0],
                                    stockTypes[index - 1]));
                    prevArrow.setVisibility(View.VISIBLE);
                    nextArrow.setVisibility(View.INVISIBLE);
                } else {
                    // Middle page: can go both directions
                    ((TextView) view.findViewById(2131296933)).setText(
                            StockFormatter.format(
                                    stockTable[index - 1][0],
                                    stockTypes[index - 1]));
                    ((TextView) view.findViewById(2131296946)).setText(
                            StockFormatter.format(
                                    stockTable[nextIndex][0],
                                    stockTypes[nextIndex]));
                    prevArrow.setVisibility(View.VISIBLE);
                    nextArrow.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    public void changeDetailTitle(View view) {

        // use different term
        if (AppConfig.altTitles) {

            ((TextView) view.findViewById(2131296925))
                    .setText(2131820918);
            ((TextView) view.findViewById(2131296929))
                    .setText(2131820919);
            ((TextView) view.findViewById(2131296927))
                    .setText(2131820919);
            ((TextView) view.findViewById(2131296973))
                    .setText(2131820829);

        } else {

            ((TextView) view.findViewById(2131296925))
                    .setText(2131820859);
            ((TextView) view.findViewById(2131296929))
                    .setText(2131820922);
            ((TextView) view.findViewById(2131296927))
                    .setText(2131820861);
            ((TextView) view.findViewById(2131296973))
                    .setText(2131820860);

        }
    }

    /**
     * Writes stockList back in loadStockList's format, each entry ending in "@@"; split ignores
     * the final trailing separator on reload. Entries with an empty symbol are skipped. Only type,
     * symbol, name, price and change are kept, so time, open, low and high reload as "-".
     */
    private void saveStockList() {

        String mStockNumber, mStockName, mStringPrice, mStringChange;
        String mStockListString, mStockType;

        mStockListString = "";


        int mCount = stockList.size();

        for (int i = 0; i < mCount; i++) {

            Map stockMap = (Map) stockList.get(i);
            mStockNumber = (String) stockMap.get("tvStockNumber");
            mStockName = (String) stockMap.get("tvStockName");
            mStringPrice = (String) stockMap.get("tvStrikePrice");
            mStringChange = (String) stockMap.get("tvChange");
            mStockType = stockTypes[i];

            if (!mStockNumber.equals("")) {

                // An empty price or change would be a trailing empty field that split(";") drops
                // on reload, so "-" is stored instead.
                if (mStringPrice.equals("")) {
                    mStringPrice = "-";
                }
                if (mStringChange.equals("")) {
                    mStringChange = "-";
                }

                mStockListString += mStockType + ";" + mStockNumber + ";" + mStockName + ";" + mStringPrice
                        + ";" + mStringChange + "@@";
            }
        }

        stockStore.setStockList(pageKey, mStockListString);
    }

    /**
     * Also called from onDestroy and when a suppressed result arrives, so loading never stays on.
     */
    private void resetLoadingState() {
        loading = false;
        enableButtons();

        ProgressBar pb = findViewById(2131296522);
        pb.setVisibility(View.GONE);
    }

    private void showBusyToast() {
        Toast.makeText(this,
                        2131820934,
                        Toast.LENGTH_LONG)
                .show();
    }

    private void restoreAndRefresh() {
        // Restore last viewed page
        if (pagerAdapter.getCount() > 0) {
            int lastPos = stockStore.getLastPage();
            // The saved page is checked against the current count because the list may have shrunk
            // since it was saved.
            if (lastPos >= 0 && lastPos < pagerAdapter.getCount()) {
                viewPager.setCurrentItem(lastPos);
            }
            updateDetailView();
        }

        // Start refresh after brief delay
        refreshQuotes();
    }

    private void postDelayedRefresh() {
        Handler delayHandler = new Handler();

        // new Handler() binds to the calling thread's looper. scheduleRefresh posts this from the
        // UI thread, so runRefresh runs there 300 ms later, after onCreate has returned.
        delayHandler.postDelayed(() -> runRefresh(), 300);
    }

    private void loadInterstitial() {
        // The null check keeps the two load paths from creating a second AdManager.
        if (adsEnabled && adManager == null) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    private void openCnbc(){
        // web link
        String cnbc = "https://www.cnbc.com/pre-markets/";

        // web brower
        openWebPage(cnbc, "CNBC");

    }

    private void openStockWebsite(){
        // Open reference site activity
        Intent intent =
                new Intent();
        intent.setClass(this,
                StockWebSiteActivity.class);

        // start the new activity
        resultLauncher.launch(intent );
    }

    public void initInterstitial() {

        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(
                this,
                getString(2131820643), //ad_inter_id
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The stored ad is cleared on dismissal or on failure to show, so the
                        // field only ever holds an ad that has not yet been shown.
                        MainLargeActivity.this.interstitialAd = interstitialAd;

                        // Set callback for when ad is dismissed or fails to show
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Ad dismissed - clear reference so device can free memory
                                MainLargeActivity.this.interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Ad failed - clear reference, no cleanup needed
                                MainLargeActivity.this.interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Ad showing successfully - no action needed
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Ad failed to load - clear reference to free memory
                        interstitialAd = null;
                    }
                });
    }

    private void showConsentForm() {
        // Display the consent options form.
        consentManager.showPrivacyOptionsForm(
                MainLargeActivity.this,
                this::showConsentError);
    }

    private void showConsentError(FormError error) {
        if (error != null) {
            Toast.makeText(MainLargeActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    private void openWebPage(String url, String caption){

        if (AppConfig.useWebView) {

            // create a Bundle object
            Bundle bundle = new Bundle();

            // pass in a string as key-value pair
            bundle.putString("url", url);
            bundle.putString("company", caption);
            bundle.putBoolean("enableAdmob", false);
            bundle.putBoolean("isJavaScript", true);
            bundle.putBoolean("buttonLayoutVisibility", false);

            // create a new Intent/activity
            Intent intent = new Intent();

            // attach bundle to the Intent object
            intent.putExtras(bundle);
            intent.setClass(this,
                    YWebViewActivity.class);

            // start the new activity
            startActivity(intent);
        } else {

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW)
                        .addCategory(
                                Intent.CATEGORY_BROWSABLE).setData(
                                Uri.fromParts("http", "", null));

                Intent viewerIntent = new Intent().setAction(
                                Intent.ACTION_VIEW)
                        .addCategory(
                                Intent.CATEGORY_BROWSABLE)
                        .setData(
                                Uri.parse(url));

                // The selector lets only activities that handle browsable http views resolve the
                // URL, so it opens in a browser. Failures to start, such as no browser present,
                // are dropped.
                viewerIntent.setSelector(intent);
                startActivity(viewerIntent);
            } catch (Exception e) {
            }

        }
    }
    private void openWorldNews() {

        // create a Bundle object
        Bundle bundle = new Bundle();

        // pass in a string as key-value pair
        bundle.putString("stockNumber", "world");
        bundle.putString("stockName", getString(2131820879));
        bundle.putString("stockType", "world");
        bundle.putInt("from", 1);

        // create a new Intent/activity
        Intent intent = new Intent();

        // attach bundle to the Intent object
        intent.putExtras(bundle);
        intent.setClass(this, StockNewsActivity.class);

        // start the new activity
        resultLauncher.launch(intent);

    }

    private void openExchangeRate(){
        // create a new Intent/activity
        Intent intent = new Intent();

        intent.setClass(this,
                ExchangeRateActivity.class);

        // start the new activity
        resultLauncher.launch(intent);

    }

    private void openBlog(){
        // customized reference site
        Intent intent =
                new Intent();
        intent.setClass(this,
                BlogActivity.class);

        // start the new activity
        resultLauncher.launch(intent );
    }

    private void openMarketHolidays(){
        String holidays = "https://www.insider-monitor.com/market-holidays.html";

        openWebPage(holidays, "Insider Monitor");
    }


    private void startIndexFetch(String urlTemplate, String hint) {
        quoteFetcher = new StockQuoteTask(handler, urlTemplate, AppConfig.quoteMode,
                AppConfig.quoteQueryType, hint);
        quoteFetcher.start();
    }

    private void openStockIndices() {
        // Open stock indices activity
        Intent intent =
                new Intent();
        intent.setClass(this,
                StockIndicesMainActivity.class);

        // start the new activity
        resultLauncher.launch(intent );
    }

    /**
     * Saving mode 2 makes the next onCreate redirect straight to YStockMainActivity.
     */
    private void openYStockMain() {
        // Save app mode to shared preferences
        stockStore.setAppMode(2);

        // Open new YStock main page
        Intent intent = new Intent(this, YStockMainActivity.class);
        startActivity(intent);
        finish(); // Close MainActivity
    }


    private void showOptionsDialog() {
        // Create options dialog with activity context and stockStore for persistence
        OptionsDialog dialog = new OptionsDialog(
                this,
                stockStore,
                2131821025);
        dialog.show();
    }

    /**
     * Shows popup menu with app options.
     */
    public void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.main_popup_menu, popup.getMenu());

        // Show consent options only when they are required
        popup.getMenu().findItem(R.id.consent).setVisible(consentManager.isPrivacyOptionsRequired());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item){
                switch (item.getItemId()){
                    case R.id.consent:
                        showConsentForm();
                        break;
                    case R.id.blog:
                        openBlog();
                        break;
                    case R.id.m_news:
                        openWorldNews();
                        break;
                    case R.id.website:
                        openStockWebsite();
                        break;
                    case R.id.indices:
                        // Leaving for the indices screen is refused while loading, and results are
                        // suppressed while it is in front.
                        if (loading) {
                            showBusyToast();
                        } else {
                            suppressRefresh = true;
                            openStockIndices();
                        }
                        break;
                    case R.id.switch_mode:
                        if (loading) {
                            showBusyToast();
                            break;
                        }
                        suppressRefresh = true;
                        openExchangeRate();
                        break;
                    case R.id.cnbc:
                        openCnbc();
                        break;
                    case R.id.reset:
                        if (!loading) {
                            openYStockMain();
                        } else {
                            showBusyToast();
                        }
                        break;
                    case R.id.holidays:
                        openMarketHolidays();
                        break;
                    case R.id.mOptions:
                        showOptionsDialog();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * The three arrays are parallel: buttonIds[k] pairs with disabledBackgrounds[k] and
     * enabledBackgrounds[k].
     */
    int[] buttonIds = {2131296396, 2131296371, 2131296393};
    int[] disabledBackgrounds = {2131230983, 2131230965, 2131230977};
    int[] enabledBackgrounds = {2131230984, 2131230966, 2131230978};

    private void disableButtons() {
        int i = 0;

        for (int buttonId : buttonIds) {
            Button btn = findViewById(buttonId);
            if (btn != null) {
                btn.setEnabled(false);
                btn.setBackgroundResource(disabledBackgrounds[i]);
                i++;
            }
        }
    }

    private void enableButtons() {
        int i = 0;

        for (int buttonId : buttonIds) {
            Button btn = findViewById(buttonId);
            if (btn != null) {
                btn.setEnabled(true);
                btn.setBackgroundResource(enabledBackgrounds[i]);
                i++;
            }
        }
    }
}
