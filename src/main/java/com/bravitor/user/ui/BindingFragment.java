/*
 * Offers to bind a phone number to the current account before play continues. The bind button
 * reads the stored current account, builds a web page address from its user name, the auto-login
 * flag, the app ID and the open key, and hands it to the main handler as an OPEN_WEB_VIEW message
 * before finishing the activity. The unbind button closes the web view and finishes. Back clears
 * the stored account and exits through the login listener, which must be set before onCreate or it
 * throws.
 */
package com.bravitor.user.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.activity.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingFragment extends BaseFragment {
	private View rootView;
	private TextView tv_header_back;
	private Button btn_bind, btn_unbind;

	
	public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
		this.onLoginFragmentListener = onLoginFragmentListener;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if(onLoginFragmentListener==null) throw new RuntimeException("onLoginFragmentListener can not null");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mYDAccountCallback= LoginSDKActivity.getLoginCallback();
		// Stops a touch outside the host activity's window from finishing it, so the user must
		// choose a button.
		getActivity().setFinishOnTouchOutside(false);
		getArguments();
		rootView = inflater.inflate(ResUtils.getLayout("yd_bangding"), container, false);
		initView();
		initEvent();
		return rootView;
	}
	public void initView(){

		tv_header_back = (TextView)rootView.findViewById(ResUtils.getId("yd_bang_back"));
		btn_bind = (Button) rootView.findViewById(ResUtils.getId("yd_bind_yes"));
		btn_unbind = (Button) rootView.findViewById(ResUtils.getId("yd_bind_no"));
	}
	
	/**
	 * 初始化界面的点击事件
	 */
	public void initEvent(){
		btn_bind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Message msg = new Message();
					Bundle bundle=new Bundle();
					// With nothing stored, the "{}" default parses to an empty object. If the
					// stored string is not valid JSON, the catch below logs it, no message is sent
					// and the activity stays open.
					String mcurAccount = SharedPreferencesUtil.getStringValue("cur_account", "{}");
					JSONObject curAccount =new JSONObject(mcurAccount);
					String uname=curAccount.optString("userName");
					// The auto-login flag is stored per uid and defaults to true. For example, uid
					// 42 with auto_logined_42 saved as false gives autoLogin=0.
					int autologin= SharedPreferencesUtil.getBooleanValue("auto_logined_"+curAccount.optString("uid"), true)?1:0;
					String url = String.format("https://user.sdk-vendor.example/center/v41/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel",
							Uri.encode(uname), AccountUtils.getAPPID(), autologin, AccountUtils.getOpenKey());
					bundle.putString("url", url);
					msg.setData(bundle);
					// 打开绑定手机页面
					msg.what = AppConfig.OPEN_WEB_VIEW;
					// The handler receives the "url" string in its data. The unbind path sends
					// CLOSE_WEB_VIEW with no data.
					mainHandler.sendMessage(msg);
					// Finishing happens only after the message is queued, so the handler still
					// receives the URL once this screen is gone.
					getActivity().finish();
				} catch (JSONException e) {
                    Log.e("YD", "exception", e);
				}
			}
		});
		btn_unbind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					mainHandler.sendEmptyMessage(AppConfig.CLOSE_WEB_VIEW);
					getActivity().finish();
				}
			}
		});

		tv_header_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the account first means the exit path sees no logged-in user.
				SharedPreferencesUtil.setStringValue("cur_account", "{}");//清空当前登陆账号
				onLoginFragmentListener.exit(false);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		super.onStop();
	}

	/**
	 * The orientation is stored in the arguments.
	 */
	public static BindingFragment newInstance(int orientation) {
		BindingFragment mMainFragment = new BindingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("orientation", orientation);
		mMainFragment.setArguments(bundle);
		return mMainFragment;
	}
}
