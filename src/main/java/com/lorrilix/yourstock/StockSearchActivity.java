/*
 * Searches stock symbols by keyword and adds a chosen one to a named page's saved stock list. A
 * search click shows a progress dialog, builds a query URL and starts SymbolSearchTask with
 * messageHandler. Replies arrive in SearchHandler on the main looper and end in showResults or
 * showSearchError, which both close the dialog and clear the searching flag. Results are kept in
 * four parallel lists and in the adapter's row maps, all index-aligned, so a tapped row's position
 * picks its stock. Tapping a row that is not yet on the page saves it and finishes with
 * RESULT_STOCK_ADDED.
 */
package com.lorrilix.yourstock;

import util.AppConfig;
import util.ActivityHelper;
import util.StockDataStore;
import util.StockFormatter;
import app.quotes.SymbolSearchTask;
import progress.LoadingDialog;
import searchlist.SearchResultAdapter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockSearchActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
	private final String logTag = StockSearchActivity.class.getSimpleName();
	private StockDataStore settings;
	private Button searchButton;
	/**
	 * Row maps shown by the adapter. The same list object is handed to SearchResultAdapter, so
	 * after setupAdapter it is cleared and refilled in place, never reassigned.
	 */
	private List resultItems;
	private ListView resultList;
	private SearchResultAdapter adapter;
	private EditText searchInput;
	
	/**
	 * Raw values for each result, index-aligned with resultItems: entry i of each list belongs to
	 * row i. Numbers are stored unformatted; only the row map gets the display form.
	 */
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private ArrayList stockExchanges;
	
	private LoadingDialog progressDialog;
	/**
	 * Page key taken from the launching intent's "page" extra; every read, write and duplicate
	 * check on saved stocks is scoped to it.
	 */
	private String pageName;
	private SearchHandler messageHandler;
	private int themeMode;
	/**
	 * True from showProgress until hideProgress; onClick ignores every click while it is set, so a
	 * second search cannot start before the first one replies.
	 */
	private boolean searching = false;
	
	// Message handler
	public class SearchHandler extends Handler {

		/**
		 * Weak so that a queued message does not keep a finished activity alive; if the activity
		 * has been collected, the message is dropped.
		 */
		private final WeakReference activityRef;
		
		public SearchHandler(StockSearchActivity activity) {
			// Bound to the main looper so that handleMessage, and the UI updates it triggers, run
			// on the UI thread whichever thread sends the message.
			super(Looper.getMainLooper());
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			StockSearchActivity activity = (StockSearchActivity) activityRef.get();
			if (activity != null) {
				// Code 1 carries the result bundle; 5 and 8 are passed to showSearchError, which
				// picks a toast for each. Other codes are ignored.
				switch (msg.what) {
				case 5:
					activity.showSearchError(5);
					break;
				case 8:
					activity.showSearchError(8);
					break;
				case 1:
					Bundle data = msg.getData();
					activity.showResults(data);
					break;
				}
			}
		}
	}
	
	/**
	 * Builds a semicolon-separated record and prepends it to the page's stored text with "@@"
	 * between records, so the newest stock comes first. Example: type "S", number "1234", name
	 * "Acme" gives "S;1234;Acme;-;-".
	 */
	private void saveStock(int position) {
		// Page
		String stockText = settings.getStocks(pageName);
		
		String number = (String) stockNumbers.get(position);
		String name = (String) stockNames.get(position);
		String dateOrFinNews = "-;-";
		
		// Save stock data
		String type = (String) stockTypes.get(position);
		String stock =  type + ";" + number + ";" +
			name + ";" + dateOrFinNews;
		
		// Save preference
		stockText = stock + "@@" + stockText;
		settings.putStocks(pageName, stockText);
	}

	/**
	 * This result code tells the caller that a stock was added, unlike the RESULT_OK sent on back
	 * press.
	 */
	private void returnToCaller() {
		// Backward to caller page
		setResult(AppConfig.RESULT_STOCK_ADDED);
		finish();
	}

	private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
		searching = false;
	}
	
	/**
	 * Rebuilds all lists from a bundle whose "StockSize" entry gives the row count. Each row's
	 * values are keyed by the row index, an underscore, then the first column of the matching
	 * AppConfig.STOCK_DATA_KEYS row. Example: row 2's name is read from "2_" followed by that key
	 * name.
	 */
	private void showResults(Bundle data) {
		int size = data.getInt("StockSize");
		
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		resultItems.clear();

		for (int i = 0; i < size; ++i) {
			// Add items
			Map item = new HashMap();
			
			String prefix = i + "_";
			
			// Number
			String[][] keys = AppConfig.STOCK_DATA_KEYS;
			int indexKey = AppConfig.INDEX_STOCK_NUMBER;
			String number = data.getString(prefix + keys[indexKey][0]);
			
			// Name
			indexKey = AppConfig.INDEX_STOCK_NAME;
			String name = data.getString(prefix + keys[indexKey][0]);
			// Names may contain HTML markup or entities, which fromHtml turns into plain text. A
			// missing name becomes an empty string, so neither the list nor the row holds null for
			// it.
			if (name != null) name = Html.fromHtml(name).toString();
			else name = "";
			
			// Type
			indexKey = AppConfig.INDEX_STOCK_TYPE;
			String type = data.getString(prefix + keys[indexKey][0]);
			
			// Exchange
			indexKey = AppConfig.INDEX_STOCK_EXCHANGE;
			String exch = data.getString(prefix + keys[indexKey][0]);
			
			// Fill in arrays
			stockNumbers.add(number);
			stockNames.add(name);
			stockTypes.add(type);
			stockExchanges.add(exch);
			
			// Display form of the stock number
			number = StockFormatter.format(number, type);
					
			// List view columns
			item.put("stock_number", number);
			item.put("stock_name", name);
			item.put("stock_type", type);
			item.put("stock_exch_disp", exch);
			resultItems.add(item);
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		hideProgress();
		
		// Zero rows is not treated as an error: the list is emptied and a not-found toast is
		// shown.
		if (size == 0) {
			Toast.makeText(getApplicationContext(), 
					getResourceString(R.string.cannot_find_symbol), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void bindSearchInput() {
		searchInput = (EditText) findViewById(R.id.etSearch);
	}
	
	/**
	 * Must run after onCreate has created the four parallel lists, since it clears them.
	 */
	private void setupAdapter() {
		resultItems = new ArrayList();
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		
		// Search result
        SearchResultAdapter adapter =
            new SearchResultAdapter(
                    this, 
                    resultItems,
                    R.layout.search_result,
                    new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp" },
                    new int[] { R.id.tvStockNumber, R.id.tvStockName, R.id.tvStockType, R.id.tvStockExch },
                    themeMode
            );
		
		this.adapter = adapter;
		resultList.setAdapter(adapter);
	}
	
	/**
	 * The bounds check guards against a position outside the stock lists. A stock already on the
	 * page only triggers a toast. Otherwise the stock is saved, a toast confirms it and the
	 * activity finishes.
	 */
	private void setupItemClick() {
		resultList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						int size = stockNumbers.size();
						if (position < 0 || position >= size) {
							return;
						}
						
						String number = (String) stockNumbers.get(position);
						String type = (String) stockTypes.get(position);
						String numberDisp = StockFormatter.format(number, type);
						
						if (settings.hasStock(number, pageName)) {
							Toast.makeText(getApplicationContext(), 
									numberDisp + " " + getResourceString(R.string.symbol_exists), Toast.LENGTH_SHORT).show();
							return;
						}

						// Save stock
						saveStock(position);
						
						// Show message
						Toast.makeText(getApplicationContext(), 
								numberDisp + " " + getResourceString(R.string.symbol_added), Toast.LENGTH_SHORT).show();

						// Backward to caller page
						returnToCaller();
					}
				});
	}

	public String getResourceString(int id) {
		return getString(id);
	}

	/**
	 * Sets searching first, so clicks are blocked even before the dialog shows. Any dialog still
	 * showing is dismissed before it is replaced, so only one is ever open.
	 */
	private void showProgress(String message) {
		searching = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		
		// Show progress
		progressDialog = new LoadingDialog(this);
        progressDialog.show();
	}
	
	/**
	 * Clears the results so the list shows no stale rows after a failed search.
	 */
	public void showSearchError(int msgType) {
		hideProgress();
		
		stockNumbers.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		resultItems.clear();
		
		if (msgType == 5) {
			Toast.makeText(getApplicationContext(), 
					getResourceString(R.string.data_not_available), Toast.LENGTH_SHORT).show();
		} else if (msgType == 8) {
			Toast.makeText(getApplicationContext(), 
					getResourceString(R.string.cannot_connect_to_server), Toast.LENGTH_SHORT).show();
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Backward to caller page
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (searching) return;
		
		if (v.getId() == R.id.btnSearch) {
			// Search
			String key = searchInput.getText().toString().trim();
			int length = key.length();
			
			if (length <= 0) {
				Toast.makeText(getApplicationContext(), 
						getResourceString(R.string.alert_not_input_data), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Show progress
			String msg = getResourceString(R.string.searching);
			showProgress(msg);
			
			// Encoded as a query value: a space becomes %20, "&" %26.
			String encodedKey = Uri.encode(key);

			// Math.random() lies in [0, 1), so this yields 1 or 2; for example, 0.7 gives 1 + 1.4
			// = 2.4, which is cast to 2. The value fills the first slot of SEARCH_URL_FORMAT and
			// the encoded key fills the second.
			int source = (int) (1 + Math.random() * 2);
			String url = String.format(AppConfig.SEARCH_URL_FORMAT, source, encodedKey);
			
			// The handler is handed to the task; its replies come back through
			// SearchHandler.handleMessage.
			SymbolSearchTask search = new SymbolSearchTask(messageHandler, url, true);
			search.start();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    settings = new StockDataStore(this);
	    themeMode = settings.getThemeMode();

	    // The dark theme swaps in a separate layout; themeMode is also passed to the adapter.
	    if (themeMode == AppConfig.THEME_DARK) {
		    setContentView(R.layout.activity_stock_search_dark);
	    } else {
		    setContentView(R.layout.activity_stock_search);
	    }
	    
	    // Set title icon
		ActivityHelper.setTitleIcon(this, R.id.ivName);
	    
		// Page name
		Bundle bundle = getIntent().getExtras();
		// Read here, before any save or duplicate check uses it.
		pageName = bundle.getString("page");
		
		settings = new StockDataStore(this);
		
		// Financial data option
		CheckBox cbFin = (CheckBox) findViewById(R.id.cbFinancial);
		cbFin.setChecked(settings.isFinancialDataEnabled());
		
		// Ad layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.llad);
		
		if (AppConfig.AD_LAYOUT_VISIBLE) {
			adLayout.setVisibility(View.VISIBLE);
		} else {
			adLayout.setVisibility(View.GONE);
		}
		
		// List view
		resultList = (ListView) findViewById(R.id.lvResults);
		
		stockNumbers = new ArrayList();
		stockNames = new ArrayList();
		stockTypes = new ArrayList();
		stockExchanges = new ArrayList();

		// Created before the search button gets its listener, so a click always finds a handler.
		messageHandler = new SearchHandler(this);
		
		// Search
		searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);
		bindSearchInput();
		
		// Search result
		setupAdapter();
		
		// Selected item
		setupItemClick();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
	    // Closes a dialog left open by a search that is still running, then empties every list.
	    hideProgress();
	    if (resultItems != null) resultItems.clear();
	    if (stockNumbers != null) stockNumbers.clear();
	    if (stockNames != null) stockNames.clear();
	    if (stockTypes != null) stockTypes.clear();
	    if (stockExchanges != null) stockExchanges.clear();
    }
}
