/*
 * Shows the page named by the "url" extra in a full-screen WebView and closes on its own button,
 * reporting a result code only for the agreement action.
 */
package com.bravitor.user.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravitor.common.util.ResUtils;

/**
 * 显示 url 参数的网页; 以 action "agreement" 打开时, 关闭后返回结果 200
 */
public class WebviewActivity extends Activity {

    public static final int RESULT_AGREEMENT_READ = 200;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and view ids are looked up by name through ResUtils.
        setContentView(ResUtils.getLayout("skyuser_activity_webview"));
        WebView webView = (WebView) findViewById(ResUtils.getId("skyuser_webview_contenter"));
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, links the page follows would open outside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(ResUtils.getId("skyuser_webview_close_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("agreement".equals(getIntent().getStringExtra("action"))) {
                    // For any other action the result stays at Activity.RESULT_CANCELED.
                    setResult(RESULT_AGREEMENT_READ);
                }
                finish();
            }
        });
    }
}
