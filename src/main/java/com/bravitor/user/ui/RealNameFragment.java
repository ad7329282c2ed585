/*
 * Collects a real name and identity number and submits them, signed, for the logged-in account.
 * The bind button checks the inputs in order and reads the uid from the stored "cur_account" JSON.
 * It then builds and signs a parameter map and hands it to LoginSDKActivity's service proxy. The
 * identityBoxSwitch argument decides whether the close icon or the tips icon is hidden. Back
 * clears the stored account, finishes the activity and reports an account switch.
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
import android.widget.EditText;
import android.widget.ImageView;

import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.MultiChannelPackageUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameFragment extends BaseFragment {

    /**
     * Read from the "identityBoxSwitch" argument; 1 hides the close icon, and any other value
     * hides the tips icon.
     */
    public int switchBox;
    private View rootView;
    private EditText real_name;
    private EditText realname_number;
    private Button btn_binding;
    private ImageView yd_realname_close;
    private ImageView yd_realname_tips;
    private ImageView yd_realname_back;
    /**
     * Holds the identity number typed before the last bind tap; getBirthDate reads it.
     */
    public String realNameNo = "";
    private String TAG = "RealNameFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onLoginFragmentListener == null ) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        getActivity().setFinishOnTouchOutside(false);
        Bundle bundle =getArguments();
        // getArguments() must not be null; newInstance always sets it, while a bare constructor
        // call would fail here.
        switchBox = bundle.getInt("identityBoxSwitch");
        rootView = inflater.inflate(ResUtils.getLayout("yd_realname"), container, false);
        initView();
        initEvent();
        return rootView;
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    public void initView() {
        real_name = (EditText) rootView.findViewById(ResUtils.getId("yd_realname_edit"));
        realname_number = (EditText) rootView.findViewById(ResUtils.getId("yd_realname_number"));
        btn_binding = (Button) rootView.findViewById(ResUtils.getId("yd_realname_binding"));
        yd_realname_close = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_close"));
        yd_realname_tips = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_tips"));
        yd_realname_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_back"));
        if(switchBox == 1){
            yd_realname_close.setVisibility(View.INVISIBLE);
            Log.e("YD","yd_realname_close"+ " "+" INVISIBLE");
        }else{
            yd_realname_tips.setVisibility(View.INVISIBLE);
            Log.e("YD","yd_realname_tips"+ " "+" INVISIBLE");
        }
    }

    public String getBirthDate() {
        // Empty input, or any length other than 15 or 18, gives "".
        if (TextUtils.isEmpty(realNameNo)) {
            return "";
        }
        if (realNameNo.length() != 15 & realNameNo.length() != 18) {
            return "";
        }
        // Returns the eight characters at indices 6 to 13, for both allowed lengths.
        return realNameNo.substring(6, 14);
    }

    public void initEvent() {
        btn_binding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String name = real_name.getText().toString();
                // Kept in the public field so getBirthDate reads the value from the last tap.
                realNameNo = realname_number.getText().toString();

                // With no stored account the default "{}" gives an empty uid, which the check
                // below reports as not logged in.
                String currentAccount = SharedPreferencesUtil.getStringValue("cur_account","{}");
                String uid = "";
                try {
                    JSONObject jsonObject = new JSONObject(currentAccount);
                    uid = jsonObject.optString("uid");
                } catch (JSONException e) {
                    Log.e("YD", "exception",e);
                }

                // The checks stop at the first one that fails, show the error on that field and
                // focus it, and nothing is sent.
                if (TextUtils.isEmpty(name)) {
                    real_name.setError("请输入名字");
                    real_name.requestFocus();
                } else if (TextUtils.isEmpty(realNameNo)) {
                    realname_number.setError("请输入身份证号");
                    realname_number.requestFocus();
                } else if (realNameNo.length() != 15 & realNameNo.length() != 18) {
                    realname_number.setError("身份证号位数不正确");
                    realname_number.requestFocus();
                } else if (TextUtils.isEmpty(uid)) {
                    real_name.setError("未登陆，需重新登陆");
                    real_name.requestFocus();
                } else {
                    String channel = MultiChannelPackageUtils.getChannelFromMeta(getActivity());
                    // Uses the "yd" channel when the manifest meta value is empty.
                    if (channel.isEmpty()) {
                        channel = "yd";
                    }
                    Map parmasMap = new HashMap();
                    try {

                        parmasMap.put("appID", AccountUtils.getAPPID());
                        parmasMap.put("channelId", channel);
                        parmasMap.put("identityNo",realNameNo);
                        parmasMap.put("realName",name);
                        parmasMap.put("uid",uid);
                        // The signature is computed over the five fields with the name still
                        // unencoded, keyed with the open key; only after that is realName replaced
                        // by its URL-encoded form and the sign added.
                        String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(parmasMap),AccountUtils.getOpenKey()));
                        parmasMap.put("realName", ObjectUtil.urlEncode(parmasMap.get("realName").toString()));
                        parmasMap.put("sign", sign);

                 }catch(Exception e) {
                    Log.e("YD", "exception",e);
                   }

                    // Sends the map through the static service proxy shared by the login activity.
                    LoginSDKActivity.mServiceProxy.submit(parmasMap);
                }
            }
        });

        yd_realname_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        yd_realname_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View view) {
                // Shows the "yd_realname_notice" string resource in a TipsDialog.
                showTipDialog(getActivity().getResources().getString(ResUtils.getString("yd_realname_notice")));
            }
        });

        yd_realname_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空缓存的账号;
                SharedPreferencesUtil.setStringValue("cur_account", "{}");
                getActivity().finish();
                HeartBeatReport.switchAccount();
            }
        });
    }
    /**
     * Puts the switch value into the arguments that onCreateView reads.
     */
    public static RealNameFragment newInstance(int identityBoxSwitch) {
        RealNameFragment newFragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("identityBoxSwitch", identityBoxSwitch);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /*
    * Dialog的展示
    * */
    public void showTipDialog(String str) {
        final TipsDialog myDialog = new TipsDialog(getActivity());

        Window window = myDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        // A transparent window background lets the dialog's own layout decide what is visible
        // around its content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setMessage(str);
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
