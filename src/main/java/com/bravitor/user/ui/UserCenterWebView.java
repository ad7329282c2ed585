/*
 * Shows a web page in a window added straight to the WindowManager over the current activity, as a
 * single shared instance. getInstance records the latest activity and handler. show(url) gets the
 * window manager and, when the network is up and no load error is flagged, builds a fresh WebView,
 * registers its JavaScript bridge handlers and adds it inside a LinearLayout window. Requests to
 * close, or to hide the float ball, are not acted on here: they go as Messages to mainHandler.
 * removePoppedView tears down the window and receiver and destroys the WebView. The isShowing and
 * isRegister flags keep the window and receiver from being added or removed twice.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.jsbridge.JsBridge;
import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.jsbridge.SimpleServerHandler;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.NetUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.user.activity.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick is empty; only onTouch, set on the content container, has an effect.
 */
public class UserCenterWebView implements OnClickListener, OnTouchListener {

    private LinearLayout.LayoutParams mContentLayoutParams;
    private WindowManager.LayoutParams windowLayoutParams;
    private int mScreenHeight = 0;
    private int mScreenWidth = 0;
    private int mOrientation;


    private LinearLayout mContentLayout;

    private WindowManager mWindowManager;


    private View mContentView;
    private Context mContext;
    private Handler mainHandler;
    private WebView mWebView;
    private WebViewJsFunction mWebViewJsFunction;
    /**
     * True while the home-key receiver is registered; it guards against registering twice and
     * against unregistering when it is not registered.
     */
    private boolean isRegister = false;
    /**
     * Set after initWebView succeeds and cleared in removePoppedView; show returns early while it
     * is true.
     */
    private boolean isShowing = false;
    /**
     * Set by onReceivedError. show will not build a WebView while it is true, and only initWebView
     * clears it.
     */
    private boolean isRequestError = false;
    /**
     * The host of this URL decides which links stay inside the WebView in
     * shouldOverrideUrlLoading.
     */
    public String mUrl = "";

    private static UserCenterWebView mUserCenterWebView;
    /**
     * Replaced on every getInstance call; it supplies configuration, window service, layout
     * context and startActivity.
     */
    private static Activity mCurActivity;
    /**
     * The last URL passed to show, reused by the retry paths.
     */
    private static String sCurrentUrl = "";

    private JsBridge jsBridge;

    /**
     * The instance is created once, but the handler and activity are overwritten on every call, so
     * messages go to the most recent handler.
     */
    public static synchronized UserCenterWebView getInstance(Activity activity, Handler handle) {
        mCurActivity = activity;
        if (mUserCenterWebView == null) {
            mUserCenterWebView = new UserCenterWebView(activity, handle);
        }
        mUserCenterWebView.mainHandler = handle;
        WebViewJsFunction.getInstance(activity, handle);
        return mUserCenterWebView;
    }

    private UserCenterWebView(Activity activity, Handler handle) {
        // The application context is kept for the WebView, network checks and the receiver, while
        // the activity is held only in the static field.
        mContext = activity.getApplicationContext();
        mScreenHeight = getScreenHight(mContext);
        mScreenWidth = getScreenWidth(mContext);
        mainHandler = handle;
        mWebViewJsFunction = WebViewJsFunction.getInstance(activity, mainHandler);
    }

    private int getScreenHight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        return dm.heightPixels;
    }

    public void setmOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        return dm.widthPixels;
    }

    private View mErrorView;

    /**
     * Inflates the error layout and wires its refresh text and button to retry when connected, and
     * its back control to web history or close. It then adds the layout as its own window.
     */
    private void initErrorView() {
        mErrorView = LayoutInflater.from(mContext).inflate(ResUtils.getLayout("yd_fragment_error"), null);
        if (mErrorView == null) {
            return;
        }
        refreshText = (TextView) mErrorView.findViewById(ResUtils.getId("error_notification_l2_part2"));
        refreshButton = (Button) mErrorView.findViewById(ResUtils.getId("refresh_id"));
        backButton = (TextView) mErrorView.findViewById(ResUtils.getId("tv_header_back"));
        refreshText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetUtils.isConnected(mContext)) {
                    // removePoppedView must come first: it clears isShowing, and show would
                    // otherwise return at once.
                    removePoppedView();
                    show(sCurrentUrl);
                }
            }
        });
        refreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetUtils.isConnected(mContext)) {
                    removePoppedView();
                    show(sCurrentUrl);
                }
            }
        });
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    sendCloseMsg();
                }
            }
        });
        initLayoutParam(mErrorView);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            jsBridge.monitor(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // removePoppedView clears isShowing and show then rebuilds while isRequestError is
            // still false, so the page is loaded once more. Only after that is the flag set, and
            // later show calls skip building until initWebView runs again.
            removePoppedView();
            show(sCurrentUrl);
            isRequestError = true;
        }

        // Links whose host equals mUrl's host load in place. For example, with mUrl on a.example,
        // a link to a.example/y loads here and one to b.example goes to AppUtils.openUrl.
        // Returning true stops the WebView from loading the URL on its own. TextUtils.equals
        // treats two null hosts as equal.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
                view.loadUrl(url);
            } else {
                AppUtils.openUrl(mContext, url);
            }
            return true;
        }

        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            handler.useHttpAuthUsernamePassword();
        }
    };
    private TextView refreshText;
    private Button refreshButton;
    private TextView backButton;


    /**
     * A new WebView is built on every show, with caching off and JavaScript on.
     */
    private void initWebView(String url) {
        mWebView = new WebView(mContext, null);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setVerticalScrollBarEnabled(true);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        // The check is strictly greater than LOLLIPOP, so API 21 keeps the default mixed-content
        // mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Downloads are not saved by the WebView; their URL is handed to AppUtils.openUrl.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                AppUtils.openUrl(mContext, url);
            }
        });
        mWebView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press acts once: it goes back in web history
                // or, at the first page, posts a close message. The key is consumed either way.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        sendCloseMsg();
                    }
                    return true;
                }
                return false;
            }
        });
        // The bridge and its handlers are set up before loadUrl, so they already exist when the
        // page starts running.
        jsBridge = new JsBridge(mWebView);
        JsBridge.DEBUG = true;
        regsiterJavaServer();
        mContentView = mWebView;
        initLayoutParam(mWebView);
        isRequestError = false;
        // mUrl is updated before loading so the same-host check in shouldOverrideUrlLoading
        // compares against this page.
        mUrl = url;
        mWebView.loadUrl(mUrl);
    }

    private void initLayoutParam(View view) {
        Configuration configuration = mCurActivity.getResources().getConfiguration();
        // The three-argument constructor leaves width and height at MATCH_PARENT; the branch below
        // then fixes only one of them.
        windowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        // Landscape gives a window 1000 pixels wide on the left; portrait gives one 1000 pixels
        // tall at the bottom. Each takes the full size in the other direction.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowLayoutParams.gravity = Gravity.LEFT;
            windowLayoutParams.width = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            windowLayoutParams.gravity = Gravity.BOTTOM;
            windowLayoutParams.height = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        mContentLayout = new LinearLayout(mCurActivity);
        mContentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContentLayoutParams.gravity = Gravity.CENTER;
        mContentView = view;
        mContentLayout.addView(mContentView, mContentLayoutParams);
        // onTouch posts a close message for each touch the container itself receives. With
        // FLAG_WATCH_OUTSIDE_TOUCH, that includes touches outside the window.
        mContentLayout.setOnTouchListener(this);
        // The layout is not attached yet, so getWindowToken returns null here.
        windowLayoutParams.token = mContentLayout.getWindowToken();
        mWindowManager.addView(mContentLayout, windowLayoutParams);

        // Runs on every window add, but isRegister keeps the receiver to a single registration.
        if (!isRegister) {
            mContext.registerReceiver(mHomeListenerReceiver, mHomeFilter);
            isRegister = true;
        }
    }

    /**
     * Each handler name registered here is a function the page can call through the bridge; data
     * is the raw string the page sent.
     */
    private void regsiterJavaServer() {//用户中心
        jsBridge.register(new SimpleServerHandler("getSdkVerison") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                mWebViewJsFunction.getSdkVerison(callBack);
            }
        });
        jsBridge.register(new SimpleServerHandler("close") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                mWebViewJsFunction.closeWebView(callBack);
            }
        });
        jsBridge.register(new SimpleServerHandler("authenticationInfo") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                // Forwards only when a non-empty birthday is present. A missing key makes
                // getString throw, which is only logged. The whole JSON string is sent on, not
                // just the birthday.
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject param = new JSONObject(data);
                        if (!TextUtils.isEmpty(param.getString("birthday"))) {
                            sendAuthenticationInfoMsg(data);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
            }
        });
        jsBridge.register(new SimpleServerHandler("switchAccount") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                mWebViewJsFunction.switchAccount(callBack);
            }
        });
        jsBridge.register(new SimpleServerHandler("setHideBall") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                // Asks the handler to hide the float ball and then to close this view, in that
                // order.
                sendCloseFloatBall();
                sendCloseMsg();
            }
        });
        jsBridge.register(new SimpleServerHandler("updateAccount") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                Log.e("YD", "updateAccount");
                try {
                    // All three keys must be present or getString throws and nothing happens. The
                    // account is updated only when both name and password are non-empty, but the
                    // page reloads either way. WebView calls must run on the UI thread, so the
                    // reload is posted through runOnUiThread.
                    JSONObject param = new JSONObject(data);
                    String userName = param.getString("userName");
                    String password = param.getString("password");
                    String tel = param.getString("tel");
                    if (userName != null && !userName.equals("") && password != null && !password.equals("")) {
                        mWebViewJsFunction.updateUserName(callBack, userName, tel, password);
                    }
                    mCurActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.reload();
                        }
                    });
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                    Log.e("YD", "updateAccount JSONException: " + e);
                }
            }
        });
        jsBridge.register(new SimpleServerHandler("setAutoLogin") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                try {
                    JSONObject param = new JSONObject(data);
                    // Stores the flag per user, under a key built from the uid in the saved
                    // current-account JSON.
                    boolean state = param.getBoolean("state");
                    String curAccount = SharedPreferencesUtil.getStringValue("cur_account", "{}");
                    JSONObject json = new JSONObject(curAccount);
                    SharedPreferencesUtil.setBooleanValue("auto_logined_" + json.optString("uid"), state);
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
            }
        });
        jsBridge.register(new SimpleServerHandler("getUserInfo") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                mWebViewJsFunction.getUserInfo(callBack);
            }
        });
        jsBridge.register(new SimpleServerHandler("openAdvUrl") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                try {
                    JSONObject param = new JSONObject(data);
                    String advUrl = param.getString("url");
                    // Posts a close request for the web view before opening the advert URL outside
                    // it.
                    if (mUserCenterWebView != null) {
                        mUserCenterWebView.sendCloseMsg();
                    }
                    AppUtils.openUrl(mContext, advUrl);
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
            }
        });
        jsBridge.register(new SimpleServerHandler("openQQ") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                try {
                    JSONObject param = new JSONObject(data);
                    // The page's value is appended to a fixed scheme URI and opened with
                    // ACTION_VIEW from the current activity.
                    String qq = param.getString("qq");
                    String urlStr = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(urlStr);
                    intent.setData(uri);
                    mCurActivity.startActivity(intent);
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
            }
        });
        jsBridge.register(new SimpleServerHandler("openWechat") {
            @Override
            public void handle(String data, ServerCallback callBack) {
                try {
                    // If no installed app handles this scheme, startActivity throws
                    // ActivityNotFoundException and a long toast is shown instead.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("weixin://");
                    intent.setData(uri);
                    mCurActivity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    ToastUtils.showLong(mContext, "检查到您手机没有安装微信，请安装后使用该功能");
                }
            }
        });
    }

    /**
     * The system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS with a "reason" extra. The receiver
     * removes the window only when that reason is "homekey".
     */
    private IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private BroadcastReceiver mHomeListenerReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // A broadcast without a reason extra is ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                removePoppedView();
            }
        }
    };

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The close is posted through the shared instance's handler. Returning false lets the
        // event continue to other handlers.
        mUserCenterWebView.sendCloseMsg();
        return false;
    }

    /**
     * Does nothing while already showing or when the URL is null or empty.
     */
    public void show(String url) {
        if (isShowing || TextUtils.isEmpty(url)) {
            return;
        }
        sCurrentUrl = url;
        // Fetched again on each show because removePoppedView sets it to null.
        mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
        // When offline, or while isRequestError is set, nothing is shown and isShowing stays
        // false.
        if (NetUtils.isConnected(mContext) && !isRequestError) {
            initWebView(url);
            isShowing = true;
        }
    }

    /**
     * Only posts CLOSE_WEB_VIEW; nothing in this class removes the window in response to that
     * message.
     */
    public void sendCloseMsg() {
        Message msg = new Message();
        msg.what = AppConfig.CLOSE_WEB_VIEW;
        mainHandler.sendMessage(msg);
    }

    public void sendCloseFloatBall() {
        Message msg = new Message();
        msg.what = AppConfig.CLOSE_FLOAT_BALL;
        mainHandler.sendMessage(msg);
    }

    public void sendAuthenticationInfoMsg(String data) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // The raw JSON string from the page is stored under the "birthday" key.
        bundle.putString("birthday", data);
        msg.setData(bundle);
        msg.what = AppConfig.USERCENTER_NOTIFY;
        mainHandler.sendMessage(msg);
    }

    public interface ViewDismissHandler {
        public void onViewDismiss();
    }

    /**
     * Does nothing unless show has built the window. A second call is harmless because isShowing
     * is cleared at the end.
     */
    public void removePoppedView() {
        if (!isShowing)
            return;
        mContentView.setOnClickListener(null);
        mContentLayout.setOnTouchListener(null);
        // Unregistering is wrapped so an exception from the receiver state is only logged and
        // teardown continues.
        try {
            if (isRegister) {
                mContext.unregisterReceiver(mHomeListenerReceiver);
                isRegister = false;
            }
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        if (mWindowManager != null && mContentLayout != null) {
            mContentLayout.removeAllViews();
            mContentLayout.setVisibility(View.GONE);
            // The params are dropped here; initLayoutParam builds new ones on the next show.
            windowLayoutParams.token = null;
            windowLayoutParams = null;
            mWindowManager.removeView(mContentLayout);
            mWindowManager = null;
            if (mWebView != null) {
                // The WebView is destroyed, and the next show creates a new one in initWebView.
                mWebView.destroy();
            }
        }
        isShowing = false;
    }

}
