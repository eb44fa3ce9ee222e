/*
 * Keeps one row map per entry of PAIRS, in fixed order and seeded with "-", bound through a
 * SimpleAdapter. refreshRates joins all pairs into one comma-separated request, whose reply
 * reaches MessageHandler on the main thread. Message 1 copies the matching rows in and message 5
 * shows a connection toast; both clear the loading flag that blocks overlapping refreshes.
 */
package com.lorrilix.yourstock.currency;

import util.ActivityHelper;
import util.AppConfig;

import app.quotes.StockQuoteTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists currency pairs with their rates, fetched in one multi-symbol quote request; the refresh
 * button fetches them again.
 */
public class ExchangeRateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Index i here is also row i of rateItems, and applyRates relies on that order.
     */
    private static final String[] PAIRS = {"EURUSD=X", "USDJPY=X", "GBPUSD=X", "USDCNY=X", "AUDUSD=X", "USDCAD=X"};

    // Copied into the result bundle by StockQuoteTask; this screen has one kind of request.
    private static final int QUERY_TYPE_RATES = 0;

    private MessageHandler messageHandler;
    /**
     * Maps with "pair", "rate", "change" and "time". The adapter reads them in place, so any
     * change needs notifyDataSetChanged.
     */
    private List rateItems;
    private SimpleAdapter rateAdapter;
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_rate);
        ActivityHelper.setupLayout(this, R.id.exchange_rate_layout);

        messageHandler = new MessageHandler();

        Button refreshButton = (Button) findViewById(R.id.exchange_refresh);
        refreshButton.setOnClickListener(this);

        rateItems = new ArrayList();
        for (String pair : PAIRS) {
            Map item = new HashMap();
            // "EURUSD=X" is shown as "EUR/USD".
            item.put("pair", pair.substring(0, 3) + "/" + pair.substring(3, 6));
            item.put("rate", "-");
            item.put("change", "-");
            item.put("time", "-");
            rateItems.add(item);
        }
        // from and to line up by position: pair, time, rate, change.
        rateAdapter = new SimpleAdapter(this, rateItems, R.layout.exchange_rate_row,
                new String[]{"pair", "time", "rate", "change"},
                new int[]{R.id.exchange_pair, R.id.exchange_time, R.id.exchange_rate, R.id.exchange_change});
        ((ListView) findViewById(R.id.exchange_list)).setAdapter(rateAdapter);

        refreshRates();
    }

    @Override
    public void onBackPressed() {
        setResult(AppConfig.RESULT_BACK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Ignored while loading, so requests cannot overlap.
        if (loading) return;
        if (v.getId() == R.id.exchange_refresh)
            refreshRates();
    }

    private void refreshRates() {
        loading = true;
        ((ProgressBar) findViewById(R.id.exchange_progress)).setVisibility(View.VISIBLE);
        // For example "EURUSD=X,USDJPY=X,...", with all six symbols in one request.
        String symbols = TextUtils.join(",", PAIRS);
        new StockQuoteTask(messageHandler, AppConfig.QUOTE_URL + symbols, AppConfig.QUERY_MODE_MULTI,
                QUERY_TYPE_RATES, symbols).start();
    }

    private void hideProgress() {
        // Clearing loading is what lets the refresh button work again.
        loading = false;
        ((ProgressBar) findViewById(R.id.exchange_progress)).setVisibility(View.GONE);
    }

    /**
     * Fills each pair's row from the result row "<j>_" whose symbol matches it. Pairs missing
     * from the answer keep their previous values.
     */
    private void applyRates(Bundle data) {
        String[][] keys = AppConfig.MULTI_COLUMNS;
        // A missing "StockSize" reads as 0, so nothing changes and the rows keep their values.
        int size = data.getInt("StockSize");
        for (int i = 0; i < PAIRS.length; i++) {
            // Reply rows are matched by symbol, not by position, so their order in the reply does
            // not matter; the first match wins.
            for (int j = 0; j < size; j++) {
                String prefix = j + "_";
                if (!PAIRS[i].equals(data.getString(prefix + keys[AppConfig.MULTI_SYMBOL][0])))
                    continue;
                Map item = (Map) rateItems.get(i);
                item.put("rate", orDash(data.getString(prefix + keys[AppConfig.MULTI_PRICE][0])));
                String change = orDash(data.getString(prefix + keys[AppConfig.MULTI_CHANGE][0]));
                String percent = data.getString(prefix + keys[AppConfig.MULTI_CHANGE_PERCENT][0]);
                // The percent is appended only when present. Change "-0.0012" with percent "-0.10"
                // gives "-0.0012 (-0.10%)", and a missing change with that percent gives "-
                // (-0.10%)".
                if (percent != null && !percent.equals(""))
                    change += " (" + percent + "%)";
                item.put("change", change);
                item.put("time", orDash(data.getString(prefix + keys[AppConfig.MULTI_TIME][0])));
                break;
            }
        }
        // Called even when nothing matched; the rows then redraw unchanged.
        rateAdapter.notifyDataSetChanged();
    }

    private static String orDash(String value) {
        // Both null and "" become "-", the same placeholder the rows start with.
        return (value == null || value.equals("")) ? "-" : value;
    }

    public class MessageHandler extends Handler {

        public MessageHandler() {
            // Bound to the main looper, so the task's results touch the views on the UI thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 1 and 5 are ignored.
            switch (msg.what) {
                case 1:
                    applyRates(msg.getData());
                    hideProgress();
                    break;
                case 5:
                    hideProgress();
                    Toast.makeText(ExchangeRateActivity.this, R.string.cannot_connect_to_server,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
