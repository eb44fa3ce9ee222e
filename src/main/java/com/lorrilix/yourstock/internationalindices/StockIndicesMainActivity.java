/*
 * Shows a list of international stock indices and refreshes their quotes through background tasks
 * that report back to MessageHandler on the main thread. Each row is a Map in stockItems, and
 * stockTable and stockTypes hold the symbol, name and first field for the same row index.
 * initStockList and loadStockList rebuild these from the stored "type;symbol;name;price;change@@"
 * string, and saveStockList writes them back in that format. A refresh disables the button, shows
 * progress and requests symbols in batches of up to 19; some handler messages instead trigger one
 * request for every symbol, retried at most six times. applyQuoteData matches response entries to
 * rows by symbol, and finishRefresh re-enables the button.
 */
package com.lorrilix.yourstock.internationalindices;

import com.lorrilix.yourstock.R;
import util.AppConfig;

import adapter.StockListAdapter;
import util.ActivityHelper;
import util.StockDataStore;
import app.quotes.StockQuoteTask;
import app.quotes.StockBatchQuoteTask;
import ads.AdManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockIndicesMainActivity extends AppCompatActivity implements View.OnClickListener {
	// Default index list: exchange;symbol;name;price;change@@...
	private static final String DEFAULT_INDEX_LIST = "DJI;^DJI;Dow Jones Industrial Average;-;-@@NIM;^IXIC;NASDAQ Composite;-;-@@SNP;^GSPC;S&P 500;-;-@@NIM;^SOX;PHLX Semiconductor;-;-@@WCB;^RUT;Russell 2000;-;-@@FGI;^FTSE;FTSE 100;-;-@@GER;^GDAXI;Germany DAX;-;-@@PAR;^FCHI;France CAC 40;-;-@@TAI;^TWII;TSEC weighted index;-;-@@OSA;^N225;Japan Nikkei 225;-;-@@SHH;000001.SS;SSE Composite Index;-;-@@SHZ;399001.SZ;Shenzhen Component;-;-@@SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@HKG;^HSI;Hang Seng Index;-;-@@NSI;^NSEI;NIFTY 50;-;-@@KSC;^KS11;South Korea Composite Index;-;-@@SES;^STI;Singapore STI Index;-;-@@KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@JKT;^JKII;Jakarta Islamic Index;-;-@@TOR;^GSPTSE;S&P/TSX Composite index;-;-@@SAO;^BVSP;IBOVESPA;-;-@@BUE;^MERV;MERVAL;-;-@@MEX;^MXX;IPC MEXICO;-;-@@ASX;^AORD;ALL ORDINARIES;-;-@@NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@";

	/**
	 * Created in onCreate before the first refresh, because every quote task is given this handler
	 * to post its results to.
	 */
	private MessageHandler messageHandler;
	private StockDataStore dataStore;

	private ListView stockListView;
	private StockListAdapter stockAdapter;
	/**
	 * Each row is keyed by the view names (tvStockNumber, tvStockName, tvStrikePrice, tvChange,
	 * tvChangePercent, tvTime) plus uiChange. The code sets uiChange to "1" while a refresh is
	 * pending, to "2" once a quote is applied and to "0" when the refresh finishes.
	 */
	private List stockItems;
	/**
	 * Read from the store in onCreate and passed unchanged to the adapter.
	 */
	private int displayMode;
	/**
	 * Holds the task most recently started by startQuoteFetch; each call replaces it.
	 */
	private StockQuoteTask quoteFetcher;

	private AdManager adManager;

	private Button refreshButton;
	/**
	 * Column 0 holds the second field of each stored entry (e.g. "^DJI") and column 1 the display
	 * name. stockTypes holds the first field (e.g. "DJI"). These arrays share row indexes with
	 * stockItems.
	 */
	private String[][] stockTable = new String[AppConfig.MAX_STOCK_COUNT][2];
	private String[] stockTypes = new String[AppConfig.MAX_STOCK_COUNT];

	// control whether or not ads are displayed
	private boolean adsEnabled = AppConfig.ADS_ENABLED;

	/**
	 * True from showProgress until hideProgress. While it is set, clicks on the refresh button are
	 * ignored and back shows a toast instead of leaving.
	 */
	private boolean loading = false;
	/**
	 * Set in onDestroy and cleared in onResume. The retry branch of MessageHandler checks it so
	 * that no new request starts once the activity is destroyed.
	 */
	private boolean destroyed = false;
	/**
	 * Counts the retry messages handled by MessageHandler. It is reset to zero before the startup
	 * refresh and before each button refresh, and the retry branch stops once it reaches 6.
	 */
	private int connectCount = 0;

	public String getLocalString(int resId) {
		return getString(resId);
	}

	/**
	 * Disables the button and flags every row with uiChange "1". The loop is bounded by both
	 * MAX_STOCK_COUNT and the list size, so a short list ends it early.
	 */
	private void markStocksUpdating() {
		disableRefreshButton();
		for (int i = 0; i < AppConfig.MAX_STOCK_COUNT; ++i) {
			if (i >= stockItems.size())
				break;
			Map map = (Map) stockItems.get(i);
			map.put("uiChange", "1");
		}
		if (stockAdapter != null)
			stockAdapter.notifyDataSetChanged();
	}

	private void disableRefreshButton() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.button_shape1);
	}

	private void showBusyToast() {
		Toast.makeText(this, R.string.process_busy, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reloads rows from the store and then starts the first batch. With more than 19 entries,
	 * times is 2 and the mode flag is false; otherwise times is 1 and the flag is true. For
	 * example, 25 stored indices give times 2, and range 1 covers rows 0–18. An empty store
	 * returns before the button or the progress bar is touched.
	 */
	private void refreshStocks() {
		int size = dataStore.getStockCount(DEFAULT_INDEX_LIST);
		if (size <= 0)
			return;
		else {
			loadStockList();
			markStocksUpdating();
			showProgress(getLocalString(2131820982), getLocalString(R.string.process_busy));
			Boolean bModeFlag;
			int times;
			if (size > 19) {
				bModeFlag = false;
				times = 2;
			} else {
				bModeFlag = true;
				times = 1;
			}
			startRefreshSequence(bModeFlag, times, 1);
			return;
		} 
	}

	@Override
	public void onBackPressed() {
		if (loading) showBusyToast();
		else {
			// The caller receives AppConfig.RESULT_BACK when the user leaves while no refresh is
			// running.
			setResult(AppConfig.RESULT_BACK);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive during a refresh are dropped, so only one refresh sequence runs at a
		// time.
		if (loading) return;
		switch (v.getId()) {
		case R.id.btn_refresh:
			// A manual refresh starts with a fresh retry budget.
			connectCount = 0;
			markStocksUpdating();
			refreshStocks();
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492898);

		ActivityHelper.setupView(this, 2131296589);

		messageHandler = new MessageHandler();       

		refreshButton = (Button)findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);

		dataStore = new StockDataStore(this);

		displayMode = dataStore.getDisplayMode();

		stockListView = (ListView)findViewById(R.id.lvStockList);
		// Must run before refreshStocks, because it creates stockItems and the adapter that
		// loadStockList and markStocksUpdating use.
		initStockList();
		setupItemClick();
		connectCount = 0;
		refreshStocks();

		if (this.adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}       
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// The ad manager exists only when adsEnabled is set, hence both checks.
		if (this.adsEnabled) {
			if (this.adManager != null)
				this.adManager.destroy();
		}

		super.onDestroy();

		// Runs after super.onDestroy. saveStockList stores the last prices shown, so the next
		// launch displays them before any quotes arrive.
		hideProgress();
		saveStockList();
	}

	@Override
	public void onPause() {
		if (this.adsEnabled) {
			if (this.adManager != null)
				this.adManager.pause();
		}

		super.onPause();

	}

	@Override public void onResume() {
		destroyed = false;
		super.onResume();
		if (this.adsEnabled) {
			if (this.adManager != null)
				this.adManager.resume();
		}
	}

	/**
	 * Re-reads the stored list into stockTable and stockTypes and updates existing rows in place,
	 * so those rows keep their uiChange, tvTime and tvChangePercent values. Entries beyond the
	 * current rows are appended with uiChange "1". Each entry needs five ';'-separated fields
	 * whose last ones are not empty, because String.split drops trailing empty strings and
	 * stockInfo[4] would then be out of range.
	 */
	private void loadStockList() {
		int i = 0;

		int size = dataStore.getStockCount(DEFAULT_INDEX_LIST);
		String stockList = "";
		String[] stockArray;   	
		String szID, szType, szNickname, szLastPrice, szChange;

	    // Reset data
	    for (i=0; i<AppConfig.MAX_STOCK_COUNT; i++) {
            stockTable[i][0] = "";
            stockTable[i][1] = "";
            stockTypes[i] = "";
        }
	    
        if (size > 0) {
            // Get list
        	stockList = dataStore.getStockList(DEFAULT_INDEX_LIST);
            stockArray = stockList.split("@@");

            for (i=0; i<stockArray.length && i<AppConfig.MAX_STOCK_COUNT; i++) {
                String[] stockInfo = stockArray[i].split(";");
                szID = stockInfo[1];
                szType = stockInfo[0];
                szNickname = stockInfo[2];
                szLastPrice = stockInfo[3];
                szChange = stockInfo[4];

                stockTable[i][0] = szID;
                stockTable[i][1] = szNickname;
                stockTypes[i] = szType;

                // Check empty string
                if (szLastPrice.equals(""))
                    szLastPrice = "-";
                if (szChange.equals(""))
                    szChange = "-";

                if (i < stockItems.size()) {
                    Map item = (Map)stockItems.get(i);
                    item.put("tvStockNumber", szID);
                    item.put("tvStockName", szNickname);
                    item.put("tvStrikePrice", szLastPrice);
                    item.put("tvChange", szChange);

                } else {
                    // Add new item
                    Map item = new HashMap();
                    item.put("tvStockNumber", szID);
                    item.put("tvStockName", szNickname);
                    if (AppConfig.EMPTY_TIME_BLANK) {
                        item.put("tvTime", "");
                    } else {
                        item.put("tvTime", "-");
                    }
                    item.put("tvStrikePrice", szLastPrice);
                    item.put("tvChange", szChange);
                    item.put("uiChange", "1");
                    stockItems.add(item);
                }
            }
        } else {
            // With no entries, i is set to 0 so the loop below removes every row.
            i = 0;
        }

        // Delete items past the end of the list
        while (i < stockItems.size() && (Map)stockItems.get(i) != null) {
            stockItems.remove(i);
        }
        
        stockAdapter.notifyDataSetChanged();
	}

	// Initialize stock list
	private void initStockList() {
		// Unlike loadStockList, this builds a new stockItems list and a new adapter. Every row
		// starts with uiChange "0" and change percent "-", because the stored format keeps no
		// percent.
		int i = 0;
		int size = dataStore.getStockCount(DEFAULT_INDEX_LIST);
		String stockList = "";
		String[] stockArray;
		String[] stockInfo;
		Map item;
		String szID, szType, szNickname, szLastPrice, szChange;

		stockItems = new ArrayList();

        // Reset data
        for (i=0; i<AppConfig.MAX_STOCK_COUNT; i++) {
        	stockTable[i][0] = "";
        	stockTable[i][1] = "";
            stockTypes[i] = "";
        }

        if (size > 0) {
            // Get list
        	stockList = dataStore.getStockList(DEFAULT_INDEX_LIST);
            stockArray = stockList.split("@@");            

            for (i=0; i<stockArray.length && i<AppConfig.MAX_STOCK_COUNT; i++) {
                stockInfo = stockArray[i].split(";");
                szID = stockInfo[1];
                szType = stockInfo[0];
                szNickname = stockInfo[2];
                szLastPrice = stockInfo[3];
                szChange = stockInfo[4];

                // Check empty string
                if (szLastPrice.equals(""))
                    szLastPrice = "-";
                if (szChange.equals(""))
                    szChange = "-";

                stockTable[i][0] = szID;
                stockTable[i][1] = szNickname;
                stockTypes[i] = szType;

                // Add new item
                item = new HashMap();
                item.put("tvStockNumber", szID);
                item.put("tvStockName", szNickname);
                if (AppConfig.EMPTY_TIME_BLANK) {
                    item.put("tvTime", "");
                } else {
                    item.put("tvTime", "-");
                }

                item.put("tvStrikePrice", szLastPrice);
                item.put("tvChange", szChange);
                item.put("uiChange", "0");
                item.put("tvChangePercent", "-");
                stockItems.add(item);
            }
        }
        // Create Adapter
        stockAdapter = new StockListAdapter(this, stockItems, R.layout.list_row_styled2,
                new String[] {"tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange", "tvChangePercent"},
                new int[] {R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent, R.id.imgUpDown},
                displayMode);               

        // Assign adapter to List
        stockListView.setAdapter(stockAdapter);
	}

	// Setup item clicks
	private void setupItemClick() {
        // position indexes stockTypes and stockTable directly, which relies on the rows sharing
        // indexes with those arrays.
        stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView parent, View view, int position, long id) {
                openStockPage(stockTypes[position], stockTable[position][AppConfig.SYMBOL_COLUMN]);    
            }
        });
    }
                
    private void showProgress(String title, String message)
    {
    	// Sets loading and shows an indeterminate progress bar.
    	loading = true;
    	ProgressBar pbAlert = (ProgressBar) findViewById(R.id.pbAlert);
    	pbAlert.setVisibility(View.VISIBLE);
    	pbAlert.setIndeterminate(true);
    }

	private void hideProgress()
	{
		loading = false;
		ProgressBar pbAlert = (ProgressBar) findViewById(R.id.pbAlert);
		pbAlert.setVisibility(View.GONE);    	
	}

	private void startQuoteFetch(String url,String label)
	{		
		// label receives the backup URL built by fetchQuotes and is passed to the task as its last
		// argument.
		quoteFetcher = new StockQuoteTask(messageHandler, url, AppConfig.QUOTE_REQUEST_MODE, AppConfig.QUERY_TYPE_INDICES, label);
		quoteFetcher.start();
	}
	
	private void startRefreshThread(String symbolList, Boolean bModeFlag,int bTimes, int bRange) {
        // An empty symbol list starts no task.
        if (symbolList.length() > 0) {
            new StockBatchQuoteTask(messageHandler, AppConfig.QUOTE_REQUEST_MODE, AppConfig.QUERY_TYPE_INDICES, symbolList, bModeFlag, bTimes, bRange).start();
        }
    }

    // Request quotes from the primary URL, with a backup URL
    private void fetchQuotes(String symbolList) {
        // For example, a symbolList of "DJI:-DJI,NIM:-IXIC" gives a primary URL of QUOTE_URL
        // followed by that list and a backup of BACKUP_QUOTE_URL followed by the same list.
        String url = "";

        if (symbolList.length() > 0) {     
            url = AppConfig.QUOTE_URL + symbolList;
            startQuoteFetch(url, AppConfig.BACKUP_QUOTE_URL + symbolList);
        }
    }
    
    /**
     * Normalizes a stored symbol the same way fetchAllQuotes builds request symbols. It then scans
     * the response keys "<i>_<symbol key>" for i from 0 to StockSize-1 and returns the first index
     * whose value matches. 100 is returned when nothing matches, and applyQuoteData tests for that
     * value. With PLAIN_SYMBOL_QUERY false, "^GSPC" becomes "-GSPC", and "ABC/WS" becomes "ABC" in
     * either mode.
     */
    private int findStockIndex(Bundle stockData, String symbol, String stockType) {
        int i;
        int keyColumn = AppConfig.SYMBOL_COLUMN;
        int stockSize = stockData.getInt("StockSize");
        int position = symbol.indexOf("/WS");

        // The cut at "/WS", and the one at "~" below, apply only when the marker is found after
        // position 0.
        if (position > 0)
            symbol = symbol.substring(0, position);

        position = symbol.indexOf("~");
        if (position > 0)
            symbol = symbol.substring(0, position);
                    
        if (!AppConfig.PLAIN_SYMBOL_QUERY) {
            if(symbol.indexOf("^")!=-1){
            	symbol = symbol.replace("^", "-");
            }
            if(symbol.indexOf("/")!=-1){
            	symbol = symbol.replace("/", ".");
            }
            
        }

        // Find stock and index
        for (i=0; i<stockSize; i++) {
            // A missing key makes getString return null, and equals then throws. That ends
            // applyQuoteData's loop in its catch, and later rows keep their old values.
            String responseSymbol = stockData.getString( i + "_" + AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_SYMBOL][keyColumn]);                
            if (responseSymbol.equals(symbol)) {
                // Found stock
                return i;
            }
        }

        return 100;
    }
	
	/**
	 * Requests the symbols for batch range bRange. An empty store instead finishes the refresh at
	 * once, so the button is re-enabled.
	 */
	private void startRefreshSequence(Boolean bModeFlag,int bTimes, int bRange) {
	        int size = dataStore.getStockCount(DEFAULT_INDEX_LIST);
	        if (size <= 0) {
	            finishRefresh();
	            return;
	        }

	        String symbolList = buildStockNumberList(size, bRange);
	        startRefreshThread(symbolList, bModeFlag, bTimes, bRange);
	}
    
    /**
     * Comma-joins stockTable symbols for one batch. Range 1 covers rows 0 to min(size, 19)-1. Any
     * other range starts at row 19 and ends at row size-1 when size is at most 38, otherwise at
     * row 37. For size 25, range 2 gives stopIndex (25-20)+19 = 24, so rows 19–24. Rows are also
     * capped at MAX_STOCK_COUNT.
     */
    private String buildStockNumberList(int stockListSize, int bRange) {
        int i = 0;
        int startIndex = 19;
        int stopIndex = 18;
        String stockList = "";

        if (bRange == 1) { // The first request gets the first 19 symbols.
            startIndex = 0;
            if (stockListSize < 19)
                stopIndex = stockListSize - 1;
            else
                stopIndex = 18;
        } else {
            stopIndex = stockListSize - 20;
            if (stockListSize <= 38)
                stopIndex = stopIndex + 19;
            else
                stopIndex = 19 + 18;
        }

        for (i=startIndex; i<=stopIndex && i<AppConfig.MAX_STOCK_COUNT; i++) {
            stockList += stockTable[i][0];
            // A comma follows every symbol except the one at stopIndex, so a one-entry list has
            // none.
            if (i < stopIndex && stockListSize > 1)
                stockList += ",";
        }

        return stockList;
    }
    
    /**
     * Reloads rows and requests every stored symbol in one call; it is used by the handler's retry
     * cases and by message 212. Each symbol is trimmed as in findStockIndex. When
     * PLAIN_SYMBOL_QUERY is false, it is also prefixed by its type, so "NIM" with "^IXIC" becomes
     * "NIM:-IXIC". An empty store finishes the refresh instead.
     */
    private void fetchAllQuotes() {
        String stockList = "";
        String szType = "";
        String stockNumber;
        int i;

        // Check size
        int iSize = dataStore.getStockCount(DEFAULT_INDEX_LIST);
        if (iSize<=0) {
            finishRefresh();
            return;
        }

        loadStockList();
        markStocksUpdating();

        // Create stock list
        for (i=0; i<iSize && i<AppConfig.MAX_STOCK_COUNT; i++) {
            stockNumber = stockTable[i][0];
            szType = stockTypes[i];
            
            // Change ^ to -, / to .
            int position = stockNumber.indexOf("/WS");
            if (position > 0)
                stockNumber = stockNumber.substring(0, position);

            position = stockNumber.indexOf("~");
            if (position > 0)
                stockNumber = stockNumber.substring(0, position);
            
            if (!AppConfig.PLAIN_SYMBOL_QUERY) {
                if(stockNumber.indexOf("^")!=-1){
                	stockNumber = stockNumber.replace("^", "-");
                }
                if(stockNumber.indexOf("/")!=-1){
                	stockNumber = stockNumber.replace("/", ".");
                }
                
            }
            // Add string
            if (AppConfig.PLAIN_SYMBOL_QUERY) {
                stockList += stockNumber;
                if (i < (iSize - 1))
                    stockList += ",";
            } else {
            	stockList += szType + ":" + stockNumber;
                if (i < (iSize - 1))
                    stockList += ",";
            }
        }

        fetchQuotes(stockList);
    }
    
    /**
     * Rows with an empty symbol are skipped. With no rows or no store, nothing is written and the
     * previously stored list remains. Each type is read from stockTypes by row index, so that
     * array must stay aligned with stockItems.
     */
    private void saveStockList() {
        int stockListSize = stockItems.size();
        Map item;
        String szID, szType, szNickname,  szLastPrice, szChange;
        String stockList = "";

        if (dataStore == null || stockListSize <= 0) {
            return;
        }

        for (int i=0; i<stockListSize; i++) {            
            item = (Map)stockItems.get(i);
            szID = (String)item.get("tvStockNumber");
            szNickname = (String)item.get("tvStockName");
            szLastPrice = (String)item.get("tvStrikePrice");
            szChange = (String)item.get("tvChange");
            szType = stockTypes[i];

            // Check string
            if (!szID.equals("")) {
                if (szLastPrice.equals(""))
                    szLastPrice = "-";
                if (szChange.equals(""))
                    szChange = "-";         
                stockList += szType + ";" + szID + ";" + szNickname  + ";" + szLastPrice + ";" + szChange + "@@";
            }

        }
        dataStore.putStockList(stockList);
    }           	    
    
    /**
     * For each row it finds the matching response index. On a match, the row gets uiChange "2" and
     * its time, price, percent and change; an empty response value becomes "-", and an empty time
     * becomes "" or "-" per EMPTY_TIME_BLANK. Unmatched rows are reset to "-" only when errorFlag
     * is set. Batch results pass false, so rows outside the batch keep their values.
     */
    private void applyQuoteData(Bundle stockData, boolean notifyFlag, boolean errorFlag) {
        int stockNumberIndex = -1;
        int symbolIndex = AppConfig.SYMBOL_COLUMN;
        String stockNumberString = "";
        Map item;
              
        try {
            // Update data
            NumberFormat twoDigitFormat = NumberFormat.getInstance();
            twoDigitFormat.setMinimumFractionDigits(2);
            int stockListSize = stockItems.size();
            for (int i=0; i<stockListSize; i++) {
                stockNumberString = stockTable[i][0];
                stockNumberIndex = findStockIndex(stockData, stockNumberString, stockTypes[i]);

                item = (Map)stockItems.get(i);
                item.put("tvStockNumber", stockTable[i][0]);
                item.put("tvStockName", stockTable[i][1]);

                if (stockNumberIndex == 100) {
                	if (errorFlag) {
                        item.put("tvTime", "-");
                        item.put("uiChange", "2");
                        item.put("tvChangePercent","-");
                        item.put("tvStrikePrice", "-");
                        item.put("tvChange", "-");
                	}
                	
                } else {
                    String stockprefix = stockNumberIndex + "_";
                    item = (Map)stockItems.get(i);
                    item.put("uiChange", "2");

                    // Time
                    String timeKey = AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_TIME][symbolIndex];
                    if (stockData.getString(stockprefix + timeKey).equals("")) {
                        if (AppConfig.EMPTY_TIME_BLANK) {
                            item.put("tvTime", "");
                        } else {
                            item.put("tvTime", "-");
                        }
                    } else {
                    	item.put("tvTime", stockData.getString(stockprefix + timeKey));
                    }

                    // Price
                    String priceKey = AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_PRICE][symbolIndex];
                    if (stockData.getString(stockprefix + priceKey).equals("")) {
                        item.put("tvStrikePrice", "-");
                    } else {
                    	item.put("tvStrikePrice", stockData.getString(stockprefix + priceKey));
                    }

                    String changeDetailKey = AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_CHANGE_DETAIL][symbolIndex];

                    // Change %
                    String percentKey = AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_CHANGE_PERCENT][symbolIndex];
                    if (stockData.getString(stockprefix + percentKey).equals("")) {
                        item.put("tvChangePercent", "-");
                    } else {
                        item.put("tvChangePercent", stockData.getString(stockprefix + percentKey));
                    }
                    
                    // Change
                    String changeKey = AppConfig.QUOTE_FIELD_KEYS[AppConfig.FIELD_CHANGE][symbolIndex];
                    if (stockData.getString(stockprefix + changeKey).equals("")) {
                        item.put("tvChange", "-");
                    } else {
                        item.put("tvChange", stockData.getString(stockprefix + changeKey));
                    }
                }
            }
        } catch (Exception ex) {
        }

        // This step runs even when the loop threw, because the catch is empty. With notifyFlag,
        // the adapter redraws with the "2" marks and the list is saved. Then finishRefresh resets
        // every uiChange to "0" and redraws again, and hideProgress clears loading.
        if (notifyFlag) {
            stockAdapter.notifyDataSetChanged();
            saveStockList();
            finishRefresh();
            hideProgress();
        }
    }
    
    /**
     * Re-enables the button and resets every row's uiChange to "0". The loop stops at the list
     * size, and the adapter is notified only if it exists.
     */
    private void finishRefresh() {
        enableRefreshButton();

        for (int i=0; i<AppConfig.MAX_STOCK_COUNT; i++) {
            if (i>= stockItems.size())
                break;
            Map item = (Map)stockItems.get(i);
            item.put("uiChange", "0");
        }
        if (stockAdapter != null)
            stockAdapter.notifyDataSetChanged();
    }
    
    private void enableRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.button_shape);
      
    }
    
    /**
     * The URL depends only on stockNumber, so "^DJI" gives the Yahoo quote path ending in "^DJI".
     */
    private void openStockPage(String stockType, String stockNumber) {
        String url;
        String pageUrlPrefix = "https://finance.yahoo.com/quote/";
        
        url=pageUrlPrefix.concat(stockNumber);
        
        // The in-app web view gets the URL and its display options as Bundle extras.
        if (AppConfig.USE_IN_APP_BROWSER) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("company", "Yahoo");
            bundle.putBoolean("enableAdmob", false);
            bundle.putBoolean("isJavaScript", true);
            bundle.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(bundle);
            intent.setClass(this, YWebViewActivity.class);
            startActivity(intent);
        } else {
            try {
                Intent intent = new Intent();

                // As the selector, this bare http intent makes Android resolve the view only among
                // browsable apps that handle http links, while webIntent still carries the real
                // URL. Any exception, such as no app matching, is swallowed, so the tap then does
                // nothing.
                intent.setAction("android.intent.action.VIEW")
                        .addCategory("android.intent.category.BROWSABLE")
                        .setData(Uri.fromParts("http", "", null));

                Intent webIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));
                webIntent.setSelector(intent);

                startActivity(webIntent);
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Bound to the main looper, so task results arrive on the UI thread and can change rows and
     * views directly.
     */
    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            Bundle stockData;

            switch (message.what) {
            // The data is applied only when the bundle's QueryType equals QUERY_TYPE_INDICES, and
            // applying it also finishes the refresh.
            case 1:
                stockData = message.getData();
                if (stockData.getInt("QueryType") == AppConfig.QUERY_TYPE_INDICES) {                	
                    applyQuoteData(stockData, true, true);
                }
                break;

            // Applied the same way as case 1 but without the QueryType check.
            case 102:
                applyQuoteData(message.getData(), true, true);
                break;

            // These end the refresh without applying any data.
            case 101:
            case 103:
                hideProgress();
                finishRefresh();
                break;

            case 5:
            case 8:
            case 3:
                // Retry the connection a limited number of times
                if (!destroyed && connectCount< 6) {
                	Log.d("","alexsmith connectCount="+connectCount);
                    fetchAllQuotes();
                } else {
                    hideProgress();
                    finishRefresh();
                }
                connectCount ++;
                break;

            // When sendCount is 2 and index is 1, the data is applied without finishing and range
            // 2 is requested next. Any other pair applies the data and finishes the refresh. For
            // example, with 25 indices, index 1 updates the matched rows 0–18 and requests rows
            // 19–24; index 2 then updates those rows and re-enables the button.
            case 211:
                stockData = message.getData();
                int sendCount = stockData.getInt("sendCount");
                int dataRange = stockData.getInt("index");
                if(sendCount == 2 && dataRange == 1){
                	applyQuoteData(stockData, false, false);
                }else{
                	applyQuoteData(stockData, true, false);
                }
                // First half received; request the second range
                if(sendCount == 2 && dataRange == 1 ){
                	// The second request passes mode flag true and times 2.
                	startRefreshSequence(true, sendCount, 2);
                }
                break;

            case 212:
                // Requests every symbol in one call; connectCount is not changed here.
                fetchAllQuotes();
                break;
            }
        }
    }
}
