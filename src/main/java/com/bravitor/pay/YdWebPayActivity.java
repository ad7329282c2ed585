package com.bravitor.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bravitor.common.util.ResUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled") public class YdWebPayActivity extends Activity
{
	/**
	 * Result codes passed to setResult for the calling activity.
	 */
	public static final int RESULT_PAY_CANCEL = 1;
	public static final int RESULT_PAY_FINISH = 2;
	public static final int RESULT_PAY_FAIL = 4;
	
	private WebView webView = null;
	private Button closeButton = null;

	/**
	 * These fields are static even though onCreate assigns them through this, so every instance
	 * shares one copy.
	 */
	private static String action;
	private static String payWay;
	private static String mUrl = null;

	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(ResUtils.getLayout("skypay_activity_webpay"));
		this.action = getIntent().getStringExtra("action");
		if ("agreement".equalsIgnoreCase(this.action)) {
			this.mUrl = "https://user.paysite.example/help/payment-agreement.html";
		} else if ("pay".equalsIgnoreCase(this.action)) {
			// payWay is read from the intent only when the action is "pay"; for any other action
			// it is not assigned here.
			this.payWay = getIntent().getStringExtra("payWay");
		}
		// A missing or empty "url" extra finishes the activity before any view lookup, so nothing
		// below runs.
		this.mUrl = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(this.mUrl)) {
			finish();
			return;
		}
		this.webView = ((WebView)findViewById(ResUtils.getId("skypay_activity_contenter")));
		this.closeButton = ((Button)findViewById(ResUtils.getId("skypay_activity_close_btn")));

		// The close button finishes without calling setResult, so the caller receives the platform
		// default, RESULT_CANCELED.
		this.closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				YdWebPayActivity.this.finish();
			}
		});
		WebSettings settings = this.webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		this.webView.setWebViewClient(new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// A failed load whose URL contains "ydpay.finish" still counts as completion,
				// because the marker page is only a signal to end the flow.
				if (failingUrl.contains("ydpay.finish")) {
					YdWebPayActivity.this.setResult(RESULT_PAY_FINISH);
					YdWebPayActivity.this.finish();
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			@SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final Activity activity = YdWebPayActivity.this;
				// Wallet schemes open through ACTION_VIEW. If no app handles one, the exception is
				// swallowed and the URL falls through to the checks below, reaching the final
				// return true so the WebView never loads it.
				if (url.startsWith("alipays:")
						|| url.startsWith("ydpay_alipay")
						|| url.startsWith("weixin://wap/pay")) // 微信
				{
					try
					{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					} catch (Exception e) {
					}
				}
				if (url.startsWith("intent://")) {
					try {
						// The browsable category is added and component and selector are cleared,
						// so the link resolves only by implicit matching. There is no return here,
						// so control goes on to the checks below.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);

						activity.startActivity(intent);
					} catch (URISyntaxException | ActivityNotFoundException e) {
						Log.e("YD", "exception", e);
					}
				}
				// Applies only to payWay "W": the URL must carry shuyufuCloseFlag=1. Then
				// resultCode=200 finishes the payment and 203 cancels it, while any other code
				// falls through.
				if ((url != null) && (YdWebPayActivity.this.payWay != null) && ("W".equalsIgnoreCase(YdWebPayActivity.this.payWay)) &&
						(url.contains("shuyufuCloseFlag=1"))) {
					if (url.contains("resultCode=200")) {
						YdWebPayActivity.this.setResult(RESULT_PAY_FINISH);
						YdWebPayActivity.this.finish();
						return true;
					} else if (url.contains("resultCode=203"))
					{
						YdWebPayActivity.this.setResult(RESULT_PAY_CANCEL);
						YdWebPayActivity.this.finish();
						return true;
					}
				}
				if (("Z".equalsIgnoreCase(YdWebPayActivity.this.payWay)) || ("B".equalsIgnoreCase(YdWebPayActivity.this.payWay))) {
					if (url.startsWith("https://ydpay.finish.com")) {
						YdWebPayActivity.this.setResult(RESULT_PAY_FINISH);
						YdWebPayActivity.this.finish();
						return true;
					}
				} else if (url.contains("ydpay.finish")) {
					YdWebPayActivity.this.setResult(RESULT_PAY_FINISH);
					YdWebPayActivity.this.finish();
					return true;
				}

				// startsWith("http") already matches https URLs. The page is reloaded here so the
				// current page can be sent as the Referer. Returning true keeps the WebView from
				// navigating on its own, and the final return true blocks every other scheme.
				if ((url.startsWith("http")) || (url.startsWith("https")))
				{
					Map extraHeaders = new HashMap();
					extraHeaders.put("Referer", view.getUrl());

					view.loadUrl(url, extraHeaders);
					return true;
				}
				return true;
			}
		});
		this.webView.setVerticalScrollBarEnabled(true);
		this.webView.loadUrl(this.mUrl);
	}

	/**
	 * Back sets RESULT_PAY_CANCEL before the default handling finishes the activity.
	 */
	public void onBackPressed()
	{
		setResult(RESULT_PAY_CANCEL);
		super.onBackPressed();
	}
}
