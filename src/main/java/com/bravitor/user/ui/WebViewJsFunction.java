/*
 * Serves a web page's JavaScript calls by reading and rewriting the current account, which is
 * stored as a JSON string under "cur_account" in shared preferences. Methods don't return results:
 * a method that answers posts a Message to the Handler given to getInstance. That Message carries
 * the ServerCallback in obj, JS_CALLBACK_CODE in what, a Bundle naming "callback" and sometimes a
 * "param" string. getInstance(Activity, Handler) must run before the no-argument getInstance or
 * any method, because mHandler and mActivity stay null until then. Each update writes the changed
 * account both to "cur_account" and into "account_password" under its uid.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.YDLogger;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJsFunction {
    private static WebViewJsFunction mInstance = null;
    private static Handler mHandler = null;
    public static Context mContext = null;
    public static Activity mActivity = null;
    /**
     * Only the first call creates the instance, but every call replaces mHandler and mActivity, so
     * replies go to the most recently supplied Handler; mContext is set only by the constructor
     * and keeps the first Activity's application context.
     */
    public static WebViewJsFunction getInstance(Activity activity, Handler handler) {
        if (mInstance == null) {
            mInstance = new WebViewJsFunction(activity, handler);
        }
        mHandler = handler;
        mActivity = activity;
        return mInstance;
    }

    public static WebViewJsFunction getInstance(){
        return mInstance;
    }
    private WebViewJsFunction(Activity activity,Handler handler){
        mHandler = handler;
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     *  页面关闭
     * @param callback
     */
    public void closeWebView(ServerCallback callback){
    	// The callback is ignored and no reply is posted; the Handler receives CLOSE_WEB_VIEW with
    	// no obj and decides how the page closes.
    	Message msg = new Message();
        msg.what = AppConfig.CLOSE_WEB_VIEW;
        mHandler.sendMessage(msg);
    }
    
    /**
     *  切换账号
     * @param callback
     */
    public void switchAccount(ServerCallback callback){
    	try {
    		// The account is read before it is cleared, because the switch callback below is built
    		// from this snapshot; reading after the reset would give only empty fields, since
    		// optString returns "" for missing keys.
    		String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account", "{}");
    		JSONObject curAccount = new JSONObject(cur_account_info);
    		
    		// The order is: log out, close the page, clear the stored account and login flag, then
    		// notify the listener. Any exception along the way is only logged, and later steps are
    		// skipped.
    		LoginSDKActivity.logout(mActivity);
    		closeWebView(callback);
    		SharedPreferencesUtil.setStringValue("cur_account", "{}");
            SharedPreferencesUtil.setBooleanValue("login_status", false);
            YDAccountSwitchCallback cb =  LoginSDKActivity.getSwitchUserCallback();
            // With no switch listener registered, the logout and the reset still happen; only the
            // notification is skipped.
            if(cb != null){
            	YDAccountModel account = new YDAccountModel();
            	account.setUid(curAccount.optString("uid"));
            	account.setPassword(curAccount.optString("passwd"));
            	account.setPhoneNumber(curAccount.optString("tel"));
            	account.setAccountName(curAccount.optString("userName"));
            	cb.callback(account);
            }
            
            
		} catch (Exception e) {
			Log.e("YD", "exception", e);
		}
        
    }

    /**
     * 账户密码保存
     * @param callback
     * @param passwd
     */
    public void updatePasswd(ServerCallback callback,String passwd){
    	try {
    		String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account", "{}");
    		YDLogger.self("updatePasswd");
    		JSONObject curAccount = new JSONObject(cur_account_info);
    		// Only "passwd" changes; the other fields of the stored account are carried over
    		// unchanged.
    		curAccount.put("passwd", passwd);
            SharedPreferencesUtil.setJsonValue("account_password", curAccount.optString("uid"), curAccount);
            SharedPreferencesUtil.setStringValue("cur_account", curAccount.toString());
            
    		// This reply has no "param", so it only signals completion; it is posted only if the
    		// stored account parsed as JSON, so on a JSONException the page's callback never
    		// fires.
    		Message m = new Message();
            m.obj = callback;
            m.what = AppConfig.JS_CALLBACK_CODE;
            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            m.setData(bundle);
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * 账号电话保存
     * @param callback
     * @param tel
     */
    public void updateTelephone(ServerCallback callback,String tel){
    	try {
    		String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account", "{}");
    		JSONObject curAccount = new JSONObject(cur_account_info);
    		// Same flow as updatePasswd, but the "tel" field is replaced.
    		curAccount.put("tel", tel);
            SharedPreferencesUtil.setJsonValue("account_password", curAccount.optString("uid"), curAccount);
            SharedPreferencesUtil.setStringValue("cur_account", curAccount.toString());
            
    		Message m = new Message();
            m.obj = callback;
            m.what = AppConfig.JS_CALLBACK_CODE;
            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            m.setData(bundle);
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     *  账户用户名编辑保存
     * @param callback
     * @param userName
     * @param tel
     * @param passwd
     */
    public void updateUserName(ServerCallback callback,String userName,String tel,String passwd){
    	try {
    		String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account", "{}");
    		JSONObject curAccount = new JSONObject(cur_account_info);
    		// All three fields are overwritten together, so the caller must pass the current
    		// values of any it does not mean to change; uid and other keys are kept.
    		curAccount.put("userName", userName);
    		curAccount.put("passwd", passwd);
    		curAccount.put("tel",tel);
            SharedPreferencesUtil.setJsonValue("account_password",
                    curAccount.optString("uid"), curAccount);
            SharedPreferencesUtil.setStringValue("cur_account", curAccount.toString());
    		
    		Message m = new Message();
            m.obj = callback;
            m.what = AppConfig.JS_CALLBACK_CODE;
            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            m.setData(bundle);
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     *  获取账户信息
     * @param callback
     */
    public void getUserInfo(ServerCallback callback){
    	try {
    		String cur_account_str = SharedPreferencesUtil.getStringValue("cur_account", "{}");
    		JSONObject curaccount = new JSONObject(cur_account_str);
    		String username = curaccount.optString("userName");
			String tel = curaccount.optString("tel");
			String uid = curaccount.optString("uid");
			String passwd = curaccount.optString("passwd");

			String appId = AccountUtils.getAPPID();
			String openKey = AccountUtils.getOpenKey();
	        // The auto-login flag is stored per uid and defaults to true, sent as 1 or 0; for uid
	        // "42" with no "auto_logined_42" entry the page gets 1.
	        int auto_login = SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true) ? 1 : 0;
	        JSONObject user_info = new JSONObject();
	        user_info.put("userName", username);
	        user_info.put("appID", appId);
	        user_info.put("platform", "android");
	        user_info.put("openKey",openKey);
	        user_info.put("autoLogin", auto_login);
	        user_info.put("tel",tel);
	        user_info.put("uid", uid);
	        user_info.put("password",passwd);
	        // loginStatus is always reported as true, whatever the "login_status" preference
	        // holds.
	        user_info.put("loginStatus",true);
            
	        String roleInfo = SharedPreferencesUtil.getStringValue("role_info", "");
	        if(!TextUtils.isEmpty(roleInfo)){
	        	JSONObject roleJsonObj = new JSONObject(roleInfo);
	        	// When "zoneid" is present, "roleid" must be present too; otherwise getString
	        	// throws, the catch below logs it and no reply reaches the page.
	        	if(roleJsonObj.has("zoneid")){
	        		String zoneid =roleJsonObj.getString("zoneid");
		        	String roleid =roleJsonObj.getString("roleid");
		        	if(!TextUtils.isEmpty(zoneid)){
		        		 user_info.put("zoneId", zoneid);
		        	}
		        	if( !TextUtils.isEmpty(roleid)){
		        		 user_info.put("roleId", roleid);
		        	}
	        	}
	        	
	        }

			// Channel and the two settings below fall back to defaults when unset: "yd", true and
			// 0.
			String channelId = SharedPreferencesUtil.getStringValue("channelId","yd");
			user_info.put("channelId",channelId);

			/*适龄弹窗的新属性*/
			Boolean identitySwitch = SharedPreferencesUtil.getBooleanValue("identitySwitch",true);
    		int authState = SharedPreferencesUtil.getIntValue("authState",0);
			user_info.put("identitySwitch",identitySwitch);
			user_info.put("authState",authState);

			Log.d("YD", "getUserInfo:"+channelId+"  "+identitySwitch);
	        
	        Message m = new Message();
            m.obj = callback;
            m.what = AppConfig.JS_CALLBACK_CODE;
            Bundle bundle = new Bundle();
            bundle.putString("callbackMethod", "callback");
            // The whole user_info object travels as one JSON string in "param" for the Handler to
            // pass to the page.
            bundle.putString("param",  user_info.toString());
            m.setData(bundle);
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }
    
    /**
     * 取sdk 版本号
     * 
     * */
	public void getSdkVerison(ServerCallback callback) {
		Message m = new Message();
        m.obj = callback;
        m.what = AppConfig.JS_CALLBACK_CODE;
        Bundle bundle = new Bundle();
        bundle.putString("callbackMethod", "callback");
        // The SDK version is a fixed literal, while the app's version name and code come from
        // PackageUtils; with name "1.2" and code 3 the page receives "sdkV(4.0.9), appV(1.2),
        // appC(3)".
        bundle.putString("param",String.format("sdkV(%s), appV(%s), appC(%s)","4.0.9",PackageUtils.getVersionName(),PackageUtils.getVersionCode()));
        m.setData(bundle);
        mHandler.sendMessage(m);
	}

}
