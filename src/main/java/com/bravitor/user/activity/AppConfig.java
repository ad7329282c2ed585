/*
 * Holds the endpoint addresses and handler message codes shared across the account SDK. Most
 * endpoints are built at class load by appending a path to APP_HOST, so changing the host changes
 * all of them; the device activation address uses BASE_URL instead.
 */
package com.bravitor.user.activity;

public class AppConfig {

    /**
     * Payment host; of the constants here, only DEVICE_ACTIVE_URL is built on it.
     */
    public static final String BASE_URL = "https://pay.gamehub.example/";

    public static final String APP_HOST = "https://user.gamehub.example/";

    /**
     * The host ends with a slash, so the paths appended to it must not start with one.
     */
    public static final String LOGIN_BASE_URL =  APP_HOST+"usr/login.do";
    public static final String REGIST_BASE_URL =  APP_HOST+"usr/regist.do";
    public static final String REGIST_ONE_BASE_URL =  APP_HOST+"usr/registOne.do";

    public static final String ACTION_HEARTREPORT = APP_HOST+"api/v3/device/heartbeat/monitor";
    public static final String ACTTION_LOGOUT = APP_HOST + "api/v3/device/log/logout";
    public static final String CREATE_ROLE = APP_HOST + "api/v3/device/log/role";
    public static final String ACTION_DOWNLOAD = APP_HOST + "api/v3/app/version";
    public static final String ACTION_LIMIT_REGISTER = APP_HOST + "api/v3/user/app/limit/register";
    public static final String ACTION_GET_CHANNEL = APP_HOST + "api/v3/device/media/channel";
    public static final String TO_SHARE_URL = APP_HOST + "api/v3/app/info/invitation";
    public static final String SUBMIT_INFO_URL = APP_HOST + "api/v3/user/identity/submit";
    public static final String userAgreementUrl = APP_HOST + "help/user-agreement.html";
    public static final String ACTION_INITVERIFY =  APP_HOST+"usr/deviceActive.do";

    public static final String BIND_GAME_USERID_URL = APP_HOST + "usr/bindGame.do";

    /**
     * Message what codes. HeartBeatReport sends CLOSE_WEB_VIEW as the what of a message to
     * LoginSDKActivity.mainHandler. The values are not consecutive, so always refer to them by
     * name.
     */
    public static final int CLOSE_WEB_VIEW = 0;

    public static final int OPEN_WEB_VIEW = 1;

    public static final int JS_CALLBACK_CODE = 4;

    public static final int HTTP_SERVER_CALLBACK_CODE = 6;

    public static final int DESTROY_USER_CENTER_FLOAT_VIEW = 7;

    public static final int GO_BINDING_PHONE_FRAGMENT = 8;

    public static final int CLOSE_FLOAT_BALL = 12;

    public static final int RESTART_LOGINFRAGMENT = 13;


    public static final int USERCENTER_NOTIFY = 11;

    //设备激活
    public static final String DEVICE_ACTIVE_URL = BASE_URL + "pay/initalVerify.do";

    //发送短信验证码链接
    public static final String SEND_VERITY_BASE_URL = APP_HOST+"common/sendVerifyCode.do";

    public static final String YINSI_CHECK = APP_HOST+"api/v3/init/data";
    public static final String VERIFI_LOGIN_URL = APP_HOST+"api/v3/user/register/phone";
    public static final String GET_VERIFI_URL = APP_HOST+"api/v3/user/verify/code";
    public static final String GET_ANNOUNCEMENT_URL = APP_HOST+"api/v3/app/notice";

    public static final String RESET_PASSWD_BASE_URL = APP_HOST+"usr/resetPasswd.do";

    /**个人中心首页*/
    public static final String USER_CENTER_HOME_URL_FOR_SIMPLIFIED =  "https://user.gamehub.example/center/v41_sdk/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s";
    /**
     * Like the home template above it, this takes userName, appID, an integer autoLogin for %d and
     * openKey, in that order, and String.format arguments must follow that order and those types.
     * The page is fixed, and the host is written out instead of built from APP_HOST.
     */
    public static final String USER_CENTER_BIND_PHONE_URL_FOR_SIMPLIFIED =  "https://user.gamehub.example/center/v41/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel";

}
