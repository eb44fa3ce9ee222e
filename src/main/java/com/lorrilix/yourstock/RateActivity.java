/*
 * Shows a rating prompt with three choices; each one records the choice through a StockDataStore
 * and closes the screen. Rating opens the app's own store listing through a market: URI. If no app
 * takes that intent, it opens the same listing as a web page instead, in YWebViewActivity or an
 * external browser depending on AppConfig.useInAppBrowser. The back button is overridden to do
 * nothing, so the screen closes only through one of the choices.
 */
package com.lorrilix.yourstock;

import util.ActivityHelper;
import util.AppConfig;
import util.StockDataStore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

public class RateActivity extends AppCompatActivity {

    private StockDataStore ratePrompt;

    private void openUrl(String url, String company) {
        if ((AppConfig.useInAppBrowser)) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("company", company);
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", true);
            extras.putBoolean("buttonLayoutVisibility", true);
            intent.putExtras(extras);
            intent.setClass(this, YWebViewActivity.class);
            this.startActivity(intent);
        } else {
            try {
                // The selector limits resolution to activities that handle a generic browsable
                // http view, so the URL opens in a browser rather than in an app that claims its
                // host; a failed launch is swallowed and nothing opens.
                Intent selector = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                intent.setSelector(selector);
                this.startActivity(intent);
            } catch (Exception ignoredLaunchFailure) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.ratePrompt = new StockDataStore(this);
        this.setContentView(R.layout.activity_rate);
        ActivityHelper.setupTitleBar(this, R.id.tvTitle);
    }

    public void onLater(View view) {
        this.ratePrompt.remindLater();
        this.finish();
    }

    public void onNever(View view) {
        this.ratePrompt.setDontShowAgain(true);
        this.finish();
    }

    public void onRate(View view) {
        try {
            // The flag is set before the launch, so it stays set whether the market intent or the
            // web fallback is used, and finally closes the screen on both paths.
            this.ratePrompt.setDontShowAgain(true);
            Uri marketUri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            this.startActivity(marketIntent);
        } catch (Exception e) {

            String url = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
            this.openUrl(url, "Google");
        } finally {
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
