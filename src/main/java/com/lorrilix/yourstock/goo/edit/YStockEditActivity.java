/*
 * Copies one StockStore page into four parallel lists and a side table, lets the user edit them,
 * and writes the rebuilt page back when Back is pressed. The lists belong to this activity and are
 * handed by reference to StockEditAdapter. Every change made here (load, delete, add) is followed
 * by notifyDataSetChanged and, where the count changes, updateCountText. Drags go from the adapter
 * through onStartDrag to the ItemTouchHelper. Adding a stock is a round trip: the rows are copied
 * into a temporary StockDataStore page, StockSearchActivity runs, and onSearchResult reads the
 * result and clears that page.
 */
package com.lorrilix.yourstock.goo.edit;

import storage.StockConstants;
import storage.StockStore;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;
import util.StockFormatter;
import dialog.ConfirmDialog;
import touch.ItemMoveCallback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.StockSearchActivity;
import com.lorrilix.yourstock.edit.StockEditAdapter;
import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits one list-view page (extra "page") of StockStore in the edit layout: check and delete,
 * drag to reorder, add through StockSearchActivity. Back saves and returns RESULT_OK when the
 * page differs from what it was when the screen opened.
 */
public class YStockEditActivity extends AppCompatActivity
        implements View.OnClickListener, ConfirmDialog.Listener {

    /**
     * Parallel lists shared with StockEditAdapter: number, name, checked flag and type (the
     * Google Finance exchange) of each row.
     */
    private final ArrayList stockCodes = new ArrayList();
    private final ArrayList stockDetails = new ArrayList();
    private final ArrayList checkedFlags = new ArrayList();
    private final ArrayList stockKeys = new ArrayList();

    /**
     * The fields the list does not show (id, price, change, percent, time), by "type;number", so
     * saveItems writes them back after drags and deletes.
     */
    private final HashMap<String, String[]> stockTable = new HashMap<>();

    /**
     * The page text as it was at onCreate. saveItems compares the rebuilt text with it character
     * for character, so any textual difference counts as a change.
     */
    private String originalData;
    private String pageName;
    private StockStore stockStore;
    private StockDataStore dataStore;
    private StockEditAdapter adapter;
    private ItemTouchHelper touchHelper;
    private ConfirmDialog deleteDialog;
    /**
     * Set only by saveItems, which onBackPressed calls before reading it.
     */
    private boolean dataChanged = false;

    /**
     * Registered as a field initialiser so that registration happens before the activity starts,
     * as the Activity Result API requires.
     */
    ActivityResultLauncher searchLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onSearchResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stockStore = new StockStore(this);
        dataStore = new StockDataStore(this);

        // The layout mode is read once. LAYOUT_SIMPLE picks the simple layout and every other
        // value picks the layout with positions.
        if (dataStore.getLayoutMode() == AppConfig.LAYOUT_SIMPLE)
            setContentView(R.layout.activity_stock_edit);
        else
            setContentView(R.layout.activity_stock_edit_with_position);

        ActivityHelper.setupToolbar(this, R.id.toolbar);

        // The launching intent must carry a "page" extra; it names the StockStore page read and
        // written here.
        pageName = getIntent().getExtras().getString("page");
        // Read before loadItems and before any edit, so saveItems can later tell whether the page
        // changed.
        originalData = stockStore.getStockList(pageName);

        findViewById(R.id.addButton).setOnClickListener(this);
        findViewById(R.id.deleteButton).setOnClickListener(this);

        // The adapter holds these same list objects, so it sees the changes made here once it is
        // notified.
        adapter = new StockEditAdapter(stockCodes, stockDetails, checkedFlags, stockKeys,
                this::onStartDrag);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);
        // touchHelper is created before any rows load, so a drag started from a row finds it in
        // onStartDrag.
        touchHelper = new ItemTouchHelper(new ItemMoveCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);

        // The count text depends on the loaded rows, so it is set after loadItems.
        loadItems();
        updateCountText();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addButton) {
            // A full page never opens the search. With maxStockCount rows already present, only
            // the limit toast appears.
            if (stockCodes.size() >= StockConstants.maxStockCount) {
                Toast.makeText(getApplicationContext(), getString(R.string.add_stock_the_limit) + " " + StockConstants.maxStockCount, Toast.LENGTH_SHORT).show();
            } else {
                launchSearch();
            }
        } else if (v.getId() == R.id.deleteButton) {
            // The flags are boxed Integers 0 or 1. contains(1) boxes the argument to Integer 1 and
            // matches by equals.
            if (!checkedFlags.contains(1)) {
                Toast.makeText(getApplicationContext(), "Please check the deleted stock items", Toast.LENGTH_SHORT).show();
            } else {
                showDeleteDialog();
            }
        }
    }

    private void showDeleteDialog() {
        // A dialog closed by cancel fails isShowing and is replaced by a new one carrying the
        // current count. Only a dialog that is still open blocks a second one.
        if (deleteDialog != null && deleteDialog.isShowing()) return;

        int checkedCount = 0;
        for (int i = 0; i < checkedFlags.size(); i++) {
            if ((int) checkedFlags.get(i) == 1)
                checkedCount++;
        }
        // Three checked rows give "<selected_items>: 3 <plural_items>"; one checked row uses
        // unit_item instead.
        String itemWord = (checkedCount > 1)
                ? getString(R.string.plural_items)
                : getString(R.string.unit_item);
        deleteDialog = new ConfirmDialog(this, this,
                getString(R.string.selected_items) + ": " + checkedCount + " " + itemWord);
        deleteDialog.show();
    }

    @Override
    public void onConfirm() {
        // Backwards, so a removal does not shift the rows still to be checked.
        for (int i = checkedFlags.size() - 1; i >= 0; i--) {
            if ((int) checkedFlags.get(i) == 1) {
                stockCodes.remove(i);
                stockDetails.remove(i);
                checkedFlags.remove(i);
                stockKeys.remove(i);
            }
        }
        // Rows may have gone from several positions, so the whole list is refreshed rather than
        // single items.
        adapter.notifyDataSetChanged();
        updateCountText();

        if (deleteDialog != null && deleteDialog.isShowing())
            deleteDialog.dismiss();
        // Cleared so the next delete builds a fresh dialog with the new count.
        deleteDialog = null;
    }

    /**
     * The search writes into a StockDataStore page of its own ("goo" + page), which is filled
     * with this page's rows first so its "exists" check sees them, and emptied again afterwards.
     * MainLargeActivity's page is never touched.
     */
    private String searchPage() {
        return "goo" + pageName;
    }

    private void launchSearch() {
        // Each row goes out in the search's own 5-field form "type;number;name;-;-@@", with "-"
        // standing in for price and change.
        String rows = "";
        for (int i = 0; i < stockCodes.size(); i++) {
            rows += stockKeys.get(i) + ";" + stockCodes.get(i) + ";" + stockDetails.get(i) + ";-;-@@";
        }
        // Written before launching so the search sees the current rows.
        dataStore.putStocks(searchPage(), rows);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("page", searchPage());
        intent.putExtras(bundle);
        intent.setClass(this, StockSearchActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * The search prepends the picked stock as "type;symbol;name;price;change", type being the
     * Yahoo exchange code. It lands at the top of this page as an 8-field entry.
     */
    private void onSearchResult(ActivityResult result) {
        // The temporary page is read and emptied before the result code is checked, so it is
        // cleared even when nothing was added.
        String added = dataStore.getStocks(searchPage());
        dataStore.putStocks(searchPage(), "");
        if (result.getResultCode() != AppConfig.RESULT_STOCK_ADDED)
            return;

        // Only the first entry is used, because the search prepends its pick. Fields 3 and 4
        // (price, change) may be missing and are checked by length below.
        String[] fields = added.split("@@")[0].split(";");
        String type = fields[0];
        // A search type listed in RELAXED_EXCHANGES is replaced by its mapped value; any other
        // type is kept as it is.
        for (int i = 0; i < AppConfig.RELAXED_EXCHANGES.length; i++) {
            if (AppConfig.RELAXED_EXCHANGES[i][0].equals(fields[0])) {
                type = AppConfig.RELAXED_EXCHANGES[i][1];
                break;
            }
        }
        // Google Finance names an index as GOOGLE_INDEX_SYMBOLS gives it, else ".DJI" where the
        // search gives "^DJI".
        String number = null;
        for (int i = 0; i < AppConfig.GOOGLE_INDEX_SYMBOLS.length; i++) {
            if (AppConfig.GOOGLE_INDEX_SYMBOLS[i][0].equals(fields[1])) {
                number = AppConfig.GOOGLE_INDEX_SYMBOLS[i][1];
                break;
            }
        }
        // An index symbol not in the table turns "^X" into ".X". A plain symbol goes through
        // StockFormatter with the unmapped search type fields[0].
        if (number == null)
            number = fields[1].startsWith("^") ? "." + fields[1].substring(1)
                    : StockFormatter.format(fields[1], fields[0]);

        // Duplicates are matched on the converted type and number. A match only shows the toast
        // and leaves every list unchanged.
        for (int i = 0; i < stockCodes.size(); i++) {
            if (type.equals(stockKeys.get(i)) && number.equals(stockCodes.get(i))) {
                Toast.makeText(getApplicationContext(), number + " " + getString(R.string.symbol_exists), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // All four lists get their insert at index 0 together, which keeps them parallel with the
        // new stock on top.
        stockCodes.add(0, number);
        stockDetails.add(0, fields[2]);
        checkedFlags.add(0, 0);
        stockKeys.add(0, type);
        // The hidden fields are id "type:number", price and change from the search or "-", and "-"
        // for percent and time.
        stockTable.put(type + ";" + number, new String[]{type + ":" + number,
                fields.length > 3 ? fields[3] : "-", fields.length > 4 ? fields[4] : "-", "-", "-"});
        adapter.notifyDataSetChanged();
        updateCountText();
    }

    @Override
    public void onBackPressed() {
        // saveItems must run first because it sets dataChanged. setResult must come before
        // super.onBackPressed finishes the activity.
        saveItems();
        if (dataChanged)
            setResult(RESULT_OK);
        else
            setResult(AppConfig.RESULT_UNCHANGED);
        super.onBackPressed();
    }

    /**
     * Reads the page's 8-field entries "id;type;number;name;price;change;percent;time@@".
     * Entries without exactly 8 fields are skipped, as the list view skips them.
     */
    private void loadItems() {
        // All five containers are cleared so that a reload never doubles the rows.
        stockCodes.clear();
        stockDetails.clear();
        checkedFlags.clear();
        stockKeys.clear();
        stockTable.clear();

        // With a count of zero the lists stay empty, and the page text is not split.
        if (stockStore.getStockCount(pageName) > 0) {
            for (String entry : stockStore.getStockList(pageName).split("@@")) {
                String[] f = entry.split(";");
                if (f.length != 8)
                    continue;
                stockCodes.add(f[2]);
                stockDetails.add(f[3]);
                checkedFlags.add(0);
                stockKeys.add(f[1]);
                // Keyed by "type;number", so a later entry with the same key overwrites the hidden
                // fields of an earlier one.
                stockTable.put(f[1] + ";" + f[2], new String[]{f[0], f[4], f[5], f[6], f[7]});
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the rows in list order and notes whether the page differs from the one at onCreate.
     */
    private void saveItems() {
        String list = "";
        for (int i = 0; i < stockCodes.size(); i++) {
            String type = (String) stockKeys.get(i);
            String number = (String) stockCodes.get(i);
            String[] f = stockTable.get(type + ";" + number);
            // A row with no table entry gets an id of "type:number" and "-" for the four hidden
            // values.
            if (f == null)
                f = new String[]{type + ":" + number, "-", "-", "-", "-"};
            // Hidden fields {"T:N","1.0","+0.1","-","-"} with type T, number N and name Nm give
            // "T:N;T;N;Nm;1.0;+0.1;-;-@@".
            list += f[0] + ";" + type + ";" + number + ";" + stockDetails.get(i) + ";"
                    + f[1] + ";" + f[2] + ";" + f[3] + ";" + f[4] + "@@";
        }
        // The comparison is on text, so a reorder alone makes dataChanged true.
        dataChanged = !list.equals(originalData);
        // The page is saved even when it is unchanged.
        stockStore.saveStockList(pageName, list);
    }

    private void onStartDrag(StockEditAdapter.StockViewHolder viewHolder) {
        if (touchHelper != null)
            touchHelper.startDrag(viewHolder);
    }

    private void updateCountText() {
        TextView countText = findViewById(R.id.count_stock);
        // Shows the current row count against the limit, for example "3/" followed by
        // maxStockCount.
        countText.setText(stockCodes.size() + "/" + StockConstants.maxStockCount);
    }
}
