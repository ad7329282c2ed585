/*
 * Shows a notice screen asking the signed-in user to complete real-name verification, built from a
 * JSON string that newInstance stores in the fragment arguments. onCreateView parses that JSON
 * into identityBoxSwitch and userName before inflating, because initView reads both to choose
 * which binding button shows and to fill the account title. initEvent then wires the buttons: back
 * clears the stored current account, finishing closes the web view, either binding button opens
 * the real-name fragment, and the tips icon opens a dialog. setOnLoginFragmentListener must be
 * called before the fragment is created, or onCreate throws.
 */
package com.bravitor.user.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.activity.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationNoticeFragment extends BaseFragment{
	private View rootView;
	private ImageView yd_realname_back;
	private ImageView yd_realname_tips;
	private Button btn_unbinding;

	private TextView text_title;

	private Button btn_binding;
	private Button btn_binding2;
	private LinearLayout binding_layout;


	/**
	 * Defaults stay in place when no JSON is supplied, when it is "{}" or when parsing stops
	 * early, so a default of 1 shows the single binding button.
	 */
	private int identityBoxSwitch = 1;
	private String uid="";
	private String userName="";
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
		// The login callback is fetched again each time the view is created, not once in onCreate.
		mYDAccountCallback= LoginSDKActivity.getLoginCallback();
		try {
			if(getArguments()!=null) {
				String realNameInfo=getArguments().getString("realname_info");
				// Each get call throws when its key is missing, so parsing stops at the first
				// missing key. For example, if identityBoxSwitch is present but uid is absent, the
				// switch takes the new value while userName stays empty.
				if(!TextUtils.isEmpty(realNameInfo)&&!realNameInfo.equals("{}")) {
					JSONObject info = new JSONObject(realNameInfo);

					identityBoxSwitch = info.getInt("identityBoxSwitch");
					uid = info.getString("uid");
					userName = info.getString("userName");
				}
			}
		} catch (JSONException e) {
			Log.e("YD", "exception", e);
		}
		// Inflation comes after parsing because initView reads the parsed fields.
		rootView = inflater.inflate(ResUtils.getLayout("yd_authentication"), container, false);
		initView();
		initEvent();
		return rootView;
	}
	public void initView(){

		yd_realname_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_back"));

		yd_realname_tips = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_tips"));
		btn_unbinding = (Button) rootView.findViewById(ResUtils.getId("yd_btn_unbinding"));
		btn_binding2 = (Button) rootView.findViewById(ResUtils.getId("yd_realname_binding2"));

		btn_binding = (Button) rootView.findViewById(ResUtils.getId("yd_btn_binding"));
		binding_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_binding_layout"));
		// Only a value of exactly 1 selects the single-button layout; 0, 2 or any other value
		// shows binding_layout. INVISIBLE keeps the hidden view's space, so the layout does not
		// shift.
		if(identityBoxSwitch==1){
			binding_layout.setVisibility(View.INVISIBLE);
			btn_binding2.setVisibility(View.VISIBLE);

		}else{
			binding_layout.setVisibility(View.VISIBLE);
			btn_binding2.setVisibility(View.INVISIBLE);

		}
		text_title = (TextView) rootView.findViewById(ResUtils.getId("yd_realname_account"));
		text_title.setText("您的账号:"+userName);
	}
	
	public void initEvent(){
		
		yd_realname_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Resetting the stored account to an empty JSON object signs the user out before
				// the activity closes and the heartbeat switches account.
				SharedPreferencesUtil.setStringValue("cur_account", "{}");//清空当前登陆账号
				getActivity().finish();
				HeartBeatReport.switchAccount();
			}
		});
		btn_unbinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click arriving after the fragment is detached does nothing. CLOSE_WEB_VIEW is
				// posted before finish and handled later on the handler's thread.
				if (getActivity() != null) {
					mainHandler.sendEmptyMessage(AppConfig.CLOSE_WEB_VIEW);
					getActivity().finish();
				}
			}
		});
		btn_binding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both binding buttons pass the parsed switch on, so the real-name screen sees the
				// same mode this notice used.
				LoginSDKActivity.goRealNameFragment(identityBoxSwitch);
			}
		});
		btn_binding2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginSDKActivity.goRealNameFragment(identityBoxSwitch);
			}
		});

		yd_realname_tips.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The notice text is looked up by resource name at click time, so a click after
				// detach has no activity to read it from.
				String notice = getActivity().getResources().getString(ResUtils.getString("yd_realname_notice"));
				showTipDialog(notice);
			}
		});
	}
	public static AuthenticationNoticeFragment newInstance(String realNameInfo) {
		AuthenticationNoticeFragment mMainFragment = new AuthenticationNoticeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("realname_info",realNameInfo);
		mMainFragment.setArguments(bundle);
		return mMainFragment;
	}
	/*
	 * 温馨提示弹框
	 */
	public void showTipDialog(String message) {
		// The window must be styled before show: it is centered, and its background is made
		// transparent so only the dialog layout's own background shows.
		final TipsDialog myDialog=new TipsDialog(getActivity());
    	Window window = myDialog.getWindow();
    	WindowManager.LayoutParams lp = window.getAttributes();
    	window.setGravity(Gravity.CENTER);
    	window.setAttributes(lp);
    	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	myDialog.setMessage(message);
    	myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
			
			@Override
			public void onNoClick() {
				myDialog.dismiss();
			}
		});
    	myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				myDialog.dismiss();
			}
		});
    	myDialog.show();
	}


}
