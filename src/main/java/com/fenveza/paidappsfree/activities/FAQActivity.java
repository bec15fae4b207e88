/*
 * Shows a bundled FAQ page in a full-screen WebView, picked by the device language, after the
 * app's shared activity setup and theme are applied.
 */
package com.fenveza.paidappsfree.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveza.paidappsfree.components.FreePaidAppsApp;

import java.util.Locale;

import unnamed.Utils;

public class FAQActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FreePaidAppsApp.setupActivity(this);
        Utils.applyTheme(this);

        WebView webview = new WebView(this);
        setContentView(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(false);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("UTF-8");

        String faq = String.format(Locale.US, "file:///android_asset/faq_%s.html", Locale.getDefault().getLanguage());
        webview.loadUrl(faq);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, including ones other than home.
        return true;
    }

}
