/*
 * Lets page script reach Java handlers by name and get answers back. The constructor turns on
 * JavaScript and exposes this object to the page. register fills a concurrent name-to-handler map.
 * call, invoked by the page, looks up a handler and passes it the raw data plus a fresh
 * ServerCallback that writes into the same WebView. monitor tells the page, through its optional
 * onJsBridgeReady function, that it may start calling.
 */
package com.bravitor.common.jsbridge;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网页与 Java 的桥: 网页以处理器的名字调用 {@code window.JsBridge.call(name, data)},
 * 处理器通过 {@link ServerCallback} 回调网页的 JavaScript 函数。
 */
public class JsBridge {

    public static final String INTERFACE_NAME = "JsBridge";

    public static boolean DEBUG = false;

    private final WebView webView;
    /**
     * Concurrent because register runs on app threads while call arrives on the WebView's bridge
     * thread.
     */
    private final Map<String, SimpleServerHandler> handlers = new ConcurrentHashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void register(SimpleServerHandler handler) {
        // A second handler with the same name replaces the first.
        handlers.put(handler.getName(), handler);
    }

    /**
     * 网页调用: 交给同名处理器, 没有则忽略
     */
    @JavascriptInterface
    public void call(String name, String data) {
        if (DEBUG) {
            Log.d("YD", String.format("JsBridge call(%s, %s)", name, data));
        }
        SimpleServerHandler handler = handlers.get(name);
        if (handler != null) {
            // Each call gets its own callback object, and the handler runs on the bridge thread,
            // not the UI thread.
            handler.handle(data, new ServerCallback(webView));
        }
    }

    /**
     * 页面加载完成后通知网页桥已可用
     */
    public void monitor(String url) {
        if (DEBUG) {
            Log.d("YD", String.format("JsBridge monitor(%s)", url));
        }
        // The "&&" guard makes this a no-op when the page defines no onJsBridgeReady. Unlike
        // ServerCallback this is not posted, so monitor must be called on the WebView's thread.
        webView.evaluateJavascript("window.onJsBridgeReady && window.onJsBridgeReady()", null);
    }
}
