package com.lorrilix.yourstock.edit;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;
import ads.AdManager;
import androidx.activity.result.contract.ActivityResultContracts;
import dialog.ConfirmDialog;
import touch.ItemMoveCallback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.StockSearchActivity;
import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;

/**
 * Activity that allows users to edit stock items by adding, removing,
 * and reordering them in a RecyclerView.
 */
public class StockEditActivity extends AppCompatActivity
        implements View.OnClickListener, ConfirmDialog.Listener {

    /**
     * These four lists are parallel: index i in each describes the same row. They must always
     * change together and stay the same length. The adapter holds these same list objects.
     */
    private ArrayList stockCodes;
    private ArrayList checkedFlags;
    private ArrayList stockKeys;
    private ArrayList stockDetails;

    private ItemTouchHelper touchHelper;
    /**
     * Holds the code plus the two trailing fields of each saved entry, indexed in load order. Only
     * loadItems fills it, and saveItems reads it to write those fields back.
     */
    private final String[][] stockTable = new String[AppConfig.MAX_STOCKS][3];
    /**
     * Read once in onCreate and kept across recreation. Every later save is compared against the
     * data as it was when the screen opened.
     */
    private String originalData; // Original page data used for change comparison.
    private String pageName; // Current page name.
    private boolean adsEnabled = AppConfig.ADS_ENABLED;
    private AdManager adHelper;
    private StockDataStore dataStore;
    private StockEditAdapter adapter;
    private Button addButton;
    private Button deleteButton;
    private ConfirmDialog deleteDialog;

    // Layout mode that selects the content view.
    private int layoutMode;

    // Exit handling state.
    private boolean dataChanged = false;
    /**
     * Set only in onBackPressed, which saves before finishing. It stops onPause from saving a
     * second time.
     */
    private boolean exiting = false;

    // Launcher that starts StockSearchActivity and receives its result.
    ActivityResultLauncher searchLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onSearchResult
            );

    /**
     * Initializes the activity and sets up UI components.
     * 
     * @param savedInstanceState Saved state from previous instance 
     */    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the stock data store.
        dataStore = new StockDataStore(this);

        // Read the layout mode.
        layoutMode = dataStore.getLayoutMode();

        // Set content view with main layout
        if(layoutMode == AppConfig.LAYOUT_SIMPLE)
            setContentView(R.layout.activity_stock_edit);
        else
            setContentView(R.layout.activity_stock_edit_with_position);

        // Set up the toolbar.
        ActivityHelper.setupToolbar(this, R.id.toolbar);

        // Retrieve intent extras
        pageName = getIntent().getExtras().getString("page");

        // Load current page's stock data
        originalData = savedInstanceState == null ? dataStore.getStockData(pageName)
                : savedInstanceState.getString("originalData");

        // Initialize member fields.
        stockCodes = new ArrayList(); // Temporary stock codes list.
        // The lists must exist before setupRecycler, because the adapter keeps references to them
        // rather than copies.
        stockDetails = new ArrayList(); // Temporary stock details list.
        checkedFlags = new ArrayList(); // Temporary checked flags list.
        stockKeys = new ArrayList(); // Temporary stock keys list.

        // Set up UI components
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);

        // The adapter must exist before loadItems so loadItems can notify it. loadItems then
        // replaces the list contents and fills stockTable, which setupRecycler does not do.
        setupRecycler();
        loadItems();

        // Update the stock count display
        updateCountText();

        // Load ads if enabled
        if(adsEnabled) {
            // adHelper is only created here, so the lifecycle methods check it for null.
            adHelper = new AdManager(this);
            adHelper.load();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("originalData", originalData);
    }

    /**
     * Handle the destruction of the activity.
     * Clean up ad resources if necessary.
     */
    @Override
    public void onDestroy() {
        // Ensure that ad resources are properly cleaned up
        if (adsEnabled && adHelper != null)
            adHelper.destroy();
        if (deleteDialog != null)
            deleteDialog.dismiss();

        // Call the superclass method to ensure standard activity lifecycle behavior
        super.onDestroy();

        // Clear the data.
        stockCodes.clear();
        // The adapter shares these lists, so clearing them also empties the adapter's data.
        stockDetails.clear();
        checkedFlags.clear();
        stockKeys.clear();
}

    /**
     * Handle the pause state of the activity.
     * Pause ads if applicable and save stocks data.
     */
    @Override
    public void onPause() {
        // Pause ads if enabled and helper is initialized
        // Check if ads are enabled and the ad helper is not null
        if (adsEnabled && adHelper != null)
            adHelper.pause();

        // Call the superclass method to ensure standard activity lifecycle behavior
        super.onPause();

        // Skip saving if the activity is exiting, since it was already saved.
        if (!exiting) {
            // Every pause persists the current order and deletions, including the pause caused by
            // opening StockSearchActivity. This means the search screen works from the edited
            // data.
            saveItems();
        }
    }

     /**
     * Handle the resumed state of the activity.
     * Resume ads if applicable.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resume ads if enabled and helper is initialized
        if (adsEnabled && adHelper != null)
            adHelper.resume();
    }

    /**
     * Handles click events on buttons.
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Handle add button click
        if(v.getId() == R.id.addButton) {
            // The limit is checked against the in-memory rows, which were last saved on pause or
            // delete.
            if (stockCodes.size() >= AppConfig.MAX_STOCKS) {
                Toast.makeText(getApplicationContext(), getString(R.string.add_stock_the_limit) + " " + AppConfig.MAX_STOCKS, Toast.LENGTH_SHORT).show();
            } else {
                launchSearch();
            }
        }
        // Handle delete button click
        else if (v.getId() == R.id.deleteButton) {
            if (!hasCheckedItems()) {
                Toast.makeText(getApplicationContext(), "Please check the deleted stock items", Toast.LENGTH_SHORT).show();
            } else {
                showDeleteDialog();
            }
        }
    }

    /**
     * Removes all checked items from the lists and updates the UI.
     * Saves the changes.
     */
    private void removeCheckedItems() {
        // Get the number of items in the list.
        int listSize = checkedFlags.size();
        // Iterate through the list; the index is stepped back after each removal.
        for (int i = 0; i < listSize; i++) {
            // Check if the item at position i is marked as checked.
            if ((int) checkedFlags.get(i) == 1) {
                // Remove the item's data from the lists.
                stockCodes.remove(i);
                stockDetails.remove(i);
                // With an int argument this is ArrayList.remove(int index), so it removes by
                // position, not by the Integer value.
                checkedFlags.remove(i);
                stockKeys.remove(i);

                // Decrement the loop index to account for the removed item.
                i--;
                // Update the list size to reflect the changes.
                listSize = checkedFlags.size();
            }
        }
        // Notify the adapter if the data set has changed.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // Save the changes.
        saveItems();
    }

    /**
     * Counts how many items are currently checked.
     *
     * @return The number of checked items
     */
    private int countCheckedItems() {
        // Flags are Integer 1 for checked and 0 for unchecked. Any other value counts as
        // unchecked.
        int checkCount = 0;
        // Iterate through the checkedFlags list to count checked items.
        for (int i = 0; i < checkedFlags.size(); i++) {
            if ((int) checkedFlags.get(i) == 1) {
                checkCount++;
            }
        }
        return checkCount;
    }

    /**
     * Checks if there are any items currently checked.
     *
     * @return True if there is at least one checked item, false otherwise
     */
    public boolean hasCheckedItems() {
        // Get the total number of items in the checkedFlags list.
        int flagSize = checkedFlags.size();
        // Iterate through each item. If any item is checked then return true.
        for (int i = 0; i < flagSize; i++) {
            if ((int) checkedFlags.get(i) == 1) {
                return true;
            }
        }
        // All items are unchecked then return false.
        return false;
    }

    /**
     * Finds the index of a stock code in the stock table.
     *
     * @param stockCode The stock code
     * @return The index of the stock in the table or 1000 if not found
     */
    private int findStockIndex(String stockCode) {
        // Iterate over stockTable to find stockCode and return its index.
        for (int i = 0; i < AppConfig.MAX_STOCKS; i++) {
            // Matches on column 0, which holds the code. Rows cleared to "" by loadItems are
            // skipped. When codes repeat, the first match wins.
            if (stockCode.equals(stockTable[i][0]) && !stockTable[i][0].equals(""))
                return i;
        }
        // Not found.
        return 1000;
    }

    /**
     * Launches the Stock Search Activity to add new stocks to the list.
     * Passes the current page name via Intent Extras.
     */
    private void launchSearch() {
        // The page name is the only data passed. The search screen saves through the store and is
        // reloaded from it on return.
        Intent intent = new Intent();
        // Create a Bundle to pass the page name to the StockSearchActivity.
        Bundle bundle = new Bundle();
        bundle.putString("page", pageName);
        intent.putExtras(bundle);
        // Set the class to navigate to StockSearchActivity.
        intent.setClass(this, StockSearchActivity.class);
        // Start the StockSearchActivity using the launcher.
        searchLauncher.launch(intent);
    }

    /**
     * Handles the result from the StockSearchActivity.
     * If stocks were added, reloads items and updates count text.
     *
     * @param result The activity result from StockSearchActivity
     */
    private void onSearchResult(ActivityResult result) {
        // If the result code is RESULT_SAVED, reload items and update count text.
        if (result.getResultCode() == AppConfig.RESULT_SAVED) {
            // New items exist only in the store, so the lists and stockTable are rebuilt from it.
            // The edits made here were already saved in onPause before the search was launched.
            loadItems();
            updateCountText();
        }
    }

    /**
     * Shows the confirmation dialog for deleting selected stock items.
     * Prevents multiple dialogs from appearing simultaneously.
     */
    public void showDeleteDialog() {
        // If there's an existing dialog, do nothing.
        if (deleteDialog != null && deleteDialog.isShowing()) return;

        // Count how many items are currently checked.
        int checkedCount = countCheckedItems();
        // The count is at least 1 here, because onClick only opens the dialog when hasCheckedItems
        // is true. A count of 1 uses the singular label.
        String items = (checkedCount > 1)
                ? getString(R.string.plural_items)
                : getString(R.string.unit_item);

        String msg = getString(R.string.selected_items) + ": " + checkedCount + " " + items;
        // The dialog reports back through this activity's onConfirm.
        deleteDialog = new ConfirmDialog(this, this, msg);
        deleteDialog.show();
    }

    /**
     * Returns here if the confirm button is clicked in the dialog.
     */
    @Override
    public void onConfirm() {
        // Delete the selected stock items.
        removeCheckedItems();
        // The count shown comes from the store, so it must run after removeCheckedItems has saved.
        updateCountText();

        // If the delete confirmation dialog is showing, dismiss it.
        if (deleteDialog != null && deleteDialog.isShowing())
            deleteDialog.dismiss();

        // Reset the delete confirmation dialog reference.
        deleteDialog = null;
    }

    /**
     * Handles the BACK key press.
     * Saves the items and sets the result accordingly.
     */
    @Override
    public void onBackPressed() {
        // Indicate that the activity is exiting.
        exiting = true;

        // Save the items and check whether the data has changed.
        saveItems();

        // dataChanged comes from the saveItems call just above. It reflects the net difference
        // from the data at onCreate, so edits that cancel out report unchanged.
        if(dataChanged)
            this.setResult(AppConfig.RESULT_CHANGED);
        else
            this.setResult(AppConfig.RESULT_UNCHANGED);
        // Call the superclass's onBackPressed method.
        super.onBackPressed();
    }

    /**
     * Loads stock items from the data store and populates the RecyclerView.
     */
    private void loadItems() {
        // Count stocks for the current page.
        int stockCount = dataStore.countStocks(pageName);

        // Refresh the lists for RecyclerView.
        stockCodes.clear();
        stockDetails.clear();
        checkedFlags.clear();
        stockKeys.clear();

        // Clear stockTable entries.
        for(int i=0; i<AppConfig.MAX_STOCKS; i++) {
            // Every row is reset so findStockIndex cannot match codes left over from an earlier
            // load.
            stockTable[i][0] = "";
            stockTable[i][1] = "";
            stockTable[i][2] = "";
        }

        // If there are stocks for the current page, load them into the lists.
        if(stockCount > 0) {
            // Retrieve the raw stock data for the current page.
            String stockData = dataStore.getStockData(pageName);
            // Split the data into individual stock entries using "@@" separator.
            String[] parseStocks = stockData.split("@@");
            // k counts loaded rows and is capped at MAX_STOCKS; entries beyond the cap are
            // dropped. String.split drops trailing empty strings, so "e1@@e2@@" gives 2 entries.
            int len = parseStocks.length;
            int k=0;
            // Iterate through each stock entry and add it to the lists.
            for (int i = 0; i < len && k < AppConfig.MAX_STOCKS; k++, i++) {
                // Each entry needs five ';' fields with a non-empty last field. split drops
                // trailing empty fields, so a shorter entry throws at temp[4].
                String[] temp = parseStocks[i].split(";");
                String stockKey = temp[0];
                String stockCode = temp[1];
                String stockDetail = temp[2];
                String price = temp[3];
                String change = temp[4];
                // Field 0 is the key, 1 the code, 2 the detail text. Fields 3 and 4 are not shown
                // in the list.
                stockCodes.add(stockCode);
                stockDetails.add(stockDetail);
                checkedFlags.add(0);
                stockKeys.add(stockKey);

                // Fill the stock table used when saving.
                stockTable[k][0] = stockCode; // code
                // Fields 3 and 4 are stored by code here, so saveItems can write them back
                // unchanged.
                stockTable[k][1] = price;
                stockTable[k][2] = change;
            }
        }

        // The adapter shares the lists, so a notify is all it needs to redraw.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Saves the current list of stock items to the data store in the format required by the app.
     */
    private void saveItems() {
        // Get the number of items in the list.
        int stockCount = stockCodes.size();
        // Builds "key;code;detail;f3;f4@@" per row in the current list order, which is how drag
        // reordering is persisted. An empty list saves "".
        String tSaveString = "";

        for(int i=0; i<stockCount; i++) {
            // Get the stock code, detail and key for the current item.
            String stockCode = ((String) stockCodes.get(i)).trim();
            // The code and detail are trimmed before saving; the key is written as held.
            String stockDetail = ((String) stockDetails.get(i)).trim();
            String stockKey = (String) stockKeys.get(i);
            String keyForSearch = stockCode;
            // Rows are matched to their stored fields by code, not by position, because dragging
            // and deleting change positions.
            int index = findStockIndex(keyForSearch);
            String price;
            String change;
            // 1000 is findStockIndex's not-found value; the two must be changed together.
            if(index != 1000) {
                price = stockTable[index][1];
                change = stockTable[index][2];
            } else {
                // A row with no stored fields is written with "-" in both trailing fields.
                price = "-";
                change = "-";
            }

            // Entries are ';'-separated fields, each terminated by "@@".
            tSaveString += (stockKey + ";" + stockCode + ";" + stockDetail + ";" + price + ";" + change + "@@");
        }

        // If there is no change in data then set dataChanged to false,
        // else set it to true.
        if(originalData.equals(tSaveString)) {
            // Data has not changed.
            dataChanged = false;
        } else {
            // Data has changed.
            dataChanged = true;
        }
        // Save the formatted data to the data store.
        dataStore.saveStockData(pageName, tSaveString);
    }

    /**
     * Initializes the RecyclerView to display stock items.
     */
    private void setupRecycler() {
        // This only reads the first three fields. loadItems, called right after, reparses the data
        // and also fills stockTable.
        int stockCount = dataStore.countStocks(pageName);

        if (stockCount > 0) {
            // 1) Get raw data from the data store.
            String stockData = dataStore.getStockData(pageName);
            // 2) Split data into individual stock entries.
            String[] parseStocks = stockData.split("@@");

            // 3) Populate the internal lists.
            int k=0;
            // Uses the same MAX_STOCKS cap as loadItems.
            for (int i = 0, len = parseStocks.length;
                    i<len && k<AppConfig.MAX_STOCKS;
                    i++,k++) {
                // Needs at least three ';' fields per entry, or temp[2] throws.
                String[] temp = parseStocks[i].split(";");
                String stockKey = temp[0];
                String stockCode = temp[1];
                String stockDetail = temp[2];

                // Add to the lists.
                stockCodes.add(stockCode);       // code
                stockDetails.add(stockDetail);     // name
                checkedFlags.add(0);         // default unchecked
                stockKeys.add(stockKey);       // key

            }
        }

        // Set up RecyclerView adapter
        adapter = new StockEditAdapter(
                stockCodes,
                stockDetails,
                checkedFlags,
                stockKeys,
                this::onStartDrag
        );

        // The adapter works on the activity's own lists, so later list changes only need a notify.
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setAdapter(adapter);

        // Set up touch helper for drag & drop
        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        // Drags are started explicitly from each row's handle through onStartDrag.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Handles drag operations for RecyclerView items.
     *
     * @param viewHolder The ViewHolder being dragged
     */
    private void onStartDrag(StockEditAdapter.StockViewHolder viewHolder) {
        // touchHelper is set at the end of setupRecycler, so it may be null before then.
        if(touchHelper != null) {
            touchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Updates the stock count display based on the current number of stocks.
     * 
     */
    private void updateCountText() {
        // Shows the count stored for the page rather than the list size, so callers save or reload
        // first.
        if(dataStore != null) {
            // Get the number of stocks in the current page
            int indexCounter = dataStore.countStocks(pageName);
            // Find and update the count TextView in the layout
            String indexString = (String)(indexCounter + "/" + AppConfig.MAX_STOCKS);
            // Example: with 3 stored items and MAX_STOCKS of 50, this shows "3/50".
            TextView mCountTextView = findViewById(R.id.count_stock);

            mCountTextView.setText(indexString);
        }
    }
}
