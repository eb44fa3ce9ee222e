/*
 * Runs on its own thread once started: downloads the response at the given URL, then parses its
 * "quotes" array into a Bundle of numbered rows and posts the result to the Handler as a Message.
 * Entries are kept or dropped by matchesFilter, which reads the AppConfig flags and lists, and by
 * the strictMatch flag. The Message's what field carries a status code, and its data carries the
 * rows plus a "StockSize" count.
 */
package app.quotes;

import util.AppConfig;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SymbolSearchTask extends java.lang.Thread {
	private Handler handler;
	private String url;
	private final String tag = "YaSearch";
	/**
	 * Picks STRICT_EXCHANGES or RELAXED_EXCHANGES when AppConfig.filterByExchangeList is set.
	 */
	boolean strictMatch;
	
	public SymbolSearchTask(Handler handler, String url, boolean strictMatch) {
		this.handler = handler;
		this.url = url;
		this.strictMatch = strictMatch;
	}

	// Returns 1 on success and 8 when the response cannot be read.
	public int parseResults(String jsonData, Bundle bundle) {
		
		try {
			JSONObject json = new JSONObject(jsonData);
			// A missing or non-array "quotes" throws, so the method falls through to return 8 with
			// StockSize set to 0.
			JSONArray results = (JSONArray) json.get("quotes");
			int len = results.length();
			JSONObject node = null;
			int count = 0;

			String filter_exchange = "";
			String filter_symbol = "";
			String filter_quotetype = "";
			
			for (int i = 0; i < len; i++) {

				node = (JSONObject) results.get(i);
				// Entries without exchange or symbol are skipped. A missing quoteType reads as "".
				if (!node.has("exchange") || !node.has("symbol") )
					continue;
				filter_exchange = node.getString("exchange");
				filter_symbol = node.getString("symbol");
				filter_quotetype = node.optString("quoteType");				
				if ( !matchesFilter(filter_exchange, filter_symbol, filter_quotetype) )
						continue;
				// Keys use count, not i, so rows stay contiguous after skips: if only entries 0
				// and 2 pass, they become rows "0" and "1".
				String row = String.valueOf(count);
				bundle.putString((row + "_t"), node.getString("symbol"));
				bundle.putString((row + "_x"), node.getString("exchange"));
				// The display name falls back from longname to shortname to symbol.
				if (node.has("longname")) {
					bundle.putString((row + "_nq"), node.getString("longname"));
				} else if (node.has("shortname")) {
					bundle.putString((row + "_nq"), node.getString("shortname"));
				} else {
					bundle.putString((row + "_nq"), node.getString("symbol"));
				}
				if (node.has("typeDisp")) {
					bundle.putString((row + "_exchDisp"),
							node.getString("typeDisp"));
				} else {
					bundle.putString((row + "_exchDisp"),
							node.getString("exchange"));
				}
				count++;
			}
			bundle.putInt("StockSize", count);
			return 1;
		} catch (Exception e) {
		}
		// Rows written before a failure stay in the bundle, but StockSize 0 tells readers to
		// ignore them.
		bundle.putInt("StockSize", 0);
		return 8;
	}
	
	public boolean matchesFilter(String filter_exchange, String filter_symbol, String filter_quotetype) {
		
		// acceptAllExchanges takes precedence over every other setting and the strictMatch flag.
		if ( AppConfig.acceptAllExchanges == true )
			return true;
		if ( AppConfig.filterByExchangeList == true){
			if ( strictMatch ) {
				for ( int i = 0; i < AppConfig.STRICT_EXCHANGES.length ; i++ ) {
					if ( AppConfig.STRICT_EXCHANGES[i][0].equals(filter_exchange) ) 
						return true;
				}
				// An empty entry in SYMBOL_SUFFIXES ends the suffix scan, and any suffixes after
				// it are never tested.
				for ( String symb_suffix : AppConfig.SYMBOL_SUFFIXES ) {
					if ( symb_suffix.equals("") )
						return false;
					if ( filter_symbol.endsWith(symb_suffix) ) 
						return true;
				}
				return false;	
			} else {
				for ( int i = 0; i < AppConfig.RELAXED_EXCHANGES.length ; i++ ) {
					if ( AppConfig.RELAXED_EXCHANGES[i][0].equals(filter_exchange) ) 
						return true;
				}
				for ( String symb_suffix : AppConfig.SYMBOL_SUFFIXES ) {
					if ( symb_suffix.equals("") )
						break;
					if ( filter_symbol.endsWith(symb_suffix) ) 
						return true;
				}
				return false;	
			}
		} else {
			// Without exchange-list filtering, a matching symbol suffix or a STRICT_EXCHANGES code
			// is enough, and strictMatch is ignored.
			for ( String symb_suffix : AppConfig.SYMBOL_SUFFIXES ) {
				if ( symb_suffix.equals("") )
					break;
				if ( filter_symbol.endsWith(symb_suffix) ) 
					return true;
			}		
			int i;
			for (i = 0; i < AppConfig.STRICT_EXCHANGES.length ; i++ ) {
				if ( AppConfig.STRICT_EXCHANGES[i][0].equals(filter_exchange) ) 
					return true;
			}
			return false;
		}
	
	}

	@Override
	public void run() {
		Message message = new Message();
		Bundle bundle = new Bundle();

		StringBuilder jsonResult = new StringBuilder();
		HttpURLConnection urlConnection = null;
		int result;
		try {
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			// A connect or read that exceeds 30 seconds throws and is reported as code 5.
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);

			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			String line = null;
			// Lines are joined without separators, which leaves the JSON syntax unchanged.
			while ((line = reader.readLine()) != null) {
				jsonResult.append(line);
			}
			reader.close();
			result = parseResults(jsonResult.toString(), bundle);
		} catch (Exception e) {
			// connection error
			result = 5;
		} finally {
			if(urlConnection != null) urlConnection.disconnect();
		} 

		// On code 5 the bundle holds no StockSize key, because parseResults never ran.
		message.what = result;
		message.setData(bundle);
		handler.sendMessage(message);
	}

}
