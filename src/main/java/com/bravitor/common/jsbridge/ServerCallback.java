/*
 * Turns a function name and one string argument into a script call and runs it in the page.
 */
package com.bravitor.common.jsbridge;

import android.webkit.WebView;

/**
 * 回调网页的 JavaScript 函数
 */
public class ServerCallback {

    private final WebView webView;

    ServerCallback(WebView webView) {
        this.webView = webView;
    }

    public void invoke(String callbackMethod, MarshallableString param) {
        // Example: "onPay" with "ok" gives onPay("ok"); the name goes in exactly as written.
        String script = callbackMethod + "(" + param.toJavaScript() + ")";
        // Posted because handlers call this off the WebView's own thread.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
