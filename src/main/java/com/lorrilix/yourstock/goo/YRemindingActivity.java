package com.lorrilix.yourstock.goo;

import util.StockDataStore;
import util.AppConfig;
import util.ActivityHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

import java.util.Locale;

/**
 * Activity that displays the downloading message with each option.
 */
public class YRemindingActivity extends AppCompatActivity
        implements View.OnClickListener {

    // Helper instance for managing app rating.
    private StockDataStore reminderHelper;
    /**
     * Both buttons share this activity's onClick listener.
     */
    private Button closeButton;
    private Button rateButton;

    /**
     * Opens the android listing of yourstock(X) version.
     */
    private void openOwnStorePage() {
        try {
            // Prepare to open the Google Play Store page for the app.
            Uri uri = Uri.parse("market://details?id=com.example.yourstock.goo");
            // If no app handles the market: scheme, startActivity throws and the catch opens the
            // web listing.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Start the intent to open the Google Play Store page for the app,
            // allowing the users to download the app.
            startActivity(goToMarket);
        } catch (Exception e) {
            // If opening the Google Play Store fails, open Google Play page in the browser.
            openUrl("https://play.google.com/store/apps/details?id=tw.com.taiwanstocks", "Google");
        }
    }

    /**
     * Opens the android listing of xwstock version.
     */
    private void openXwStockPage() {
        try {
            // Prepare to open the Google Play Store page for the app.
            Uri uri = Uri.parse("market://details?id=com.example.xwstock");
            // The same market-then-web fallback as openOwnStorePage.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Start the intent to open the Google Play Store page for the app,
            // allowing the users to download the app.
            startActivity(goToMarket);
        } catch (Exception e) {
            // If opening the Google Play Store fails, open Google Play page in the browser.
            openUrl("https://play.google.com/store/apps/details?id=com.example.xwstock", "Google");
        }
    }

    /**
     * Opens URL in WebView
     * 
     * @param gotoUrl the target website URL.
     * @param fromWhere where the website comes from.
     */
    private void openUrl(String gotoUrl, String fromWhere) {
        // Check if in-app browser is enabled.
        if(AppConfig.useInAppBrowser) {
            // Use in-app WebView.
            Intent mIntent = new Intent();
            // Prepare the data for the WebViewActivity using a Bundle.
            Bundle b = new Bundle();
            b.putString("url", gotoUrl);
            b.putString("company", fromWhere);
            // Disable AdMob ads in the in-app browser.
            b.putBoolean("enableAdmob", false);
            // Enable JavaScript in the in-app browser.
            b.putBoolean("isJavaScript", true);
            // Show the button layout in the in-app browser.
            b.putBoolean("buttonLayoutVisibility", true);
            mIntent.putExtras(b);
            // Set the class to the WebViewActivity.
            mIntent.setClass(this, YWebViewActivity.class);
            // Start the WebViewActivity.
            startActivity(mIntent);
        } else {
            // Use an external browser.
            try {
                // Set the intent for opening in an external browser.
                Intent selector = new Intent();
                // With a selector, the system resolves using this bare http view intent, so only
                // browser apps are matched before the real URL is delivered.
                selector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));
                // Start the intent.
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        // Open the URL.
                        .setData(Uri.parse(gotoUrl));
                // Set the selector for the intent.
                intent.setSelector(selector);
                // Start the intent.
                startActivity(intent);
            } catch (Exception e) {
                // Handle the exception if any.
            }
        }
    }

    /**
     * Handles the click actions for the close and download buttons.
     * 
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v) {

        // Any click that is not the close button, which means the rate button, opens a store page.
        if (v.getId() == R.id.closeButton) {
            // Finish the activity, allowing the user to go back to the previous screen.
            finish();
        } else {
            // When the user presses download, then open the respective application store.
            String language = Locale.getDefault().toString();
            // Locale.toString gives forms like "zh_TW" or "zh_TW_#Hant", and startsWith matches
            // both.
            if (language.startsWith("zh_TW")) {
                // Open the Google Play Store page for this app.
                openOwnStorePage();
            } else {
                // Open the Google Play Store page for the xwstock app.
                openXwStockPage();
            }
            // Finish the activity, allowing the user to go back to the previous screen.
            finish();
        }
    }

    /**
     * Initializes the Downloading activity when it is first created.
     * 
     * @param savedInstanceState Saved state from previous instance 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create an instance of StockDataStore to manage user
        // preferences related to the rating dialog.
        reminderHelper = new StockDataStore(this);

        // Inflate and set the Downloading activity layout.
        setContentView(R.layout.activity_reminding);

        // Set up the toolbar.
        ActivityHelper.setupToolbar(this, R.id.toolbar);

        // Initialize the close button and set its click listener.
        closeButton = findViewById(R.id.closeButton);
        // onClick tells the buttons apart by closeButton alone, so any other view it is set on
        // acts as the download button.
        closeButton.setOnClickListener(this);
        // Initialize the rate button and set its click listener.
        rateButton = findViewById(R.id.rateButton);
        rateButton.setOnClickListener(this);
        // The layout also holds the main screen's remind screen; its text and buttons are hidden.
        findViewById(R.id.tv_message).setVisibility(View.GONE);
        ((View) findViewById(R.id.btn_rate_now).getParent()).setVisibility(View.GONE);

        // Display the download message
        TextView desc = findViewById(R.id.downloading);
        desc.setText(R.string.to_be_downloaded);

        // Set the description for the activity based on
        // the user's current locale.
        String language = Locale.getDefault().toString();
        // Uses the same locale test as onClick, so the message and the store page chosen always
        // agree.
        if (language.startsWith("zh_TW")) { // Check if the language is Traditional Chinese.
            desc.setText(R.string.to_be_downloaded2); // Set the text to the alternative string.
        } else {
            desc.setText(R.string.to_be_downloaded);
        }
    }
}
