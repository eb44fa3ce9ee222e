/*
 * Shows a rate reminder on a layout shared with another screen, hiding the parts that belong to
 * that screen. The close and rate-later buttons only close it. The rate button opens the store
 * listing for a fixed package id through a market: URI, falls back to the web listing when no app
 * takes that intent, and then closes. openUrl chooses between YWebViewActivity and an external
 * browser according to AppConfig.useInAppBrowser.
 */
package com.lorrilix.yourstock;

import util.ActivityHelper;
import util.AppConfig;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.webview.YWebViewActivity;

public class RemindingActivity extends AppCompatActivity implements View.OnClickListener {
    private Button closeButton, rateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminding);
        ActivityHelper.setupTitleBar(this, R.id.tvTitle);

        closeButton = findViewById(R.id.btn_close_dialog);
        closeButton.setOnClickListener(this);

        rateButton = findViewById(R.id.btn_rate_now);
        rateButton.setOnClickListener(this);

        TextView tvMessage = findViewById(R.id.tv_message);
        tvMessage.setText(R.string.tv_message_rate_your_stock);

        Button btnRateLater = findViewById(R.id.btn_rate_later);
        // Rate-later gets its own lambda, so it never reaches onClick.
        btnRateLater.setOnClickListener(v -> dismiss(v));

        // The layout also holds the list view's remind screen; its text and buttons are hidden.
        findViewById(R.id.downloading).setVisibility(View.GONE);
        ((View) findViewById(R.id.rateButton).getParent()).setVisibility(View.GONE);
    }

    private void dismiss(View v) {
        finish();
    }

    private void openPlayStore() {
        try {
            Uri marketUri = Uri.parse("market://details?id=com.example.xwstock");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        } catch (Exception e) {
            // Reached when startActivity throws, typically ActivityNotFoundException when no
            // installed app handles market: URIs.
            this.openUrl("https://play.google.com/store/apps/details?id=com.example.xwstock", "Google");
        }
    }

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
            startActivity(intent);
        } else {
            try {
                // The selector restricts resolution to apps that handle a generic browsable http
                // view, so the page opens in a browser; any launch failure is ignored and the
                // screen still closes in onClick.
                Intent selector = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                intent.setSelector(selector);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close and rate buttons are registered with this listener, so any id other than
        // the close button is treated as the rate button.
        if (v.getId() == R.id.btn_close_dialog) {
            finish();
        } else {
            openPlayStore();
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
