/*
 * Shows a policy page in a modal dialog built entirely in code. The dialog has a centred title, a
 * one-pixel divider, a WebView that loads the given URL and takes the remaining height, and a
 * confirm button that dismisses the dialog. After the content is set, the window is resized to a
 * fraction of the screen that depends on the current orientation. The static show method builds
 * the dialog and displays it in one call.
 */
package com.bravitor.common.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class YdPrivacyDialog extends Dialog {
    public YdPrivacyDialog(Context context, final String title, final String url) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(0, 0, 0, 0);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        // Padding values here are raw pixels, so they do not scale with screen density.
        titleView.setPadding(0, 20, 0, 20);
        root.addView(titleView);
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#E0E0E0"));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        line.setLayoutParams(lineParams);
        root.addView(line);
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        // A plain WebViewClient makes clicked links load inside this WebView rather than being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        // A height of 0 with weight 1 lets the WebView take whatever vertical space the title,
        // divider and button leave.
        webViewParams.weight = 1;
        webView.setLayoutParams(webViewParams);
        root.addView(webView);
        Button button = new Button(context);
        button.setText("确定");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(button);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                int orientation = context.getResources().getConfiguration().orientation;
                // For example, a 1080x1920 portrait screen gives 864x1440 and a 1920x1080
                // landscape screen gives 1152x972. For an undefined orientation no size is set,
                // and the window keeps its default layout.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int width = (int) (screenWidth * 0.8);
                    int height = (int) (screenHeight * 0.75);
                    window.setLayout(width, height);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int width = (int) (screenWidth * 0.6);
                    int height = (int) (screenHeight * 0.9);
                    window.setLayout(width, height);
                }
                // This runs only when the WindowManager is available. It replaces the dialog's
                // default window background, so the white root layout is what shows.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public static void show(Context context, String title, String url) {
        YdPrivacyDialog dialog = new YdPrivacyDialog(context, title, url);
        dialog.show();
    }
}
