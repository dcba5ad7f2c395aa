/*
 * Shows the privacy policy web page in a WebView with a loading progress bar and a toolbar back
 * button that closes the screen. onCreate inflates the layout, then setupPolicyView sets the title
 * font, the page loading and the toolbar.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.renvorio.android.arziroqrplus.R;

public class PrivatePolicyActivity extends Activity {
    private void setupPolicyView() {
        TextView titleTV = findViewById(R.id.title_txt);
        titleTV.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.medium));
        final ProgressBar progressBar = findViewById(R.id.about_private_policy_progressbar);
        WebView webView = findViewById(R.id.about_private_policy_webview);

        // JavaScript is enabled before the page URL, read from the eula_dialog_privacy string, is
        // loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getString(R.string.eula_dialog_privacy));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {


                // Example: progress 40 shows the bar again if hidden and sets it to 40; progress
                // 100 hides it.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);//设置进度值
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tapped links load inside this same WebView rather than going to another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Toolbar toolbar = findViewById(R.id.nfc_toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        // The back icon finishes this activity, returning to whatever screen launched it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_private_policy_layout);
        new WebView(getApplicationContext()).destroy();

        setupPolicyView();
    }
}
