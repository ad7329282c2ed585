/*
 * Key names for entries in the SharedPreferencesUtil store. PackageUtils reads LOGINSTATUS,
 * CUR_ACCOUNT, OAID, UA and CHANNELID through it.
 */
package com.bravitor.common.util;

public class PreferenceConstants {

    // 是否已自动登录
    public static final String AUTO_LOGINED = "auto_logined_";
    // 是否正在自动登录
    public static final String AUTO_LOGINING = "auto_logining";
    // 登录状态
    public static final String LOGINSTATUS = "login_status";
    //登录信息
    public static final String LOGIN_DATE = "ydaccount_login_date_";
    // 账号密码
    public static final String ACCOUNT_LIST = "account_password";
    // 渠道ID
    public static final String CHANNELID = "channelId";
    //背景图
    public static final String BACKGROUD_URL = "backgroud_url";
    //下载地址
    public static final String DOWNLOAD_URL = "download_url";

    //oaid
    public static final String OAID = "oaid";

    public static final String UDID = "udid";

    //UA
    public static final String UA = "ua";
    //当前账号
    public static final String CUR_ACCOUNT = "cur_account";
    //绑定游戏信息
    public static final String GAME_USERID = "bind_game_info";
    //是否极速注册
    public static final String IS_QUICK_REGISTER = "is_quick_register";
    //是否显示绑定手机
    public static final String IS_SHOW_BINDPHONE = "is_show_bindphone";

    //限制注册
    public static final String LIMIT_REGISTER = "limit_register";

    public static final String PAY_ORDER = "pay_order";

    public static final String PAY_PCODE = "pay_pcode";

    //实名认证存储角色
    public static final String ROLE_INFO = "role_info";

       //实名开关
    public static final String IDENTITY_SWITCH = "identitySwitch";

    //防沉迷开关
    public static final String ANTI_ACTION_SWITCH = "antiAddictionSwitch";

    //游戏认证信息
    public static final String AUTH_STATE = "authState";
}
