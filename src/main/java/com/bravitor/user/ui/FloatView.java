/*
 * Shows a draggable floating button in the host activity's window that opens a user-center web
 * page when tapped. getInstance builds one shared instance, and init adds the inflated layout
 * through the WindowManager and starts the hide timer. Touch events move the window, snap it to
 * the nearest side edge on release and restart the timer. When the timer fires, a main-looper
 * handler dims the button and swaps in a side-specific image, but only if the user is logged in. A
 * tap that was not a drag sends the page URL to the caller's handler, and destroy removes the view
 * and clears the shared instance.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/***
 * 浮标界面
 * 
 *
 */
public class FloatView implements View.OnTouchListener {

	/** 静态的FloatView */
	private static FloatView mFloatViewInstance;
	/** 父activity */
	private static Activity mCurActivity;
	/**
	 * Receives the OPEN_WEB_VIEW message built in openUserCenter, with the page address in its
	 * Bundle under "url".
	 */
	private Handler mainHandler;
	/** 表示是否被拖动了，而不是点击 */
	private boolean mDraging;
	/** frame在窗口上的layout参数 */
	private WindowManager.LayoutParams mWmParams;
	/** 窗体管理器 */
	private WindowManager mWindowManager;
	private LinearLayout mContentLayout; // 浮层内容布局
	private ImageView mIvFloatLogo; // 浮层logo

	// 当前手机屏幕
	private int mScreenHeight, mScreenWidth;
	private Context mContext;	// 上下文
	/**
	 * Raw-coordinate state for one gesture: mTouchStart* is the previous MOVE point, mStart* and
	 * mStop* are the DOWN and UP points used for the drag test.
	 */
	private boolean isMoved ; 
	private float mTouchStartX; 
	private float mTouchStartY; 
   private float mTouchCurrentX; 
   private float mTouchCurrentY; 
   private float mStartX; 
   private float mStartY; 
   private float mStopX; 
   private float mStopY; 
   private boolean mIsRight;
	private Timer mTimer;
	private final int HANDLER_TYPE_CANCEL_ANIM = 101;
	/**
	 * Set as what on the timer's message; the handler only logs on it, and its hide logic runs
	 * whatever the message code is.
	 */
	private final int HANDLER_TYPE_HIDE_LOGO = 100;
	private TimerTask mTimerTask;
	/**
	 * Reset to true by every timerForHide call, then checked both before scheduling and in the
	 * handler before dimming.
	 */
	private boolean mCanHide = true;//是否隐藏悬浮框
	
	/**
	 * Becomes true only at the end of init; together with the null check on mContentLayout it
	 * keeps a late timer message from touching a view that was never added or was removed.
	 */
	private boolean isInitSuccess = false;
	private FloatView(Context context, Handler handler) {
		mContext = context;
		this.mainHandler=handler;
		mScreenHeight = GlobalUtils.getScreenHight(mContext);
		mScreenWidth = GlobalUtils.getScreenWidth(mContext); 
		mTimer = new Timer();
	}

	/**
	 * 单例模式创建浮标界面
	 * 
	 */
	public static synchronized FloatView getInstance(Context cxt, Activity activity, Handler handler) {
		// The activity is replaced on every call, but init runs only when the instance is first
		// created, so the window manager and layout stay tied to the first activity passed in.
		mCurActivity=activity;
		if (mFloatViewInstance == null) {
			mFloatViewInstance = new FloatView(cxt,handler);
			mFloatViewInstance.init(cxt);
		}

		return mFloatViewInstance;
	}

	private void init(Context cxt) {
		mContext = cxt;
		// TYPE_APPLICATION attaches the floating window to this activity's window rather than
		// drawing it system-wide.
		mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
		mWmParams = new WindowManager.LayoutParams();
		mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION; // 设置window type
		mWmParams.format = PixelFormat.RGBA_8888; // 设置图片格式
		// Not focusable, so key input and the soft keyboard keep going to the activity behind the
		// button.
		mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口左上角、

		// 以屏幕左上角为原点，设置x、y初始值，相对于gravity
		mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		int sheight = dm.heightPixels;
		// With gravity LEFT|TOP and x left at 0, the button starts on the left edge a third of the
		// way down; for example, 1920 px height gives y = 640.
		mWmParams.y = sheight / 3;
		mContentLayout = new LinearLayout(mContext);
		
		// Inflated with no parent, so its size comes only from mWmParams (WRAP_CONTENT); this
		// replaces the LinearLayout created on the line above.
		mContentLayout = (LinearLayout) LayoutInflater.from(mCurActivity).inflate(ResUtils.getLayout("yd_floatball_menu_view"), null);
		mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils.getId("yd_float_iv"));
		// The touch listener returns false, so the click listener still gets the same events;
		// onTouch runs first.
		mContentLayout.setOnTouchListener(this);	
		mContentLayout.setOnClickListener(mClickListener);
		mWindowManager.addView(mContentLayout, mWmParams);
		if(mTimer == null){
			mTimer = new Timer();
		}
		isInitSuccess = true;
		timerForHide();
	}
	
	private boolean isLogined(){
     return SharedPreferencesUtil.getBooleanValue("login_status", false);
	}
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Acts only when the tapped view has the "yd_float" id and the gesture that just ended
			// was not a drag.
			if ( v.getId() == ResUtils.getId("yd_float") && !mDraging) {				
				openUserCenter();
			}
		}
	};

	private void  openUserCenter(){
		try {

			Message message = new Message();
			Bundle b = new Bundle();
			 // Falls back to "{}", so with no stored account the name and uid are empty strings
			 // and the preference key is just "auto_logined_".
			 String accountInfoStr = SharedPreferencesUtil.getStringValue("cur_account", "{}");
			   JSONObject accountInfo= new JSONObject(accountInfoStr);
	           String name= accountInfo.optString("userName");
			   String uid = accountInfo.optString("uid");
            // Auto-login counts as on unless it was stored as false for this uid; the boolean
            // becomes 1 or 0 for the autoLogin query value.
            boolean sw = SharedPreferencesUtil.getBooleanValue("auto_logined_"+uid,true);
            int autoSwitch = sw?1:0;
            // Only the user name is URL-encoded; the app id and open key are put into the query as
            // they are.
            String url = String.format("https://user.example/center/v41_sdk/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s",
                            	Uri.encode(name),AccountUtils.getAPPID(), autoSwitch, AccountUtils.getOpenKey());
            b.putString("url",url);
         		message.setData(b);
    		message.what = AppConfig.OPEN_WEB_VIEW;
    		mainHandler.sendMessage(message);
		} catch (Exception e) {
            // A bad stored account JSON ends here and nothing is sent to mainHandler.
            Log.e("YD","open user center exception",e);
		}

	}

	/**
	 * Called on every touch event so a pending hide cannot fire while the finger is down, and by
	 * the task itself after it posts once.
	 */
	private void removeTimerTask() {
		if (mTimerTask == null) {
			return;
		}
		mTimerTask.cancel();
		mTimerTask = null;
	}
	/**
	 * Schedules a hide 6 s from now; the 3 s repeat never happens because the task cancels itself
	 * after its first run.
	 */
	private void timerForHide(){
		mCanHide = true;
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
		try {
			// A fresh TimerTask each time, because java.util.Timer refuses to schedule a task that
			// was already scheduled or cancelled.
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = mTimerHandler.obtainMessage();
					msg.what = HANDLER_TYPE_HIDE_LOGO;
					mTimerHandler.sendMessage(msg);
					// 发送消息后移除task
					removeTimerTask();
				}
			};
         if(mCanHide){
        	 mTimer.schedule(mTimerTask, 6*1000,3*1000);
         }
		} catch (Exception e) {
          Log.e("YD","time for hide exception", e);
		}
	}
	/**
	 * Bound to the main looper so the view and window updates asked for from the Timer thread run
	 * on the UI thread.
	 */
	final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(!isInitSuccess || mContentLayout == null){
				return;
			}
			if(msg.what == HANDLER_TYPE_HIDE_LOGO) {
				Log.d( "YD", "HANDLER_TYPE_HIDE_LOGO");
			}
			if(mCanHide && isLogined()){
				// The edge is chosen from the current x; for example, with width 1080, x = 1080
				// after a right snap counts as right, and x = 0 counts as left.
				mIsRight = mWmParams.x >= (mScreenWidth / 2);
				// The cast requires the logo's parent in the layout to be a FrameLayout.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
				if(!mIsRight){
		        	mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_left"));
		        	mIvFloatLogo.setScaleType(ImageView.ScaleType.FIT_START);
		        	params.gravity = Gravity.LEFT;
				}else{
		        	mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_right"));
		        	mIvFloatLogo.setScaleType(ImageView.ScaleType.FIT_END);
		        	params.gravity = Gravity.RIGHT;
				}
				mIvFloatLogo.setLayoutParams(params);
			    mWmParams.alpha = 0.7f;
			    // Skips the window update once the layout has been detached, for example after
			    // removeFloatView.
			    if (mContentLayout.isAttachedToWindow()) {
			    	mWindowManager.updateViewLayout(mContentLayout, mWmParams); 
			    }
			}
			
		}
	};
	
     
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Cancels the pending hide first; only ACTION_UP starts a new one, so the button stays
		// visible while it is held or dragged.
		removeTimerTask();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDraging = false;
			mTouchStartX = (int) event.getRawX();
			mTouchStartY = (int) event.getRawY();
			mStartX = (int) event.getRawX();
			mStartY = (int) event.getRawY();
			isMoved = false ;
			break;
		case MotionEvent.ACTION_MOVE:
			mTouchCurrentX = (int) event.getRawX();
			mTouchCurrentY = (int) event.getRawY();
			// Adds the finger's step since the last event; for example, x = 100 with the finger
			// moving from 250 to 262 gives x = 112.
			mWmParams.x = (int) (mWmParams.x + (mTouchCurrentX - mTouchStartX));
			mWmParams.y = (int) (mWmParams.y + (mTouchCurrentY - mTouchStartY));
        	// The full ball image replaces any half image shown after a hide.
        	mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_ball"));
			mWindowManager.updateViewLayout(mContentLayout, mWmParams);
			mTouchStartX = mTouchCurrentX;
			mTouchStartY = mTouchCurrentY;
			isMoved = true ;
			break; 

		case MotionEvent.ACTION_UP:
			timerForHide();
			mStopX = event.getRawX(); 
	        mStopY = event.getRawY(); 
	        	// Snaps to the nearer side; for example, with width 1080, x = 600 becomes 1080
	        	// (right) and x = 400 becomes 0 (left).
	        	if(mWmParams.x >= (mScreenWidth / 2)){
	        		mWmParams.x = mScreenWidth;
	        		mIsRight = true;
	        	}else{
	        		mIsRight = false;
	        		mWmParams.x = 0;
	        	}
	        // Restores full opacity after a hide set it to 0.7.
	        mWmParams.alpha = 1f;
	        mWindowManager.updateViewLayout(mContentLayout, mWmParams);
	        // A drag is judged from screen coordinates with a 3 px threshold. This runs
	        // before the click listener handles the same ACTION_UP, so onClick sees the updated
	        // mDraging.
	        if (Math.abs(mStartX - mStopX) >= 3 || 
	           Math.abs(mStartY - mStopY)>= 3) { 
	           mDraging = true;
	        }
			break;
		}
		// 此处必须返回false，否则OnClickListener获取不到监听
		return false;
	}

	/***
	 * 释放资源
	 */
	public void destroy() {
		// Removes the view before cancelling the Timer; a cancelled Timer cannot take new tasks,
		// so clearing the instance lets getInstance build a new FloatView.
		removeFloatView();
		mTimer.cancel();
		mFloatViewInstance = null;

	}

	
 private void removeFloatView() {
	 // Returns early when the view was already removed (null) or hidden, so a repeated destroy
	 // does not remove it twice.
	 if (mContentLayout == null 
			 || mContentLayout.getVisibility() == View.GONE) {
		return;
	}
	 try{
             if(!isInitSuccess ||  !isLogined()){
	    Log.e("YD", "isInitSuccess = " + isInitSuccess);
    } 
         mContentLayout.setVisibility(View.GONE);
		 mWindowManager.removeView(mContentLayout);
		 // Setting the field to null makes the timer handler and later removal calls stop early.
		 mContentLayout = null;
	 }catch(Exception e){
		Log.e("YD", "remove float view exception", e );
	 }

}
}
