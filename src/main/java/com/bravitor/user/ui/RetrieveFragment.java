/*
 * Drives a password-reset screen where the user enters a phone number, asks for a verification
 * code, then submits the code with a new password. Asking for a code sends JSON with the number
 * and codeType 1 to the service proxy together with codeTimerHandler. When that handler gets a
 * successful JsonResult, it starts a 60-second countdown that disables the code button and shows
 * the remaining seconds, and onFinish re-enables it. The confirm button checks the fields in order
 * and sends the MD5 of the password. A listener must be set through setOnLoginFragmentListener
 * before onCreate, or onCreate throws.
 */
package com.bravitor.user.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.common.net.JsonResult;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.RegularUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.YDLogger;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveFragment extends BaseFragment {
    /**
     * Must be called before the fragment is created; onCreate rejects a missing listener with a
     * RuntimeException.
     */
    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    private View rootView;

    private ImageView yd_back;
    private TextView btn_code;
    private EditText phone;
    private EditText verifyCode;
    private EditText password;
    private ImageView yd_inputtype;
    private Button btn_confirm;

    /**
     * Starts true, so the first tap on the eye icon takes the hide branch and switches the field
     * to a masked password.
     */
    private boolean showPwd = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance does not set the listener, so the caller has to set it between newInstance
        // and adding the fragment.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        // Keeps the host activity from finishing when the user touches outside its window.
        getActivity().setFinishOnTouchOutside(false);
        getArguments();
        rootView = inflater.inflate(ResUtils.getLayout("yd_resetpassword"), container, false);
        // Runs 60000 ms with a tick every 1000 ms; each tick shows the remaining milliseconds
        // divided by 1000, so 42500 ms shows as 42. It is created here, before initEvent, so the
        // handler finds it when a code request succeeds.
        timeCount = new TimeCount(60000, 1000);
        initView();
        initEvent();
        return rootView;
    }

    /**
     * Must run after rootView is inflated and before initEvent, which attaches listeners to these
     * views.
     */
    public void initView() {
        yd_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_reset_back"));
        btn_code = (TextView) rootView.findViewById(ResUtils.getId("yd_reset_btn_code"));

        phone = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_phone"));
        verifyCode = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_verifyCode"));
        password = (EditText) rootView.findViewById(ResUtils.getId("yd_reset_password"));
        yd_inputtype = (ImageView) rootView.findViewById(ResUtils.getId("yd_reset_inputtype"));
        btn_confirm = (Button) rootView.findViewById(ResUtils.getId("yd_reset_confirm_btn"));
    }

    public void initEvent() {
        yd_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLoginFragmentListener.exit(false);
            }
        });
        /**
         * 发送验证码
         */
        btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty number and a number that fails RegularUtils.isMobile get different
                // error messages, and either one stops the request before anything is sent.
                String phone_num = phone.getText().toString();
                if (TextUtils.isEmpty(phone_num)) {
                    String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
                    phone.setError(tips);
                    phone.requestFocus();
                    return;
                } else if (!TextUtils.isEmpty(phone_num) && !RegularUtils.isMobile(phone_num)) {
                    String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
                    phone.setError(tips);
                    phone.requestFocus();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(phone_num))
                        jsonObject.put("tel", phone_num);
                    // Every code request from this screen carries codeType 1.
                    jsonObject.put("codeType", 1);
                    YDLogger.self("onClick jsonObject : " + jsonObject.toString());
                    // The result arrives later on codeTimerHandler, and the countdown starts only
                    // there on success. A failed request therefore leaves the button enabled for
                    // another try.
                    LoginSDKActivity.mServiceProxy.getCode(jsonObject.toString(), codeTimerHandler);
                } catch (JSONException e) {
                    // A JSON error is only logged: no request is sent and the user sees no
                    // message.
                    Log.e("YD", "exception", e);
                }
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard first, so it closes even when a check below fails.
                AppUtils.hideKeyWord(getActivity(), view);
                String phone_num = phone.getText().toString();
                String verify_code = verifyCode.getText().toString();
                String psw = password.getText().toString();

                // Checks run in field order and stop at the first failure, which gets the error
                // and the focus. For example, a valid phone with an empty code marks only the code
                // field.
                if (TextUtils.isEmpty(phone_num) || !RegularUtils.isMobile(phone_num)) {
                    String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                    phone.setError(tips);
                    phone.requestFocus();
                } else if (TextUtils.isEmpty(verify_code)) {
                    String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                    verifyCode.setError(tips);
                    verifyCode.requestFocus();
                } else if (TextUtils.isEmpty(psw)) {
                    String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_psw"));
                    password.setError(tips);
                    password.requestFocus();
                } else if (!GlobalUtils.checkPasswd(psw)) {
                    String tips = getActivity().getApplicationContext().getResources().getString((ResUtils.getString("yd_retrieve_psw_input_error_tip")));
                    password.setError(tips);
                    password.requestFocus();
                } else if (!GlobalUtils.checkPasswd(psw)) {
                    String tips = getActivity().getApplicationContext().getResources().getString((ResUtils.getString("yd_retrieve_psw_input_error_tip")));
                    password.setError(tips);
                    password.requestFocus();
                } else {
                    // Only the MD5 hash is sent. The same hash fills both passwd and checkPass
                    // because this screen has a single password field.
                    String pswMd5 = MD5Utils.md5(psw);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tel", phone_num);
                        jsonObject.put("passwd", pswMd5);
                        jsonObject.put("verifyCode", verify_code);
                        jsonObject.put("checkPass", pswMd5);
                        // No handler is passed, so this fragment does not react to the outcome of
                        // the reset.
                        LoginSDKActivity.mServiceProxy.retrieve(jsonObject.toString());
                    } catch (JSONException e) {
                        Log.e("YD", "exception", e);
                    }
                }
            }
        });
        /**
         * 查看密码
         */
        yd_inputtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHiddenPwdWithInputType();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops later onTick and onFinish calls from touching btn_code after the
        // fragment is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /**
     * 验证码倒计时
     **/
    private CountDownTimer timeCount;

    /**
     * Inner class so its callbacks can reach btn_code and getActivity(). Both callbacks return
     * early when the fragment is no longer attached to an activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() { //计时完毕时触发
            if (getActivity() == null) {
                return;
            }
            String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            btn_code.setText(tips);
            btn_code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) { //计时过程显示
            if (getActivity() == null) {
                return;
            }
            // Disabled on every tick, so the button stays off for the whole countdown.
            btn_code.setEnabled(false);
            String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_str_second"));
            btn_code.setText(millisUntilFinished / 1000 + tips);
        }
    }

    /**
     * Only the orientation goes into the arguments; the listener still has to be set separately
     * before creation.
     */
    public static RetrieveFragment newInstance(int orientation) {

        RetrieveFragment fragment = new RetrieveFragment();
        Bundle args = new Bundle();
        args.putInt("orientation", orientation);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Flips showPwd and swaps both the eye icon and the input type. The input type change is what
     * masks or reveals the characters.
     */
    private void showOrHiddenPwdWithInputType() {
        Log.e("YD", "showOrHiddenPwdWithInputType");
        if (!showPwd) {
            showPwd = true;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_openeye"));
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);    //输入状态为可见密码状态
        } else {
            showPwd = false;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_closeeye"));
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);          //输入状态为隐藏密码状态
        }
    }


    /**
     * Bound to the main looper, so it can update views and start the CountDownTimer whatever
     * thread the proxy posts from.
     */
    private Handler codeTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose payload is not a JsonResult are ignored.
            if (!(msg.obj instanceof JsonResult)) {
                return;
            }
            JsonResult jsonResult = (JsonResult) msg.obj;
            // On success the countdown starts. On failure a toast shows the server message after a
            // colon, unless the fragment has been detached.
            if (jsonResult.isSuccess()) {
                if (null != timeCount) {
                    timeCount.start();
                }
            } else {
                if (getActivity() == null) {
                    return;
                }
                String tips = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_fail_to_get_business_code"));
                ToastUtils.showShort(getActivity(), tips + "：" + jsonResult.getMessage());
            }
        }
    };
}
