/*
 * Shows a draggable floating share button over the current activity and opens a share dialog when
 * it is tapped. getInstance keeps one instance and records the latest activity; on first creation
 * it adds the button through that activity's WindowManager. Touches drag the button, and release
 * snaps it to the nearer screen edge and restarts a timer. After 6 seconds the timer posts to a
 * main-thread handler that dims the button to 70% opacity. The dialog takes its image and text
 * from the JSON stored under backgroud_url and copies the stored download_url to the clipboard;
 * its check box removes the button and clears the singleton.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.net.LoadImagesTask;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFloatView implements View.OnTouchListener {

    /**
     * Static and replaced on every getInstance call. Dialogs and the clipboard use the newest
     * activity, but the button's window belongs to the activity that was current when the instance
     * was first created.
     */
    private static Activity mCurActivity;
    private static ShareFloatView mShareFloatViewInstance;

    /**
     * destroy cancels this Timer and also clears the singleton, so the next getInstance builds a
     * fresh instance with a new Timer.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private float mStartX;
    private float mStartY;
    private float mStopX;
    private float mStopY;
    /**
     * Last raw touch position during a drag; each MOVE event adds only the change since the
     * previous event to the window position.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private float mTouchCurrentX;
    private float mTouchCurrentY;

    private boolean mIsRight;
    private boolean mCanHide = true;
    /**
     * Set on release when the finger moved 3 px or more between down and up; the click listener
     * then ignores that tap.
     */
    private boolean mDraging;

    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private Context mContext;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;
    private LinearLayout mContentLayout;
    private ImageView mIvFloatLogo;

    private int mScreenHeight;
    private int mScreenWidth;
    private boolean isMoved = false;
    private boolean isInitSuccess = false;

    private Bitmap inviteBg;
    private Bitmap inviteImg;
    /**
     * Uses the main looper because TimerTask.run executes on the Timer's background thread, while
     * window updates have to happen on the UI thread.
     */
    final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ignores messages that arrive before init finishes or after removeFloatView has
            // cleared the layout.
            if (!isInitSuccess || mContentLayout == null)
                return;
            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
                Log.d("YD", "HANDLER_TYPE_HIDE_LOGO");
            }
            if (mCanHide) {
                // Decides the side by comparing window x with half the screen width; for example,
                // x 900 on a 1080 px screen counts as right. The logo is pinned to that side and
                // the whole window drops to 0.7 alpha. The cast requires the logo's parent in
                // yd_share_menu_view to be a FrameLayout.
                mIsRight = (mWmParams.x >= mScreenWidth / 2);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
                if (!mIsRight) {
                    lp.gravity = Gravity.LEFT;
                } else {
                    lp.gravity = Gravity.RIGHT;
                }
                mIvFloatLogo.setLayoutParams(lp);
                mWmParams.alpha = 0.7f;

                // Skips the update when the view is no longer attached, because updateViewLayout
                // throws for a view the WindowManager does not hold.
                if (mContentLayout.isAttachedToWindow()) {
                    mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                }
            }
        }
    };

    /**
     * Screen size is read once here, and the snap and dim decisions use it.
     */
    private ShareFloatView(Context context) {
        super();
        mContext = context;
        mScreenHeight = GlobalUtils.getScreenHight(mContext);
        mScreenWidth = GlobalUtils.getScreenWidth(mContext);
        mTimer = new Timer();
    }

    /**
     * 单例模式
     */
    public static synchronized ShareFloatView getInstance(Context context, Activity curActivity) {
        // Synchronized so two callers cannot both build an instance. The activity is replaced even
        // when an instance already exists, so later dialogs use the newest activity.
        mCurActivity = curActivity;
        if (mShareFloatViewInstance == null) {
            mShareFloatViewInstance = new ShareFloatView(context);
            mShareFloatViewInstance.init(context);
        }
        return mShareFloatViewInstance;
    }

    /**
     * Content is set on the dialog's window after show(), replacing the AlertDialog's own layout.
     * The window is then sized to 300 by 200 dp, centred, and given a transparent background.
     */
    private void createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurActivity);
        View v = LayoutInflater.from(mCurActivity).inflate(ResUtils.getLayout("yd_share"), null);

        View btn = v.findViewById(ResUtils.getId("yd_share_copy_btn"));
        CheckBox checkBox = (CheckBox) v.findViewById(ResUtils.getId("yd_share_check_box"));

        ImageView shareLayout = (ImageView) v.findViewById(ResUtils.getId("yd_share_layout"));
        TextView copyText = (TextView) v.findViewById(ResUtils.getId("yd_share_copy_text"));

        Dialog dialog = builder.create();
        dialog.show();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipBoard();
                dialog.cancel();
            }
        });
        // Ticking the check box closes the dialog and destroys the floating button, so the next
        // getInstance creates a new one.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                destroy();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = DimenUtils.dp2px(mCurActivity, 300); // 宽度
        lp.height = DimenUtils.dp2px(mCurActivity, 200); // 高度
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);

        dialogWindow.setContentView(v);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // The stored value is parsed as a JSON object. A malformed string or a missing inviteBgUrl
        // throws JSONException, and the bundled yd_share_bg image is used instead.
        String backgroud_url = SharedPreferencesUtil.getStringValue("backgroud_url", "");
        try {
            JSONObject obj = new JSONObject(backgroud_url);

            String inviteBgUrl = obj.getString("inviteBgUrl");
            if (!TextUtils.isEmpty(inviteBgUrl)) {
                new LoadImagesTask(shareLayout).execute(inviteBgUrl);
            } else {
                shareLayout.setBackgroundResource(ResUtils.getDrawable("yd_share_bg"));
            }
        } catch (JSONException e) {
            shareLayout.setBackgroundResource(ResUtils.getDrawable("yd_share_bg"));
        }

        // Parsed a second time so that inviteContent falls back to the default text independently
        // of whether the image key was present.
        try {
            JSONObject obj = new JSONObject(backgroud_url);

            String inviteContent = obj.getString("inviteContent");
            if (!TextUtils.isEmpty(inviteContent)) {
                copyText.setText(inviteContent);
            } else {
                copyText.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
            }
        } catch (JSONException e) {
            copyText.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
        }
    }

    private void copyToClipBoard() {

        // When no download_url is stored, it shows a failure toast and copies nothing; otherwise
        // it puts the URL on the clipboard as plain text.
        String feachDownloadUrl = SharedPreferencesUtil.getStringValue("download_url", "");
        if (TextUtils.isEmpty(feachDownloadUrl)) {
            ToastUtils.showLong(mContext, "复制失败");
            return;
        }
        ClipboardManager service = (ClipboardManager) mCurActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Label", feachDownloadUrl);
        service.setPrimaryClip(data);
        ToastUtils.showLong(mContext, "复制成功");
    }

    /**
     * Must run after mCurActivity is set, because the WindowManager and the inflater come from
     * that activity. The button goes into an application window that never takes focus, anchored
     * top-left. It starts at the right edge, a tenth of the way down; on a 1080x2340 screen that
     * is x 1080, y 234.
     */
    private void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWmParams.format = PixelFormat.RGBA_8888;
        /*窗口焦点控制*/
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 默认显示位置
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        mWmParams.y = screenHeight / 10;
        mWmParams.x = screenWidth;
        mContentLayout = new LinearLayout(mContext);
        mContentLayout = (LinearLayout) LayoutInflater.from(mCurActivity).inflate(ResUtils.getLayout("yd_share_menu_view"), null);
        mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils.getId("yd_share_float_manu"));

        // onTouch returns false, so the same gesture still reaches the click listener. The
        // mDraging value set during the touch decides whether the click opens the dialog.
        mContentLayout.setOnTouchListener(this);
        mContentLayout.setOnClickListener(mClickListener);
        mWindowManager.addView(mContentLayout, mWmParams);
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Marked ready before the hide timer starts, so the handler accepts the message that the
        // timer posts.
        isInitSuccess = true;
        timerForHide();

        try {
            String backgroudUrl = SharedPreferencesUtil.getStringValue("backgroud_url", "");

            JSONObject obj = new JSONObject(backgroudUrl);
            String inviteImgUrl = obj.getString("inviteImgUrl");
            if (!TextUtils.isEmpty(inviteImgUrl)) {

                // Loads the remote image into the logo. If inviteImgUrl is empty, missing or the
                // JSON cannot be parsed, the bundled yd_invite_bg background is used instead.
                new LoadImagesTask(mIvFloatLogo).execute(inviteImgUrl);
            } else {
                mIvFloatLogo.setBackgroundResource(ResUtils.getDrawable("yd_invite_bg"));
            }
        } catch (JSONException e) {
            mIvFloatLogo.setBackgroundResource(ResUtils.getDrawable("yd_invite_bg"));
        }
    }

    /**
     * Called on every touch, so touching the button cancels a pending fade. The task also calls it
     * after posting, which cancels its own repeats.
     */
    private void removeTimerTask() {
        if (mTimerTask == null)
            return;
        mTimerTask.cancel();
        mTimerTask = null;
    }

    /**
     * Replaces any pending task with one that posts HANDLER_TYPE_HIDE_LOGO after 6 s. The 3 s
     * repeat does not fire because the task cancels itself after its first run. Exceptions from
     * schedule, such as the one a cancelled Timer throws, are swallowed here.
     */
    private void timerForHide() {
        mCanHide = true;
        try {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = mTimerHandler.obtainMessage();
                    msg.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(msg);
                    removeTimerTask();
                }
            };
            if (mCanHide) {
                mTimer.schedule(mTimerTask, 1000 * 6, 1000 * 3);
            }
        } catch (Exception e) {
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a tap on yd_share_float that was not a drag opens the dialog.
            if (v.getId() == ResUtils.getId("yd_share_float") && !mDraging) {
                createAlertDialog();
            }
        }
    };

    /**
     * Uses raw screen coordinates. On release the window snaps to x 0 or to the screen width,
     * returns to full opacity and restarts the fade timer. For example, a release at x 400 on a
     * 1080 px screen snaps to 0.
     */
    public boolean onTouch(View v, MotionEvent event) {
        removeTimerTask();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDraging = false;
                // 获取相对屏幕的坐标，即以屏幕左上角为原点
                mTouchStartX = (int) event.getRawX();
                mTouchStartY = (int) event.getRawY();
                mStartX = (int) event.getRawX();
                mStartY = (int) event.getRawY();
                isMoved = false;
                break;
            case MotionEvent.ACTION_UP:
                timerForHide();
                mStopX = event.getRawX();
                mStopY = event.getRawY();
                if (mWmParams.x >= mScreenWidth / 2) {
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                } else {
                    mIsRight = false;
                    mWmParams.x = 0;
                }
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                // 按下与抬起的位置相差3像素及以上时视为拖动，而非单击
                if ((Math.abs(mStartX - mStopX) >= 3) || (Math.abs(mStartY - mStopY) >= 3)) {
                    mDraging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchCurrentX = (int) event.getRawX();
                mTouchCurrentY = (int) event.getRawY();
                // Adding only the change since the last event keeps the button under the finger
                // without storing the window's starting position.
                mWmParams.x += (mTouchCurrentX - mTouchStartX);
                mWmParams.y += (mTouchCurrentY - mTouchStartY);
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                mTouchStartX = mTouchCurrentX;
                mTouchStartY = mTouchCurrentY;
                isMoved = true;
                break;
        }
        return false;
    }

    /**
     * Removes the view, stops the Timer and clears the singleton; the instance cannot schedule the
     * fade again after this.
     */
    public void destroy() {

        removeFloatView();
        mTimer.cancel();
        mShareFloatViewInstance = null;
    }

    private void removeFloatView() {
        // Returns early when the view is already gone or hidden, so a second destroy does not try
        // to remove it again.
        if (mContentLayout == null || mContentLayout.getVisibility() == View.GONE) {
            return;
        }
        try {
            mContentLayout.setVisibility(View.GONE);
            // Removing the view takes its window off the screen. Clearing the field makes the hide
            // handler ignore any later messages.
            mWindowManager.removeView(mContentLayout);
            mContentLayout = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
