/*
 * Runs the account screen for an SDK. The static entry points login and realNameAuthentication
 * store the game's activity, context and callback in static fields and then start this activity.
 * initView creates the web view and the service proxy around one main-thread Handler and sends a
 * device activation report. Results arrive on that handler as HTTP_SERVER_CALLBACK_CODE messages,
 * and httpServerCallback branches on the result type: it saves account data in shared preferences,
 * swaps fragments, shows toasts or dialogs, chains follow-up logins and finally reports to
 * YDAccountCallback. Most state is static, so loginActivity, mServiceProxy and mContext must be
 * set before handler messages or the static go*Fragment helpers run.
 */
package com.bravitor.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.bravitor.common.jsbridge.MarshallableString;
import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.net.JsonResult;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.ScreenUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.common.BaseActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.LoginServiceProxy;
import com.bravitor.user.net.MessageType;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.AuthenticationNoticeFragment;
import com.bravitor.user.ui.BaseFragment;
import com.bravitor.user.ui.BindingFragment;
import com.bravitor.user.ui.FloatView;
import com.bravitor.user.ui.LoginFragment;
import com.bravitor.user.ui.MoregameFragment;
import com.bravitor.user.ui.RealNameFragment;
import com.bravitor.user.ui.RetrieveFragment;
import com.bravitor.user.ui.ShareFloatView;
import com.bravitor.user.ui.UserCenterWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKActivity extends BaseActivity implements OnLoginFragmentListener {
	/**
	 * Most recent instance, assigned at the start of initView; the static helpers and the
	 * RESTART_LOGINFRAGMENT case dereference it, so they depend on initView having run.
	 */
	private static LoginSDKActivity loginActivity;
	/**
	 * Set by login and realNameAuthentication; receives onSuccess, onError, onResult and onCancel
	 * from the handler paths and from onDestroy.
	 */
	private static YDAccountCallback mYDAccountCallback;
	private static YDAccountSwitchCallback mYDAccountSwitchCallback;
	/**
	 * Created in initView; the CLOSE_WEB_VIEW and OPEN_WEB_VIEW cases use it without a null check.
	 */
	private static UserCenterWebView mUserCenterWebView;
	private LoginFragment mLoginFragment;
	private RetrieveFragment mRetrieveFragment;
	private MoregameFragment mMoregameFragment;
	private BindingFragment mBindingFragment;
	private AuthenticationNoticeFragment mAuthenticationNoticeFragment;
	/**
	 * Last fragment shown through this activity; onBackPressed and exit branch on its type, and it
	 * is mirrored into mServiceProxy on each switch.
	 */
	private BaseFragment currentFragment;
	/**
	 * Created in initView with mainHandler; bindGameUserId and reBindGameUserId guard on
	 * isInitSuccess before using it.
	 */
	public static LoginServiceProxy mServiceProxy;
	private static Context mContext;
	/**
	 * True only after realNameAuthentication and false after login; initEvent reads it to choose
	 * RealNameFragment or LoginFragment.
	 */
	private static boolean authentication_flag = false;
	/**
	 * 0 means landscape and 1 means portrait. Both entry points set 0, but initView overwrites it
	 * from the real configuration before any fragment is built.
	 */
	public static int orientation = 1;
	private static FloatView mFloatViewInstance;
	private static ShareFloatView mShareFloatViewInstance;
	/**
	 * Passed as the first argument of onSuccess and onError so the game can tell which flow
	 * produced the account result.
	 */
	public static final int CALLBACK_TYPE_LOGIN = 0;
	public static final int CALLBACK_TYPE_REGISTER = 1;
	public static final int CALLBACK_TYPE_RETRIEVE = 2;
	public static final int CALLBACK_TYPE_QUICK_REGISTER = 3;
	/**
	 * The game's activity from the entry points; it hosts the float views, the announcement dialog
	 * and the saved account images.
	 */
	private static Activity mActivity;
	//主线程消息控制
	public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case AppConfig.CLOSE_WEB_VIEW:
				mUserCenterWebView.removePoppedView();
				break;
			case AppConfig.OPEN_WEB_VIEW:
				String url = msg.getData().getString("url");
				mUserCenterWebView.show(url);
				break;
			case AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW:
				// The null check tolerates a close that arrives before the float view exists or
				// arrives twice. Nulling the field lets toShowFloat create a fresh one.
				if (mFloatViewInstance != null) {
					mFloatViewInstance.destroy();
					mFloatViewInstance = null;
				}
				// Clearing login_status makes bindGameUserId refuse to send, and stops the next
				// login call from sending a logout event.
				SharedPreferencesUtil.setBooleanValue("login_status", false);
				break;
			case AppConfig.JS_CALLBACK_CODE:
				// msg.obj must be a ServerCallback, and the data bundle carries the method name
				// under "callbackMethod" and its argument under "param".
				ServerCallback cb = (ServerCallback) msg.obj;
				Bundle data = msg.getData();
				String callback = data.getString("callbackMethod");
				String paramter = data.getString("param");
				cb.invoke(callback, new MarshallableString(paramter));
				break;
			case AppConfig.HTTP_SERVER_CALLBACK_CODE:
				httpServerCallback(msg); //管理JAVA服务器返回数据
				break;
			case AppConfig.GO_BINDING_PHONE_FRAGMENT:
				break;
			case AppConfig.USERCENTER_NOTIFY:
				// The value under the "birthday" key is handed to onResult as the user-center
				// result.
				String jsResult = msg.getData().getString("birthday");
				mYDAccountCallback.onResult(jsResult);
				break;
			case AppConfig.CLOSE_FLOAT_BALL:
				// Unlike DESTROY_USER_CENTER_FLOAT_VIEW, this leaves login_status unchanged.
				if (mFloatViewInstance != null) {
					mFloatViewInstance.destroy();
					mFloatViewInstance = null;
				}

				break;
			case AppConfig.RESTART_LOGINFRAGMENT:
				// Re-runs initEvent on the live instance, which shows RealNameFragment or a
				// LoginFragment again. exit(false) posts this message.
				loginActivity.initEvent();
				break;
			}
		}
	};

	/**
	 * Set once initView has created mServiceProxy; the game-user binding methods return early
	 * until then.
	 */
	private static boolean isInitSuccess;
	/**
	 * Set true by the success paths of login, register, quick register, phone register and
	 * real-name. onDestroy reports a cancel when it is still false, then resets it.
	 */
	private static boolean login_flag = false;

	@Override
	public void initView() {
		Configuration configuration = getResources().getConfiguration();
		// The window feature has to be requested before setContentView, which the Android
		// framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉Title栏
		// Assigned first so that the static helpers and handler cases can reach this instance
		// during the rest of setup.
		loginActivity = this;
		getIntent().getExtras();
		// Example: a landscape configuration gives orientation 0 and a 0.85 by 0.65 window; a
		// portrait one gives 1 and a 0.9 window.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = 0;
		} else {
			orientation = 1;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
		GlobalUtils.setScreenOrientation(this, orientation);
		setContentView(ResUtils.getLayout("yd_activity_login"));
		if (orientation == 0) {
			GlobalUtils.setDisplayPartams(LoginSDKActivity.this, 0.85, 0.65);
		} else if (orientation == 1) {
			GlobalUtils.setDisplayPartams(LoginSDKActivity.this, 0.9);
		} else {
			GlobalUtils.setDisplayPartams(LoginSDKActivity.this);
		}
		// Built with the game's activity stored by the entry point, not with this activity.
		mUserCenterWebView = UserCenterWebView.getInstance(mActivity, mainHandler);
		mUserCenterWebView.setmOrientation(orientation);
		mServiceProxy = LoginServiceProxy.getInstance(mainHandler);
		isInitSuccess = true;

		// Sends {"platform":2,"packageName":…,"sign":…}. The reply reaches the DEVICE_ACTIVE
		// branch, which sets YdAccount.isInitSucc.
		String sign = PackageUtils.getSign();
		String packageName = YdApplicationUtil.getPackageName();
		JSONObject deviceJson = new JSONObject();
		try {
			deviceJson.put("platform", 2);
			deviceJson.put("packageName", packageName);
			deviceJson.put("sign", sign);
			mServiceProxy.deviceActive(deviceJson.toString());
		} catch (JSONException e) {
			Log.e("YD", "exception", e);
		}
		// Stops any heartbeat countdown that is still running and resets HeartBeatReport.timer to
		// 2000, the same value logout sets.
		if(HeartBeatReport.countDownTimer != null) {
			HeartBeatReport.countDownTimer.cancel();
			Log.e("YD", "countDownTimer.cancel");
		}
		HeartBeatReport.timer = 2000;

	}

	/**
	 * @Title: buildRequestBody
	 * @Description: 构造带签名的请求参数
	 * @param json 请求的json串
	 * @return 请求参数
	 */
	public Map<String, Object> buildRequestBody(String json) {
		// The signature covers the raw strings joined as appID&json&ext, keyed with the open key,
		// and is computed before any URL encoding. Example: appID 10, json {"a":1} and ext E sign
		// "10&{"a":1}&E". Afterwards json, ext and sign are URL-encoded, while appID goes in
		// unencoded.
		String ext = PackageUtils.buildExt();
		String sign = SignUtils.getSign(AccountUtils.getAPPID() + "&" + json + "&" + ext, GlobalUtils.getOpenKey());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appID", AccountUtils.getAPPID());
		params.put("json", ObjectUtil.urlEncode(json));
		params.put("ext", ObjectUtil.urlEncode(ext));
		params.put("sign", ObjectUtil.urlEncode(sign));
		return params;
	}

	@Override
	public void initData() {
	}

	@Override
	public void initEvent() {
		// On the real-name path a heartbeat timeout opens RealNameFragment with flag 1 and clears
		// TIMEOUT_FLAG, so the next entry uses flag 0.
		if (authentication_flag) {
			if(HeartBeatReport.TIMEOUT_FLAG) {     //如果时间间隔超出阀值
				goRealNameFragment(1);
				HeartBeatReport.TIMEOUT_FLAG = false;
			}else {
				goRealNameFragment(0);
			}
		} else {
			// The new LoginFragment only selects the type: startFragment swaps in the cached
			// mLoginFragment.
			startFragment(LoginFragment.newInstance(orientation));
		}
	}

	/**
	 * Resets authentication_flag and stores the app id, open key, activity, context and callback
	 * before startActivity, so initView finds them all set. If login_status is still true from an
	 * earlier session, a logout event is sent first.
	 */
	public static void login(Activity activity, String appid, String openkey, YDAccountCallback callback) {
		authentication_flag = false;
		ResUtils.setPkgName("com.bravitor.user.basic");
		Intent intent = new Intent(activity, LoginSDKActivity.class);
		orientation = 0;
		// initView does not take orientation from this extra; it recomputes orientation from the
		// configuration.
		intent.putExtra("orientation", orientation);
		AccountUtils.setAPPID(appid);
		AccountUtils.setOpenKey(openkey);
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mYDAccountCallback = callback;
		ScreenUtils.initScreenUtils(mContext);
		activity.startActivity(intent);
		if (SharedPreferencesUtil.getBooleanValue("login_status", false)) {
			YdUserHttpUsage.onEventLogout();
		}

	}

	/**
	 * Behaves like login but sets authentication_flag so initEvent shows RealNameFragment. It
	 * leaves the app id, open key and resource package as they were previously set.
	 */
	public static void realNameAuthentication(Activity activity, YDAccountCallback callback) {
		authentication_flag = true;
		Intent intent = new Intent(activity, LoginSDKActivity.class);
		orientation = 0;
		intent.putExtra("orientation", orientation);
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mYDAccountCallback = callback;
		ScreenUtils.initScreenUtils(mContext);
		activity.startActivity(intent);
	}

	public static YDAccountCallback getLoginCallback() {
		return mYDAccountCallback;
	}

	/**
	 * Returns the Android Configuration constant (1 for portrait, 2 for landscape), not the 0/1
	 * value of the orientation field. It requires loginActivity to be set.
	 */
	public static int getOrientation() {
		return loginActivity.getResources().getConfiguration().orientation;
	}

	public static void gameActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void resume(Activity activity) {
		// Starts heartbeat interval timing; onDestroy makes the same call.
		HeartBeatReport.toGetTimeInterval(); //计时开始
	}

	public static void pause(Activity activity) {
	}

	public static void registerSwitchUserCallback(YDAccountSwitchCallback callback) {
		mYDAccountSwitchCallback = callback;
	}

	public static YDAccountSwitchCallback getSwitchUserCallback() {
		return mYDAccountSwitchCallback;
	}

	/**
	 * @Title: logout
	 * @Description: 注销
	 * @param activity 参数
	 */
	public static void logout(Activity activity) {
		if (mContext == null) {
			// Filled lazily so logout works even when login never ran in this process.
			mContext = activity.getApplicationContext();
		}
		JSONObject account = null;
		String accountStr = SharedPreferencesUtil.getStringValue("cur_account", "{}");
		try {
			account = new JSONObject(accountStr);
			String uid = account.optString("uid");
			SharedPreferencesUtil.setBooleanValue("auto_logined_" + uid, false); // 屏蔽自动登录
		} catch (JSONException e) {
			Log.e("YD", "exception", e);
		}

		YdUserHttpUsage.onEventLogout();
		HeartBeatReport.timer = 2000;
		// 注销登录，关闭浮个窗口
		mainHandler.sendEmptyMessage(AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW);
	}

	/**
	 * @Title: bindGameUserId
	 * @Description: 绑定游戏的角色id
	 * @param gameUserId 参数
	 * @return 是否已发出绑定请求
	 */
	public static boolean bindGameUserId(String gameUserId) {

		// Returns false when initialization has not finished, no one is logged in, cur_account is
		// empty or JSON building fails. True only means the request was sent. A failed reply is
		// stored in bind_game_info for reBindGameUserId.
		if (!isInitSuccess) {
			return false;
		}

		try {
			if (!SharedPreferencesUtil.getBooleanValue("login_status", false)) {
				return false;
			}
			String accountStr = SharedPreferencesUtil.getStringValue("cur_account", "");
			if (accountStr.equals("")) {
				return false;
			}
			JSONObject account = new JSONObject(accountStr);
			String userName = account.optString("userName");
			String uid = account.optString("uid");
			JSONObject params = new JSONObject();
			params.put("userName", userName);
			params.put("uid", uid);
			params.put("gameUid", gameUserId);
			mServiceProxy.bindGameUserId(params.toString());
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * @Title: reBindGameUserId
	 * @Description: 重新绑定
	 */
	public static void reBindGameUserId() {
		if (!isInitSuccess) {
			return;
		}

		// bind_game_info holds the request JSON of the last failed bind and is cleared on success.
		// This method retries that request and is called after every successful login.
		String params = SharedPreferencesUtil.getStringValue("bind_game_info", "");
		if (params.equals("")) {
			return;
		}
		mServiceProxy.bindGameUserId(params);

	}


	@Override
	public void onBackPressed() {
		// Back does nothing unless the LOGIN_CAN_BACK preference is true. From LoginFragment it
		// closes the activity; from RealNameFragment or BindingFragment it does nothing; from any
		// other fragment it returns to the login fragment.
		if (!SharedPreferencesUtil.getBooleanValue("LOGIN_CAN_BACK", false)) {
			return;
		}

		if (currentFragment instanceof LoginFragment) {
			finish();
		} else if (!(currentFragment instanceof RealNameFragment) && !(currentFragment instanceof BindingFragment)) {
			startFragment(mLoginFragment);
		}

	}

	@Override
	public void startFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (fragment instanceof LoginFragment) {
			if (null == mLoginFragment) {
				mLoginFragment = LoginFragment.newInstance(orientation);
				mLoginFragment.setOnLoginFragmentListener(this);
				mLoginFragment.setMainHandler(mainHandler);
			}
			currentFragment = mLoginFragment;
			fragment = mLoginFragment;
		} else if (fragment instanceof BindingFragment) {
			if (null == mBindingFragment) {
				mBindingFragment = BindingFragment.newInstance(orientation);
				mBindingFragment.setOnLoginFragmentListener(this);
				mBindingFragment.setMainHandler(mainHandler);
			}
			currentFragment = mBindingFragment;
			fragment = mBindingFragment;
		} else if (fragment instanceof MoregameFragment) {
			if (null == mMoregameFragment) {
				mMoregameFragment = MoregameFragment.newInstance(orientation);
				mMoregameFragment.setOnLoginFragmentListener(this);
				mMoregameFragment.setMainHandler(mainHandler);
			}
			currentFragment = mMoregameFragment;
			fragment = mMoregameFragment;
		} else if (fragment instanceof RetrieveFragment) {
			if (null == mRetrieveFragment) {
				mRetrieveFragment = RetrieveFragment.newInstance(orientation);
				mRetrieveFragment.setOnLoginFragmentListener(this);
				mRetrieveFragment.setMainHandler(mainHandler);
			}
			currentFragment = mRetrieveFragment;
			fragment = mRetrieveFragment;
		} else if (fragment instanceof AuthenticationNoticeFragment) {
			if (null == mAuthenticationNoticeFragment) {
				// The cached notice fragment is built with an empty result, whereas
				// goAuthenticationNoticeFragment builds a new one carrying the login result.
				mAuthenticationNoticeFragment = AuthenticationNoticeFragment.newInstance("");
				mAuthenticationNoticeFragment.setOnLoginFragmentListener(this);
				mAuthenticationNoticeFragment.setMainHandler(mainHandler);
			}
			currentFragment = mAuthenticationNoticeFragment;
			fragment = mAuthenticationNoticeFragment;
		}
		// The proxy is told the current fragment before the transaction commits.
		mServiceProxy.setCurFragment(currentFragment);
		// commitAllowingStateLoss lets the swap run even after the activity state has been saved,
		// for example when a server result arrives while the activity is paused.
		ft.replace(ResUtils.getId("yd_activity_login_content"), fragment).commitAllowingStateLoss();
	}

	/**
	 * One-shot flag that defaults to true. The first call returns true and stores false, and later
	 * calls return false, so the bind-phone prompt is offered at most once until the preference is
	 * reset.
	 */
	private static boolean needBindingPhoneFragment() {
		Boolean needBindingPhoneFlag = SharedPreferencesUtil.getBooleanValue("is_show_bindphone", true);
		if (needBindingPhoneFlag) {
			SharedPreferencesUtil.setBooleanValue("is_show_bindphone", false);
		}
		return needBindingPhoneFlag;
	}

	/**
	 * Builds a new BindingFragment on each call; the local variable shadows the cached field,
	 * which stays untouched.
	 */
	public static void goBindFragment() {
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BindingFragment mBindingFragment = BindingFragment.newInstance(orientation);
		mBindingFragment.setOnLoginFragmentListener(loginActivity);
		mBindingFragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = mBindingFragment;
		mServiceProxy.setCurFragment(loginActivity.currentFragment);
		ft.replace(ResUtils.getId("yd_activity_login_content"), mBindingFragment).commitAllowingStateLoss();
	}

	/**
	 * The raw login result JSON is passed into the notice fragment.
	 */
	public static void goAuthenticationNoticeFragment(String result) {
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		AuthenticationNoticeFragment mAuthenticationNoticeFragment = AuthenticationNoticeFragment.newInstance(result);
		mAuthenticationNoticeFragment.setOnLoginFragmentListener(loginActivity);
		mAuthenticationNoticeFragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = mAuthenticationNoticeFragment;
		mServiceProxy.setCurFragment(loginActivity.currentFragment);
		ft.replace(ResUtils.getId("yd_activity_login_content"), mAuthenticationNoticeFragment).commitAllowingStateLoss();
	}
	/**
	 * initEvent passes flag 1 after a heartbeat timeout and 0 otherwise.
	 */
	public static void goRealNameFragment(int flag) {
		FragmentManager fm = loginActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		RealNameFragment realNameFragment = RealNameFragment.newInstance(flag);
		realNameFragment.setOnLoginFragmentListener(loginActivity);
		realNameFragment.setMainHandler(mainHandler);
		loginActivity.currentFragment = realNameFragment;
		mServiceProxy.setCurFragment(loginActivity.currentFragment);
		ft.replace(ResUtils.getId("yd_activity_login_content"), realNameFragment).commitAllowingStateLoss();
	}

	@Override
	public void exit(boolean finish) {
		// From LoginFragment exit always finishes. From any other fragment, finish true closes the
		// activity and false posts RESTART_LOGINFRAGMENT so initEvent rebuilds the screen after
		// the current message has finished.
		if (currentFragment instanceof LoginFragment) {
			finish();
		} else {
			if (finish) {
				finish();
			} else {
				mainHandler.sendEmptyMessage(AppConfig.RESTART_LOGINFRAGMENT);
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If no login fragment exists yet, one is created without a listener or handler just to
		// receive the result.
		if (null == mLoginFragment)
			mLoginFragment = LoginFragment.newInstance(orientation);

		mLoginFragment.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Destroys any existing float view first so only one exists. It then requests share settings
	 * and the announcement, whose replies are handled in the SHARE and ANNOUNCEMENT branches.
	 */
	public void toShowFloat() {
		if (mFloatViewInstance != null) {
			mFloatViewInstance.destroy();
			mFloatViewInstance = null;
		}
		mFloatViewInstance = FloatView.getInstance(mContext, mActivity, mainHandler);
		mServiceProxy.toShare();
		mServiceProxy.getAnnouncement();
	}
	/**
	 * Shows msg as HTML inside the yd_announcement layout's web view, in a dialog 500dp high
	 * centered on screen with a transparent background; the close button cancels it.
	 */
	public static void createAlertDialog(String title,String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View dialogView = inflater.inflate(ResUtils.getLayout("yd_announcement"), null);
		final Dialog dialog = builder.create();
		Button closeBtn = (Button) dialogView.findViewById(ResUtils.getId("yd_announcement_close"));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		WebView webView = (WebView)dialogView.findViewById(ResUtils.getId("yd_announcement_page"));
		webView.loadDataWithBaseURL(null,""+msg,"text/html","utf-8",null);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.height = DimenUtils.dp2px(mActivity, 500);
		// Position the Dialog at the center of screen.
		window.setGravity(Gravity.CENTER);
		window.setAttributes(params);
		window.setContentView(dialogView);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}
	/**
	 * Merges a login result into the account_password map keyed by uid, copies the record to
	 * cur_account and sets login_status. All of this happens only when the request data is
	 * present. The whole account_password JSON is then written to the y_uid file in either case.
	 */
	private static void saveUserInfoInLogin(JsonResult jsonResult) {
		try {
			JSONObject requestData = jsonResult.getRequestData();
			JSONObject resultData = new JSONObject((String) jsonResult.getData());
			String userName = resultData.optString("userName");
			String tel = resultData.optString("tel");
			String token = resultData.optString("token");
			String uid = resultData.optString("uid");
			String caller = jsonResult.getCaller();
			if (requestData != null) {
				String userInfo = SharedPreferencesUtil.getStringValue("account_password", "{}");
				JSONObject userInfoJson = new JSONObject(userInfo);
				JSONObject oldInfoJson = userInfoJson.optJSONObject(uid);
				String passwd = requestData.optString("passwd");
				long loginTime = System.currentTimeMillis();
				// For a new uid a full record is stored, with isQR set to 1 only when the caller
				// was quickRegist.
				if (oldInfoJson == null) {
					oldInfoJson = new JSONObject();
					oldInfoJson.put("passwd", passwd);
					oldInfoJson.put("tel", tel);
					oldInfoJson.put("token", token);
					oldInfoJson.put("userName", userName);
					oldInfoJson.put("uid", uid);
					oldInfoJson.put("loginTime", loginTime);
					if (caller != null && caller.equals("quickRegist")) {
						oldInfoJson.put("isQR", 1);
					} else {
						oldInfoJson.put("isQR", 0);
					}
					oldInfoJson.put("caller", caller);
					userInfoJson.put(uid, oldInfoJson);
					SharedPreferencesUtil.setStringValue("cur_account", oldInfoJson.toString());
					SharedPreferencesUtil.setJsonValue("account_password", uid, oldInfoJson);
				} else {
					// For a known uid, the register, quick register and retrieve flows overwrite
					// the password. A login overwrites it only if the new password matches neither
					// the stored value nor its MD5. Example: stored md5("abc") and login with
					// "abc" leave the record unchanged.
					if (caller != null && (caller.equals("quickRegist") || caller.equals("register") || caller.equals("retrieve"))) {
						oldInfoJson.put("passwd", passwd);
					} else if (caller != null && caller.equals("login")) {
						String oldPasswd = oldInfoJson.optString("passwd");
						// 仅在新密码与已存密码（明文或MD5）都不一致时更新
						if (!passwd.equals(oldPasswd) && !oldPasswd.equals(MD5Utils.md5(passwd))) {
							oldInfoJson.put("passwd", passwd);
						}
					}
					oldInfoJson.put("userName", userName);
					oldInfoJson.put("tel", tel);
					oldInfoJson.put("token", token);
					oldInfoJson.put("loginTime", loginTime);
					userInfoJson.put(uid, oldInfoJson);
					SharedPreferencesUtil.setStringValue("cur_account", oldInfoJson.toString());
					SharedPreferencesUtil.setJsonValue("account_password", uid, oldInfoJson);
				}
				SharedPreferencesUtil.setBooleanValue("login_status", true);
			}
			String userInfoTxt = SharedPreferencesUtil.getStringValue("account_password", "{}");
			String pathTxt = UserInfoUtils.getUserInfoPath(mActivity);
			UserInfoUtils.writeTxtToFile(userInfoTxt, pathTxt, "y_uid");
		} catch (JSONException e) {
			Log.e("YD", "exception", e);
		}
	}

	/**
	 * The server message replaces the default only for a failed result with a non-empty message.
	 * Example: a failure with message "" returns the default.
	 */
	private static String parseErrorMsg(JsonResult jsonResult, String errMsg) {
		if (!jsonResult.isSuccess()) {
			String serverMsg = jsonResult.getMessage();
			if (serverMsg != null && !serverMsg.equals("")) {
				errMsg = serverMsg;
			}
			return errMsg;
		} else {
			return errMsg;
		}
	}

	// 处理服务器返回结果
	private static void httpServerCallback(Message msg) {
		Object obj = msg.obj;
		if (obj instanceof JsonResult) {
			JsonResult jsonResult = (JsonResult) obj;
			int type = jsonResult.getType();
			String caller = jsonResult.getCaller();
			String resultData = (String) jsonResult.getData();
			// Stays LOGIN unless the register, retrieve or quick-register branch changes it before
			// the final block.
			int callbackType = CALLBACK_TYPE_LOGIN;
			try {
				if (type == MessageType.LOGIN) { // Login
					if (jsonResult.isSuccess() && resultData != null && !resultData.equals("")) {
						// Saves the account first, so cur_account and login_status are in place
						// before the float view, the share request and reBindGameUserId use them.
						saveUserInfoInLogin(jsonResult);
						loginActivity.toShowFloat(); //显示悬浮窗
						JSONObject resultJson = new JSONObject(resultData);
						String tel = resultJson.optString("tel");
						String userName = resultJson.optString("userName");
						String uid = resultJson.optString("uid");
						Log.e("YD", "loginInfo : " + uid);
						HeartBeatReport.age = resultJson.optInt("age",0); //年龄
						int authState = resultJson.optInt("authState", 0);
						boolean identitySwitch = resultJson.optBoolean("identitySwitch", false);
						int antiAddictionSwitch = resultJson.optInt("antiAddictionSwitch", 0);
						SharedPreferencesUtil.setBooleanValue("identitySwitch", identitySwitch);
						SharedPreferencesUtil.setIntValue("authState", authState);
						SharedPreferencesUtil.setIntValue("antiAddictionSwitch", antiAddictionSwitch);
						int identityBoxSwitch = resultJson.optInt("identityBoxSwitch");
						// The welcome toast appears only for a direct login, not for the chained
						// logins whose callers are register, quickRegist or telRegist.
						if (caller.equals("login")) {
							String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
							String comeback = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
							ToastUtils.showLong(mContext, welcome + userName + comeback);
						}
						login_flag = true;
						// A pending identity check (identitySwitch true and authState 0) opens the
						// notice when identityBoxSwitch is 0 or 1. Example: identitySwitch true,
						// identityBoxSwitch 2 and authState 0 fall through to the else branch.
						if (identitySwitch && identityBoxSwitch == 1 && authState == 0) {
							goAuthenticationNoticeFragment(resultData);
						} else if(identitySwitch && identityBoxSwitch == 0 && authState ==0){
							goAuthenticationNoticeFragment(resultData);
						}else {
							// && binds tighter than ||, so needBindingPhoneFragment, and with it
							// the one-shot flag, is consumed only when tel is empty. Accounts with
							// a phone close the hosting activity straight away.
							if (tel != null && !tel.equals("") || !needBindingPhoneFragment()) {
								// The fragment that sent the request travels in the message data
								// under "activity"; finishing its host activity closes the login
								// screen.
								BaseFragment activityFragment = (BaseFragment) msg.getData().getSerializable("activity");
								if (activityFragment != null && activityFragment.getActivity() != null) {
									activityFragment.getActivity().finish();
								}
							} else {
								goBindFragment();
							}
						}

						reBindGameUserId();// 自动重新绑定游戏角色名
					} else {
						if (caller.equals("login")) {
							String defaultErrMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_login"));
							String message = parseErrorMsg(jsonResult, defaultErrMsg);
							ToastUtils.showLong(mContext, message);
						}
						// A failed login clears auto_logining.
						SharedPreferencesUtil.setBooleanValue("auto_logining", false);
					}
				} else if (type == MessageType.REGIST) { // registerType
					// After a successful registration the flow logs in with the submitted
					// credentials under the "register" caller; that reply comes back through the
					// LOGIN branch. A nonzero loginType in the request saves an image of the
					// account and recovery code.
					if (jsonResult.isSuccess()) {
						JSONObject requestData = jsonResult.getRequestData();
						JSONObject params = new JSONObject();
						params.put("userName", requestData.optString("userName"));
						params.put("passwd", requestData.optString("passwd"));
						String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_registing"));
						ToastUtils.showLong(mContext, successMsg); // 注册成功，自动登录
						mServiceProxy.login(params.toString(), "register");
						String userNameStr = "账号：" + requestData.getString("userName");
						String recoveryPasswordStr = "恢复码：" + requestData.getString("passwd");
						int loginType = requestData.getInt("loginType");
						if (loginType != 0) {
							UserInfoUtils.saveUserInfoBitmap(mActivity, userNameStr, recoveryPasswordStr);
						}
						login_flag = true;
					} else {
						String defaultErrMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_regist"));
						String message = parseErrorMsg(jsonResult, defaultErrMsg);
						ToastUtils.showLong(mContext, message);
					}
					callbackType = CALLBACK_TYPE_REGISTER;
				} else if (type == MessageType.RETRIEVE) {
					if (jsonResult.isSuccess()) {
						JSONObject requestData = jsonResult.getRequestData();
						JSONObject params = new JSONObject();
						params.put("userName", requestData.getString("tel"));
						params.put("passwd", requestData.getString("passwd"));
						String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_retrieving"));
						ToastUtils.showLong(mContext, successMsg);
						// Resets the cached account to "{}" and restarts the screen through
						// exit(false), which posts RESTART_LOGINFRAGMENT.
						SharedPreferencesUtil.setStringValue("cur_account", "{}"); // 恢复密码，置空当前缓存账户
						loginActivity.exit(false);
					} else {
						String defaultErrMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_retrieve"));
						String message = parseErrorMsg(jsonResult, defaultErrMsg);
						ToastUtils.showLong(mContext, message);
					}
					callbackType = CALLBACK_TYPE_RETRIEVE;
				} else if (type == MessageType.QUICK_REGIST) { // 快速注册
					// Quick login is re-enabled on the requesting LoginFragment whether or not the
					// request succeeded.
					BaseFragment activityFragment = (BaseFragment) msg.getData().getSerializable("activity");
					if (activityFragment instanceof LoginFragment) {
						LoginFragment mLoginFrag = (LoginFragment) activityFragment;
						mLoginFrag.enableQuickLogin();
					}
					callbackType = CALLBACK_TYPE_QUICK_REGISTER;
					if (jsonResult.isSuccess() && resultData != null && !resultData.equals("")) {
						// Credentials come from the server result, not the request. The chained
						// login uses caller "quickRegist", which marks the stored record with isQR
						// 1.
						JSONObject requestData = new JSONObject(resultData);
						JSONObject params = new JSONObject();
						params.put("userName", requestData.getString("userName"));
						params.put("passwd", requestData.getString("passwd"));
						String successMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_quick_registing"));
						ToastUtils.showLong(mContext, successMsg);
						SharedPreferencesUtil.setBooleanValue("is_quick_register", true);
						mServiceProxy.login(params.toString(), "quickRegist");
						String userNameStr = "账号：" + requestData.getString("userName");
						String recoveryPasswordStr = "恢复码：" + requestData.getString("passwd");
						UserInfoUtils.saveUserInfoBitmap(mActivity, userNameStr, recoveryPasswordStr);
						login_flag = true;
					} else {
						String defaultErrMsg = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_quick_regist"));
						String message = parseErrorMsg(jsonResult, defaultErrMsg);
						ToastUtils.showLong(mContext, message);
					}
				} else if (type == MessageType.BIND_GAME_USERID) { // BIND_GAME_USER_ID
					// Success clears the retry store and failure saves the request for
					// reBindGameUserId; neither outcome reaches the game callback.
					if (jsonResult.isSuccess()) {
						SharedPreferencesUtil.setStringValue("bind_game_info", "");
					} else {
						String defaultErrMsg = "Bind GameuserId Fail!";
						String message = parseErrorMsg(jsonResult, defaultErrMsg);
						JSONObject requestData = jsonResult.getRequestData();
						if (requestData != null) {
							SharedPreferencesUtil.setStringValue("bind_game_info", requestData.toString());
						}
					}
					return;
				} else if (type == MessageType.REALNAME) { // alterRealName
					// The raw result goes to onResult. When it carries age, HeartBeatReport.age
					// and the stored authState (taken from "result") are updated before the host
					// activity closes.
					if (jsonResult.isSuccess()) {
						Log.e("YD", "rsponseJson:" + resultData);
						BaseFragment activityFragment = (BaseFragment) msg.getData().getSerializable("activity");
						mYDAccountCallback.onResult(resultData);
						if (resultData != null && !resultData.equals("")) {
							JSONObject resultJson = new JSONObject(resultData);
							if (resultJson.has("age")) {
								HeartBeatReport.age = resultJson.getInt("age");
								int result = resultJson.getInt("result");
								SharedPreferencesUtil.setIntValue("authState", result);
							}
						}
						login_flag = true;
						if (activityFragment != null && activityFragment.getActivity() != null) {
							activityFragment.getActivity().finish();
						}
					} else {
						ToastUtils.showLong(mContext, jsonResult.getMessage());
					}
					return;
				} else if (type == MessageType.VERIFICATION) { // getPhoneCode
					// The message in the result data is shown whether or not the request
					// succeeded; empty data gives a fixed error toast.
					if (resultData != null && !resultData.equals("")) {
						JSONObject resultJson = new JSONObject(resultData);
						String message = resultJson.getString("message");
						ToastUtils.showLong(mContext, message);
						Log.e("YD", "message:" + message);
					} else {
						ToastUtils.showLong(mContext, "获取验证码异常");
					}
					return;
				} else if (type == MessageType.TELRIGIST) {  // fastTelRegist
					// Works like registration, but takes the credentials and loginType from the
					// result and chains a login under caller "telRegist".
					if (jsonResult.isSuccess() && resultData != null && !resultData.equals("")) {
						JSONObject resultJson = new JSONObject(resultData);
						JSONObject params = new JSONObject();
						params.put("userName", resultJson.getString("userName"));
						params.put("passwd", resultJson.getString("passwd"));
						String userNameStr = "账号：" + resultJson.getString("userName");
						String recoveryPasswordStr = "恢复码：" + resultJson.getString("passwd");
						int loginType = resultJson.getInt("loginType");
						if (loginType != 0) {
							UserInfoUtils.saveUserInfoBitmap(mActivity, userNameStr, recoveryPasswordStr);
						}
						mServiceProxy.login(params.toString(), "telRegist");
						login_flag = true;
					} else {
						ToastUtils.showLong(mContext, jsonResult.getMessage());
					}
					return;
				} else if (type == MessageType.DEVICE_ACTIVE) { // deviceActive
					// The YdAccount.isInitSucc flag records whether device activation was
					// accepted; only the code is logged.
					if (jsonResult.isSuccess()) {
						YdAccount.isInitSucc = true;
						Log.e("YD", "DEVICE_ACTIVE:" + jsonResult.getCode());
					} else {
						YdAccount.isInitSucc = false;
						Log.e("YD", "签名校验失败:" + jsonResult.getCode());
					}
					return;
				} else if (type == MessageType.SHARE) { // shareAddress
					// With invitationSwitch 1, the whole result is stored and the share float view
					// is created; any other value destroys an existing one.
					if (jsonResult.isSuccess()) {
						JSONObject resultJson = new JSONObject(resultData);
						String downloadUrl = resultJson.getString("invitationUrl");
						int invitationSwitch = resultJson.getInt("invitationSwitch");
						if (!TextUtils.isEmpty(downloadUrl)) {
							SharedPreferencesUtil.setStringValue("download_url", downloadUrl);
						}
						if (invitationSwitch == 1) {
							SharedPreferencesUtil.setStringValue("backgroud_url", resultData);
							mShareFloatViewInstance = ShareFloatView.getInstance(mContext, mActivity);
						} else {
							if (mShareFloatViewInstance != null) {
								mShareFloatViewInstance.destroy();
								mShareFloatViewInstance = null;
							}
						}

					}
					return;
				}else if (type == MessageType.ANNOUNCEMENT) { // getBulletin
					if (jsonResult.isSuccess() && ObjectUtil.isNotBlank(resultData)) {
						JSONObject resultJson = new JSONObject(resultData);
						String msgTitle = resultJson.getString("noticeTitle");
						String msgContent = resultJson.getString("noticeContent");
						Log.e("YD", "noticeContent:" + msgContent);
						// The dialog is shown only when the notice content is non-empty.
						if(!TextUtils.isEmpty(msgContent)) {
							createAlertDialog(msgTitle,msgContent);
						}
					} else
						Log.e("YD", "callResultData:" + resultData);

					return;
				}

				// The result fields are mapped onto YDAccountModel, with openId set to "yd" when
				// it is absent or empty. onSuccess fires only when loginType is 0. Example: a
				// result with loginType 1 reports nothing to the game.
				if (jsonResult.isSuccess() && resultData != null && !resultData.equals("")) {
					JSONObject resultJson = new JSONObject(resultData);
					YDAccountModel accountInfo = new YDAccountModel();
					String uid = resultJson.optString("uid");
					String userName = resultJson.optString("userName");
					String tel = resultJson.optString("tel");
					String password = resultJson.optString("password");
					int authState = resultJson.optInt("authState");
					String birthday = resultJson.optString("birthday");
					int loginType = resultJson.optInt("loginType");
					accountInfo.setAccountName(userName);
					accountInfo.setPhoneNumber(tel);
					accountInfo.setPassword(password);
					accountInfo.setUid(uid);
					accountInfo.setAuthState(authState);
					accountInfo.setBirthday(birthday);
					String token = resultJson.optString("token");
					accountInfo.setToken(token);
					String sign = resultJson.optString("sign");
					accountInfo.setSign(sign);
					String ts = resultJson.optString("ts");
					accountInfo.setTs(ts);
					if(resultJson.has("openId")){
						String openIdValue = resultJson.optString("openId");
						if(TextUtils.isEmpty(openIdValue)) {
							accountInfo.setOpenId("yd");
						} else {
							accountInfo.setOpenId(openIdValue);
						}
					} else {
						accountInfo.setOpenId("yd");
					}
					if (loginType == 0) {
						mYDAccountCallback.onSuccess(callbackType, accountInfo);
					}
				} else {
					// Failures pass the server code and message to onError along with the flow's
					// callbackType.
					mYDAccountCallback.onError(callbackType, jsonResult.getCode(), jsonResult.getMessage());
				}
			} catch (JSONException e) {
				// A JSON error stops the branch partway; it is only logged and the game callback
				// is not invoked.
				Log.e("YD", "exception", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HeartBeatReport.toGetTimeInterval(); //activity销毁时，开始计时
		if (!login_flag) {
			mYDAccountCallback.onCancel();
		}
		login_flag = false;
	}

}
