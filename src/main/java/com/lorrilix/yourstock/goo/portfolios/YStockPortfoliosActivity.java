/*
 * Builds one flat list of maps for pages "1" to "3" from StockStore and shows it with a single
 * SimpleAdapter and one row layout. A header map carries only the "header" key, while a stock map
 * carries the other four keys. bindView hides whichever views a map lacks, so one layout serves
 * both kinds of row. themeMode is read once in onCreate and then used both for the screen
 * background and for the text colours in bindView.
 */
package com.lorrilix.yourstock.goo.portfolios;

import storage.StockConstants;
import storage.StockStore;

import util.ActivityHelper;
import util.PriceParser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the list-view pages "1".."3" as portfolios: a header row per page, then the page's
 * stocks with the price and change last stored in StockStore.
 */
public class YStockPortfoliosActivity extends AppCompatActivity {

    /**
     * The order here is the order of the sections on screen.
     */
    private static final String[] PAGES = {"1", "2", "3"};

    private List portfolioItems;

    private int themeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ystock_portfolios);
        ActivityHelper.setupLayout(this, R.id.portfolios_layout);

        StockStore stockStore = new StockStore(this);
        themeMode = stockStore.getThemeMode();

        portfolioItems = new ArrayList();
        for (String page : PAGES) {
            // The header is added even for a page with no stocks and shows its count. Only the
            // stock rows are skipped.
            int size = stockStore.getStockCount(page);
            Map header = new HashMap();
            header.put("header", getString(R.string.portfolio_header, page, size));
            portfolioItems.add(header);
            if (size <= 0)
                continue;
            // Stored entries: "id;type;number;name;price;change;percent;time@@".
            for (String entry : stockStore.getStockList(page).split("@@")) {
                String[] f = entry.split(";");
                if (f.length != 8)
                    continue;
                Map item = new HashMap();
                // Shown as "number:type", the reverse of the stored order.
                item.put("number", f[2] + ":" + f[1]);
                item.put("name", f[3]);
                // An empty stored price or change is shown as "-".
                item.put("price", f[4].equals("") ? "-" : f[4]);
                item.put("change", f[5].equals("") ? "-" : f[5]);
                portfolioItems.add(item);
            }
        }

        // The keys and view ids pair up by position: "header" goes to portfolio_header, and so on.
        SimpleAdapter adapter = new SimpleAdapter(this, portfolioItems, R.layout.ystock_portfolios_row,
                new String[]{"header", "number", "name", "price", "change"},
                new int[]{R.id.portfolio_header, R.id.portfolio_number, R.id.portfolio_name,
                        R.id.portfolio_price, R.id.portfolio_change});
        adapter.setViewBinder(this::bindView);

        ListView listView = (ListView) findViewById(R.id.portfolios_list);
        // Any theme other than themeDay gets a black background and the night selector.
        if (themeMode != StockConstants.themeDay) {
            findViewById(R.id.portfolios_layout).setBackgroundColor(Color.BLACK);
            listView.setSelector(R.drawable.ystock_night_list_item_selector);
        }
        listView.setAdapter(adapter);
    }

    /**
     * Hides the views a row has no value for (a header row has only "header", a stock row all
     * the others), colours the change by its sign and the rest by the theme, then lets
     * SimpleAdapter set the text.
     */
    private boolean bindView(View view, Object data, String text) {
        // SimpleAdapter passes null data when a row's map has no value for the view's key, so that
        // view is hidden.
        view.setVisibility(data == null ? View.GONE : View.VISIBLE);
        TextView textView = (TextView) view;
        if (view.getId() == R.id.portfolio_header) {
            textView.setTextColor(Color.WHITE);
        } else if (view.getId() == R.id.portfolio_change && PriceParser.parse(text) > 0) {
            textView.setTextColor(Color.parseColor("#FF2E7D32"));
        } else if (view.getId() == R.id.portfolio_change && PriceParser.parse(text) < 0
                && PriceParser.parse(text) > -100000) {
            textView.setTextColor(Color.RED);
        } else {
            textView.setTextColor(themeMode == StockConstants.themeDay ? Color.BLACK : Color.WHITE);
        }
        return false;
    }
}
