/*
 * Runs the SDK login screen in two modes: account and password, or phone number and verification
 * code. The two forms are swapped into the same container, and login_view records which one is
 * showing so the login buttons know how to act. Saved accounts are read from the
 * "account_password" preference, a JSON object keyed by uid whose entries hold userName, tel,
 * passwd, loginTime and an optional caller. The most recent account fills the form, and a
 * placeholder password stands in for its stored one. Every request goes through
 * LoginSDKActivity.mServiceProxy, and onCreateView must build rootView before either form can be
 * shown.
 */
package com.bravitor.user.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdSdk;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.RegularUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.common.WebviewActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * In the account form this view opens RetrieveFragment; in the phone form the same view id is
     * the "get code" button and the countdown label.
     */
    private TextView forget_password;
    /**
     * Icon that opens and closes the saved-account popup; it is made invisible when no accounts
     * are saved.
     */
    private ImageView recoreded_username;
    /**
     * login and login_no_tourist share the same steps; which one the user can see depends on
     * enableQuickLogin.
     */
    private Button login;
    private Button login_no_tourist;
    private Button quick_login;
    /**
     * Both edit fields are looked up again on every form switch; in the phone form passwordEdit
     * holds the verification code.
     */
    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button verifi_regist;
    private CheckBox ydAgreementCheckBox;
    private View rootView;
    /**
     * Kept from onCreateView so the two forms can be inflated later, when the user switches tabs.
     */
    private LayoutInflater login_inflater;
    private LinearLayout common_login_tip;
    private LinearLayout phone_login_tip;

    /**
     * Seconds left on the verification code countdown, 0 when no countdown is running. TimeCount
     * writes it and showPhoneLogin reads it, so the label survives switching tabs.
     */
    private int countingNumber = 0;

    private TextView agreement_text;
    private TextView more_game;
    private TextView qq_num;
    private LinearLayout login_btn_layout;
    private LinearLayout login_no_tourist_layout;
    /**
     * Time in milliseconds of the last guest registration request, 0 before the first one; it
     * throttles the guest button.
     */
    private long quick_login_time = 0;
    /**
     * Replaced with a new 60 second timer each time the phone form is shown.
     */
    private CountDownTimer timeCount;

    /**
     * Read from the arguments that newInstance puts in.
     */
    private int orientation;
    /**
     * True while the account form is showing; the login handlers and TimeCount branch on it.
     */
    private boolean login_view = true;

    /**
     * Drop-down list of saved accounts.
     */
    private ListView listview;
    /**
     * Popup that shows the saved account list below the user name field.
     */
    private PopupWindow popupWindow;

    /**
     * Colour of the active tab's text and underline; GRAY_COLOR is used for the inactive tab.
     */
    private int BLUE_COLOR = Color.rgb(16, 97, 197);
    private int GRAY_COLOR = Color.rgb(158, 158, 158);

    /**
     * The listener lets the forget-password link push RetrieveFragment; without one the link only
     * shows a toast.
     */
    public void setOnLoginFragmentListener(
            OnLoginFragmentListener listener) {
        this.onLoginFragmentListener = listener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Logs in with the saved current account unless auto login was turned off for it.
     */
    private void tryAutoLogin() {
        // The "{}" default parses to an empty object, so optString yields "" and the method
        // returns before sending anything.
        String cur_account = SharedPreferencesUtil.getStringValue("cur_account", "{}");

        try {
            JSONObject curAccount = new JSONObject(cur_account);

            String userName = curAccount.optString("userName");
            String passwd = curAccount.optString("passwd");
            String oldUid = curAccount.optString("uid");

            // Both the user name and the stored password must be non-empty for an automatic login.
            if (userName == null || userName.equals("") ||
                    passwd == null || passwd.equals("")) {
                return;
            }

            // Per-uid switch that defaults to true, so an account with no stored flag is logged in
            // automatically; for uid "42" the key is "auto_logined_42".
            if (!SharedPreferencesUtil.getBooleanValue("auto_logined_" + oldUid, true)) {
                return;
            }

            // Records in preferences that an automatic login is in progress, before the request is
            // sent.
            SharedPreferencesUtil.setBooleanValue("auto_logining", true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("userName", userName);
            jsonParam.put("passwd", passwd);

            // The stored passwd is sent as stored, without the md5 step that typed passwords go
            // through in the login handler.
            LoginSDKActivity.mServiceProxy.login(jsonParam.toString(), "login");
        } catch (JSONException e) {
            // Malformed cur_account JSON is only logged, and no login is attempted.
            Log.e("YD", "exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored for showCommonLogin and showPhoneLogin, which inflate their forms after this
        // method returns.
        this.login_inflater = inflater;

        // The automatic login request is sent before any view exists, whichever form is shown
        // afterwards.
        tryAutoLogin();

        // Stops a touch outside the activity's window from finishing the login screen.
        getActivity().setFinishOnTouchOutside(false);
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        if (getArguments() != null) {
            orientation = getArguments().getInt("orientation");
        }
        // initEvent assigns rootView, which is returned below, and shows one of the two forms.
        initEvent(inflater, container);

        return rootView;
    }

    /**
     * Shows the account and password login form.
     */
    public void showCommonLogin() {
        // Set first so that the login buttons treat the fields as account and password.
        login_view = true;
        TextView common_text = (TextView)rootView.findViewById(ResUtils.getId("yd_login_common_text"));
        common_text.setTextColor(BLUE_COLOR);
        TextView tel_text = (TextView)rootView.findViewById(ResUtils.getId("yd_login_tel_text"));
        tel_text.setTextColor(GRAY_COLOR);
        View common_line = rootView.findViewById(ResUtils.getId("yd_login_common_line"));
        common_line.setBackgroundColor(BLUE_COLOR);
        View tel_line = rootView.findViewById(ResUtils.getId("yd_login_tel_line"));
        tel_line.setBackgroundColor(GRAY_COLOR);

        // A fresh ListView is inflated each time this form is shown; it becomes the popup's
        // content.
        listview = (ListView) LayoutInflater.from(getActivity()).inflate(ResUtils.getLayout("yd_pop_view"), null);

        LinearLayout input_view = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        // Only one form is ever inside input_view, so the edit fields must be looked up again
        // after this.
        input_view.removeAllViews();
        input_view.addView(login_inflater.inflate(ResUtils.getLayout("yd_commonlogin_layout"), input_view, false));
        userNameEdit = (EditText) input_view.findViewById(ResUtils.getId("yd_commonlogin_username"));
        passwordEdit = (EditText) input_view.findViewById(ResUtils.getId("yd_commonlogin_password"));

        forget_password = (TextView) input_view.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));

        // Needs onLoginFragmentListener to change screens; when it is null, a "cannot handle"
        // toast is shown instead.
        forget_password.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (onLoginFragmentListener == null){
                    ToastUtils.showShort(getContext(), "无法处理");
                }else {
                    onLoginFragmentListener.startFragment(new RetrieveFragment());
                }
            }
        });

        recoreded_username = (ImageView) input_view.findViewById(ResUtils.getId("yd_commonlogin_recoreded_username"));
        // Read once, when the form is built, to decide whether the icon is active; an empty string
        // and "{}" both count as having no accounts.
        String savedAccounts = SharedPreferencesUtil.getStringValue("account_password", "");
        if (!TextUtils.isEmpty(savedAccounts) && !savedAccounts.equals("{}")) {
            recoreded_username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Read again at click time, because delete buttons in the list may have
                    // emptied the saved accounts since the form was built.
                    String savedAccounts = SharedPreferencesUtil.getStringValue("account_password", "");
                    if (TextUtils.isEmpty(savedAccounts) || savedAccounts.equals("{}")) {
                        return;
                    }
                    // userList is rebuilt before the adapter is set, so the rows match the current
                    // preference.
                    updateUserList();
                    listview.setAdapter(myBaseAdapter);
                    listview.setBackgroundColor(Color.TRANSPARENT);
                    listview.setVisibility(View.VISIBLE);
                    listview.setVerticalScrollBarEnabled(true);
                    // Toggle the popup
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        popupWindow = new PopupWindow(getActivity());
                        popupWindow.setWidth(userNameEdit.getWidth());
                        popupWindow.setHeight(DimenUtils.dp2px(WebViewJsFunction.mContext, 80));
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popupWindow.setContentView(listview);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        popupWindow.setFocusable(true);
                        // Anchored directly below the user name field, with no offset.
                        popupWindow.showAsDropDown(userNameEdit, 0, 0);
                    }
                }
            });
        } else {
            recoreded_username.setVisibility(View.INVISIBLE);
        }
        // Picking a row fills in its name. A non-empty name gets the placeholder password, which
        // the login handler swaps for the stored password of the matching account.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String account = listview.getAdapter().getItem(position).toString();
                userNameEdit.setText(account);
                if (!TextUtils.isEmpty(account)) {
                    String password = GlobalUtils.genSePassword();
                    passwordEdit.setText(password);
                } else {
                    passwordEdit.setText("");
                }
                // The list is only visible inside the popup, so popupWindow has been assigned by
                // the time a row can be clicked.
                popupWindow.dismiss();
            }
        });

        try {

            String lastUser = "";
            String lastTel = "";
            String lastCaller = "";
            long lastLoginTime = 0;

            // The most recent account is found by a strict greater-than on loginTime. With entries
            // at 100 and 200 the one at 200 wins; a tie keeps the first one seen, and entries with
            // no loginTime (read as 0) are never picked.
            if (!TextUtils.isEmpty(savedAccounts)) {

                JSONObject jsonList = new JSONObject(savedAccounts);
                Iterator<String> iterator = jsonList.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject item = jsonList.optJSONObject(key);

                    // Keep the most recently logged-in account
                    if (item != null) {
                        long loginTime = item.optLong("loginTime");
                        if (loginTime > lastLoginTime) {
                            lastUser = item.optString("userName");
                            // getString throws when "tel" is missing, and the outer catch then
                            // stops the form from being filled in.
                            lastTel = item.getString("tel");
                            if(item.has("caller")){
                                lastCaller = item.getString("caller");
                            }

                            lastLoginTime = loginTime;
                        }
                    }
                }
                // A phone number is shown only for a "telRegist" caller that has a non-empty tel;
                // in every other case userName is shown. updateUserList uses the same rule, so the
                // prefilled name matches a row in the popup.
                if(TextUtils.isEmpty(lastCaller)||!lastCaller.equals("telRegist")){
                    userNameEdit.setText(lastUser);
                } else {
                    if(!TextUtils.isEmpty(lastTel)){
                        userNameEdit.setText(lastTel);
                    } else {
                        userNameEdit.setText(lastUser);
                    }
                }


                // The placeholder depends on lastUser, so an account shown by its phone number
                // still gets it only if its userName is non-empty.
                if (!TextUtils.isEmpty(lastUser)) {
                    String password = GlobalUtils.genSePassword();
                    passwordEdit.setText(password);
                }
            }

        } catch (Exception e) {
            // Any error here, for example malformed JSON, leaves the form as filled up to that
            // point.
            Log.e("YD", "exception", e);
        }
    }

    /**
     * Shows the phone number and verification code login form.
     */
    public void showPhoneLogin() {
        // Cleared so the login buttons treat the fields as phone number and code.
        login_view = false;
        // 60 seconds with a tick each second. An older timer that is still running keeps writing
        // countingNumber and whichever view forget_password currently points to, because both are
        // fields.
        timeCount = new TimeCount(60000, 1000);
        TextView common_text = (TextView)rootView.findViewById(ResUtils.getId("yd_login_common_text"));
        common_text.setTextColor(GRAY_COLOR);
        TextView tel_text = (TextView)rootView.findViewById(ResUtils.getId("yd_login_tel_text"));
        tel_text.setTextColor(BLUE_COLOR);
        View common_line = rootView.findViewById(ResUtils.getId("yd_login_common_line"));
        common_line.setBackgroundColor(GRAY_COLOR);
        View tel_line = rootView.findViewById(ResUtils.getId("yd_login_tel_line"));
        tel_line.setBackgroundColor(BLUE_COLOR);

        LinearLayout input_view = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        input_view.removeAllViews();
        input_view.addView(login_inflater.inflate(ResUtils.getLayout("yd_phonelogin_layout"), input_view, false));
        input_view.findViewById(ResUtils.getLayout("yd_commonlogin_layout"));
        // The phone layout reuses the id yd_commonlogin_forget_password for its code request
        // button.
        userNameEdit = (EditText) input_view.findViewById(ResUtils.getId("yd_phonelogin_username"));
        passwordEdit = (EditText) input_view.findViewById(ResUtils.getId("yd_phonelogin_password"));
        forget_password = (TextView) input_view.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));
        // With 37 seconds left the label reads "37秒"; with no countdown running it shows the "get
        // verification code" prompt.
        if (countingNumber == 0) {
            forget_password.setText("获取验证码");
        } else {
            forget_password.setText(countingNumber + "秒");
        }
        forget_password.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number must be non-empty and pass RegularUtils.isMobile before a code
                // is requested; each failure sets an error on the field and focuses it.
                final String phoneNumber = userNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
                    userNameEdit.setError(errorText);
                    userNameEdit.requestFocus();
                    return;
                }
                if (!TextUtils.isEmpty(phoneNumber) && !RegularUtils.isMobile(phoneNumber)) {
                    String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
                    userNameEdit.setError(errorText);
                    userNameEdit.requestFocus();
                    return;
                }

                // The countdown starts before the request is sent, so the button is disabled from
                // the first tick whatever the request's outcome.
                timeCount.start();
                toGetVerifyCode(phoneNumber);
                if (timeCount != null) {
                    timeCount.start();
                }
            }
        });
    }

    /**
     * Hides the guest login buttons when registration is limited.
     */
    public void enableQuickLogin() {
        // A missing value defaults to 1, which keeps the guest layout; only 0 swaps in the layout
        // without the guest button.
        int quickLoginEnable = SharedPreferencesUtil.getIntValue("limit_register", 1);
        if (quickLoginEnable == 0) {
            login_btn_layout.setVisibility(View.INVISIBLE);
            login_no_tourist_layout.setVisibility(View.VISIBLE);
        }
    }

    private void initEvent(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false; the fragment's returned view is attached by its host.
        rootView = inflater.inflate(ResUtils.getLayout("yd_login"), container, false);
        login = (Button) rootView.findViewById(ResUtils.getId("yd_login_common_btn"));
        login_no_tourist = (Button) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_btn"));
        quick_login = (Button) rootView.findViewById(ResUtils.getId("yd_login_tourist_btn"));
        common_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_common_tip"));
        phone_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_phone_tip"));

        // Each tab rebuilds its form from scratch, so text typed in the other form is discarded.
        common_login_tip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showCommonLogin();
            }
        });
        phone_login_tip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showPhoneLogin();
            }
        });
        ydAgreementCheckBox = (CheckBox) rootView.findViewById(ResUtils.getId("yd_login_agreement_box"));
        // Checked by default; all three login buttons refuse to act while it is unchecked.
        ydAgreementCheckBox.setChecked(true);
        agreement_text = (TextView) rootView.findViewById(ResUtils.getId("yd_login_agreement_text"));
        more_game = (TextView) rootView.findViewById(ResUtils.getId("yd_login_more_game"));
        qq_num = (TextView) rootView.findViewById(ResUtils.getId("yd_login_qq_num"));
        login_btn_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_with_tourist_layout"));
        login_no_tourist_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_layout"));

        // With no saved account list the phone form is shown and enableQuickLogin is skipped, so
        // the inflated guest layout stays as it is. A stored "{}" is not empty and leads to the
        // account form.
        if(TextUtils.isEmpty(SharedPreferencesUtil.getStringValue("account_password", ""))){
            showPhoneLogin();
        } else {
            showCommonLogin();
            enableQuickLogin();
        }
        agreement_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the agreement page in WebviewActivity, using the configured AGREE_URL or a
                // default; onActivityResult checks for request code 2.
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("action", "agreement");
                intent.putExtra("url", YdConfigUtil.getStringValueInConfig("AGREE_URL", "https://user.example/help/user-agreement.html"));
                getActivity().startActivityForResult(intent, 2);
            }
        });
        more_game.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                toFollowOfficialAccount();
            }
        });
        qq_num.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                openQQ();
            }
        });

        login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A toast asks the user to tick the user agreement, and nothing is sent.
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }
                if (login_view) {

                    AppUtils.hideKeyWord(getActivity(), v);
                    String userName = userNameEdit.getText().toString().trim();
                    String passwd = passwordEdit.getText().toString();
                    // Computed before validation, so checkPasswd is skipped for the placeholder
                    // and only typed passwords are checked.
                    boolean isPlaceholderPassword = passwd.equals(GlobalUtils.genSePassword());
                    if (TextUtils.isEmpty(userName)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_account"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }

                    if (TextUtils.isEmpty(passwd)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_psw"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }
                    // GlobalUtils.checkLoginUserName decides whether the account text is
                    // acceptable.
                    if (!GlobalUtils.checkLoginUserName(userName)) {

                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_account_input_error_tip"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (!isPlaceholderPassword && !GlobalUtils.checkPasswd(passwd)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }

                    try {
                        // A placeholder password means the saved password of that account is used
                        if (isPlaceholderPassword) {
                            String accountList = SharedPreferencesUtil.getStringValue("account_password", "");
                            JSONObject jsonList = new JSONObject(accountList);
                            Iterator<String> iterator = jsonList.keys();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject item = jsonList.optJSONObject(key);
                                if (item != null && item.get("userName") != null &&
                                        (item.get("userName").equals(userName) || item.get("tel").equals(userName))) {
                                    passwd = item.getString("passwd");
                                    break;
                                }
                            }
                            // Still the placeholder means no saved entry matched, so an error is
                            // shown instead of sending the placeholder.
                            if (passwd.equals(GlobalUtils.genSePassword())) {
                                passwordEdit.setError(getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip")));
                                passwordEdit.requestFocus();
                                return;
                            }
                        } else {
                            // Typed passwords are md5-hashed before sending; stored passwords are
                            // sent unchanged.
                            passwd = MD5Utils.md5(passwd);
                        }

                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("userName", userName);
                        jsonParam.put("passwd", passwd);

                        // Sends the JSON string with the action name "login", the same call used
                        // for automatic login.
                        LoginSDKActivity.mServiceProxy.login(jsonParam.toString(), "login");
                    } catch (JSONException e) {
                        Log.e("YD", "exception", e);
                    }
                }else {
                    // Phone number login
                    final String phoneNumber = userNameEdit.getText().toString().trim();
                    final String code = passwordEdit.getText().toString();

                    // One error message covers both an empty number and a badly formed one.
                    if (TextUtils.isEmpty(phoneNumber) || !RegularUtils.isMobile(phoneNumber)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }
                    // The phone number and code go to toRigist, which registers or logs in through
                    // the phone endpoint.
                    toRigist(code, phoneNumber);
                }

            }
        });
        // Runs the same steps as the login button; this button is the one visible after
        // enableQuickLogin hides the guest layout.
        login_no_tourist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }
                if (login_view) {
                    AppUtils.hideKeyWord(getActivity(), v);
                    String userName = userNameEdit.getText().toString().trim();
                    String passwd = passwordEdit.getText().toString();
                    boolean isPlaceholderPassword = passwd.equals(GlobalUtils.genSePassword());
                    if (TextUtils.isEmpty(userName)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_account"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }

                    if (TextUtils.isEmpty(passwd)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_psw"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }
                    if (!GlobalUtils.checkLoginUserName(userName)) {

                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_account_input_error_tip"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (!isPlaceholderPassword && !GlobalUtils.checkPasswd(passwd)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }

                    try {
                        if (isPlaceholderPassword) {
                            String accountList = SharedPreferencesUtil.getStringValue("account_password", "");
                            JSONObject jsonList = new JSONObject(accountList);
                            Iterator<String> iterator = jsonList.keys();

                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject item = jsonList.optJSONObject(key);
                                if (item != null && item.get("userName") != null &&
                                        (item.get("userName").equals(userName) || item.get("tel").equals(userName))) {
                                    passwd = item.getString("passwd");
                                    break;
                                }
                            }
                            if (passwd.equals(GlobalUtils.genSePassword())) {
                                passwordEdit.setError(getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip")));
                                passwordEdit.requestFocus();
                                return;
                            }
                        } else {
                            passwd = MD5Utils.md5(passwd);
                        }

                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("userName", userName);
                        jsonParam.put("passwd", passwd);

                        LoginSDKActivity.mServiceProxy.login(jsonParam.toString(), "login");
                    } catch (JSONException e) {
                        Log.e("YD", "exception", e);
                    }

                }else {
                    // Phone number login
                    final String phoneNumber = userNameEdit.getText().toString().trim();
                    final String code = passwordEdit.getText().toString();

                    if (TextUtils.isEmpty(phoneNumber) || !RegularUtils.isMobile(phoneNumber)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                        userNameEdit.setError(errorText);
                        userNameEdit.requestFocus();
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        String errorText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                        passwordEdit.setError(errorText);
                        passwordEdit.requestFocus();
                        return;
                    }
                    toRigist(code, phoneNumber);
                }
            }
        });
        // Guest login sends quickRegister with an empty JSON object once the agreement is ticked.
        quick_login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ydAgreementCheckBox.isChecked()) {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                    return;
                }
                // Ignore repeated clicks within 5 seconds
                if (quick_login_time == 0) {
                    quick_login_time = (new Date()).getTime();
                    LoginSDKActivity.mServiceProxy.quickRegister("{}");
                } else {
                    long newTime = (new Date()).getTime();
                    if (newTime - quick_login_time > 5000) {
                        quick_login_time = newTime;
                        LoginSDKActivity.mServiceProxy.quickRegister("{}");
                    }
                }
            }
        });
    }

    /**
     * Asks the user to follow the official account in WeChat.
     */
    public void toFollowOfficialAccount(){
        final BoxDialog myDialog = new BoxDialog(getActivity());
        Window dialogWindow = myDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("跳转微信搜索“星河乐园”");
        myDialog.setMessage("关注“星河乐园”公众号领取更多福利");

        myDialog.setYesOnclickListener("跳转微信", new BoxDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                try{
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("weixin://"));
                    getActivity().startActivity(intent);
                    myDialog.dismiss();
                } catch(ActivityNotFoundException exception){
                    ToastUtils.showLong(getActivity(), "检查到您手机没有安装微信，请安装后使用该功能");
                }
            }
        });

        myDialog.setNoOnclickListener("不跳转", new BoxDialog.onNoOnclickListener() {

            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();

    }

    /**
     * Opens a QQ chat with customer service.
     */
    public void openQQ(){
        try {
            // Opens a chat through the mqqwpa scheme; if no app handles it, a toast says QQ is not
            // installed.
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + "800000000";
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            ToastUtils.showLong(getActivity(), "检查到您手机没有安装QQ，请安装后使用该功能");
        }
    }


    /**
     * Fills the saved account list, most recent login first.
     */
    public void updateUserList() {
        // userList is static, so clearing and refilling it changes the list for every instance and
        // every adapter that reads it.
        userList.clear();
        String accountList = SharedPreferencesUtil.getStringValue("account_password", "");
        List<Long> loginTimeList = new ArrayList<Long>();
        // Keyed by loginTime. Two entries with the same time share one key, so the later name
        // wins, and it is listed twice because the time is added to loginTimeList twice.
        Map<Long, String> acountMap = new HashMap<Long, String>();

        // An empty preference leaves userList empty.
        if (!accountList.equals("")) {

            try {
                JSONObject jsonList = new JSONObject(accountList);
                Iterator<String> iterator = jsonList.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getJSONObject, getString and getLong throw on a missing field or a
                    // non-object value. Names are only added after this loop, so any such error
                    // leaves userList empty.
                    JSONObject item = jsonList.getJSONObject(key);
                    String userName = item.getString("userName");
                    String tel = item.getString("tel");
                    String caller = "";
                    if(item.has("caller")){
                        caller = item.getString("caller");
                    }
                    long loginTime = item.getLong("loginTime");
                    loginTimeList.add(loginTime);
                    // The same display rule as showCommonLogin: the phone number only for
                    // "telRegist" accounts with a non-empty tel.
                    if(TextUtils.isEmpty(caller)||!caller.equals("telRegist")){
                        acountMap.put(loginTime, userName);
                    } else {
                        if(!TextUtils.isEmpty(tel)){
                            acountMap.put(loginTime , tel);
                        } else {
                            acountMap.put(loginTime, userName);
                        }
                    }
                }
                // Sort by login time, newest first
                Collections.sort(loginTimeList, new Comparator<Long>() {
                    public int compare(Long o1, Long o2) {
                        if (o2 > o1) {
                            return 1;
                        } else if (o2.longValue() == o1.longValue()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                for (Long time : loginTimeList) {
                    userList.add(acountMap.get(time));
                }

            } catch (JSONException e) {
                Log.e("YD", "" + e.getMessage());
            }

        }

    }


    /**
     * Shared by all instances. The adapter's rows and the delete buttons index into it by
     * position.
     */
    private static List<String> userList = new ArrayList<String>();

    /**
     * Reads userList directly; after changing that list, notifyDataSetChanged is needed to refresh
     * the popup.
     */
    private BaseAdapter myBaseAdapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Each row is inflated fresh from yd_userinfo_item.
            convertView = inflater.inflate(ResUtils.getLayout("yd_userinfo_item"), null);
            ImageView delete_btn = (ImageView) convertView.findViewById(ResUtils.getId("yd_userinfo_item_delete_btn"));
            TextView userid = (TextView) convertView.findViewById(ResUtils.getId("yd_userinfo_item_userid"));
            // With a single saved account its delete button is hidden, so deleting can never empty
            // the list.
            if (getCount() == 1) {
                delete_btn.setVisibility(View.INVISIBLE);
            } else {
                delete_btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Removes, by uid key, every saved entry whose userName or tel equals the
                        // row's text, then drops the row from userList.
                        String accountList = SharedPreferencesUtil.getStringValue("account_password", "{}");
                        if (!TextUtils.isEmpty(accountList)) {
                            try {
                                JSONObject jsonList = new JSONObject(accountList);
                                Iterator<String> iterator = jsonList.keys();

                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    JSONObject item = jsonList.getJSONObject(key);
                                    String userName = item.getString("userName");
                                    String tel = item.getString("tel");
                                    String uid = item.getString("uid");
                                    // A row with empty text matches no entry and leaves the saved
                                    // accounts untouched.
                                    if (TextUtils.isEmpty(userList.get(position))) {
                                        continue;
                                    } else {
                                        if (userName.equals(userList.get(position)) || tel.equals(userList.get(position))) {
                                            SharedPreferencesUtil.removeJsonKey("account_password", uid);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("YD" , "" + e.getMessage());
                            }
                        }

                        // position was captured when the row was built. notifyDataSetChanged
                        // rebuilds the rows, so the remaining rows get fresh positions.
                        userList.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
            // Sizes and padding are converted from dp through WebViewJsFunction.mContext.
            userid.setTextSize(DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            userid.setTextColor(Color.BLACK);
            userid.setText(userList.get(position));
            int padding = DimenUtils.dp2px(WebViewJsFunction.mContext, 15);
            userid.setPadding(padding, 0, 0, DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public int getCount() {
            return userList.size();
        }
    };


    /**
     * The orientation placed in the arguments is read back in onCreateView.
     */
    public static LoginFragment newInstance(int orientation) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("orientation", orientation);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the agreement page; the RESULT_AGREEMENT_READ result ticks the
        // agreement box again.
        if (requestCode == 2 && resultCode == WebviewActivity.RESULT_AGREEMENT_READ) {
            ydAgreementCheckBox.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    // Requests a verification code for the phone number
    private void toGetVerifyCode(String tel) {
        // The request map holds appID, tel and codeType 4. The signature is computed over the map
        // before the sign key is added.
        HashMap<String, Object> tParams = new HashMap<>();
        try {
            tParams.put("appID", AccountUtils.getAPPID());
            tParams.put("tel", tel);
            tParams.put("codeType", 4);
            // mapToString serialises the parameters, getSign16 signs them with the open key, and
            // the result is URL-encoded before it is stored under "sign".
            String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(tParams), AccountUtils.getOpenKey()));
            tParams.put("sign", sign);

        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }

        // Sent even if building the map threw, in which case it holds only the entries added
        // before the failure.
        LoginSDKActivity.mServiceProxy.getVerifi(tParams);
    }

    // Registers or logs in with phone number and verification code
    private void toRigist(String code, String tel) {
        HashMap<String, Object> tParams = new HashMap<>();
        try {

            tParams.put("appID", AccountUtils.getAPPID());
            tParams.put("channelId", YdSdk.getInstance().getChannelInfo(getActivity()));
            // The signature below covers this raw ext value.
            tParams.put("ext", PackageUtils.buildExt());
            tParams.put("tel", tel);
            tParams.put("verifyCode", code);
            String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(tParams), AccountUtils.getOpenKey()));

            tParams.put("sign", sign);
            // After signing, ext is replaced with a URL-encoded value from a fresh buildExt call,
            // so the server receives the encoded form while the signature was taken over the raw
            // one.
            String ext = ObjectUtil.urlEncode(PackageUtils.buildExt());
            tParams.put("ext", ext);

        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        // Sent even if an exception left the map incomplete or unsigned.
        LoginSDKActivity.mServiceProxy.telRigist(tParams);
    }

    /**
     * Drives the 60 second verification code countdown. Ticks update countingNumber, and the label
     * changes only while the phone form is showing.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Reset first, so a later showPhoneLogin shows the request prompt again.
            countingNumber = 0;
            if (!login_view) {
                // The fragment may be detached when the timer ends; without an activity the
                // resource string cannot be read.
                if (getActivity() == null) {
                    return;
                }
                String sendText = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
                forget_password.setText(sendText);
                // Re-enables the button that onTick disabled, so a new code can be requested.
                forget_password.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 59999 ms left gives 59, and 999 ms gives 0.
            countingNumber = (int) (millisUntilFinished / 1000);
            if (!login_view) {
                // Kept disabled on every tick, so the button cannot be pressed again before
                // onFinish.
                forget_password.setEnabled(false);
                forget_password.setText(millisUntilFinished / 1000 + "秒");
            }
        }
    }

}
