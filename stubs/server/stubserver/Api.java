// Stand-in for the HTTP APIs of the servers the code calls (accounts, pay, the Juyou channel back end).
package stubserver;

import static stubserver.StubServer.S;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Req;
import stubserver.StubServer.Resp;
import stubserver.Store.Account;
import stubserver.Store.Order;

/** The endpoints, each written from what its caller in src/main/java sends and parses. */
final class Api {

    interface H {
        Resp handle(Req r) throws Exception;
    }

    /** A refusal in the caller's error shape, thrown from the checks. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final Resp resp;

        Refusal(int code, String msg) {
            super(msg);
            resp = fail(code, msg);
        }
    }

    private static final Map<String, H> ROUTES = new HashMap<>();

    private static void on(String hosts, String path, H h) {
        for (String host : hosts.split(" ")) {
            ROUTES.put(host + path, h);
        }
    }

    static {
        String sdk = "accounts.sdk.example";
        String user = "user.gamevendor.example";
        String acc = "user.accounts.example";
        String payV = "pay.gamevendor.example";
        String pay = "pay.paysdk.example";
        String jy = "channel.gamehub.example";
        // SDK core (YdTool)
        on(sdk, "/usr/sdk/init.do", Api::sdkInit);
        on(sdk, "/api/v3/app/word/check", Api::wordCheck);
        on(sdk + " " + acc, "/api/v3/init/data", Api::initData);
        on("tracking.sdk.example", "/track/click/twzw2", Api::click);
        // accounts (LoginServiceProxy, login screens)
        on(user, "/usr/login.do", Api::login);
        on(user, "/usr/registOne.do", Api::registOne);
        on(user, "/usr/regist.do", Api::regist);
        on(user, "/common/sendVerifyCode.do", Api::sendVerifyCode);
        on(user, "/usr/resetPasswd.do", Api::resetPasswd);
        on(user, "/usr/bindGame.do", Api::bindGame);
        on(payV, "/pay/initalVerify.do", Api::initalVerify);
        on(user, "/api/v3/user/identity/submit", Api::identitySubmit);
        on(user, "/api/v3/user/verify/code", Api::verifyCode);
        on(user, "/api/v3/user/register/phone", Api::registerPhone);
        on(user, "/api/v3/app/info/invitation", Api::invitation);
        on(user, "/api/v3/app/notice", Api::notice);
        // device and app (YdUserHttpUsage)
        on(acc, "/api/v3/device/media/channel", Api::mediaChannel);
        on(acc, "/api/v3/user/app/limit/register", Api::limitRegister);
        on(acc, "/api/v3/app/version", Api::version);
        on(acc, "/usr/deviceActive.do", Api::deviceActive);
        on(acc, "/api/v3/device/log/role", Api::roleLog);
        on(acc, "/api/v3/device/log/logout", Api::logoutLog);
        on(acc, "/api/v3/device/heartbeat/monitor", Api::heartbeat);
        // pay (YdPayHttpUsage, YdCheckoutActivity, YdWebPayActivity)
        on(pay, "/pay/getAllPayWay.do", Api::getAllPayWay);
        on(pay, "/pay/submitOrder.do", Api::submitOrder);
        on(pay, "/pay/query", Api::payQuery);
        on(pay, "/pay/wap", Api::wapPage);
        // Juyou channel back end (ydConfig ACTION_*)
        on(jy, "/juyou/device/active", Api::deviceActive);
        on(jy, "/juyou/token/verify", Api::juyouVerify);
        on(jy, "/juyou/login/report", Api::juyouLogin);
        on(jy, "/juyou/order", Api::juyouOrder);
        on(jy, "/juyou/role/report", Api::juyouRole);
    }

    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/yinsi/base_user.html", "用户协议");
        PAGES.put("/yinsi/base_yinsi.html", "隐私政策");
        PAGES.put("/help/user-agreement.html", "用户协议");
        PAGES.put("/help/payment-agreement.html", "付款协议");
        PAGES.put("/notice.html", "游戏公告");
        PAGES.put("/center/v41_sdk/index.html", "用户中心");
        PAGES.put("/center/v41/index.html", "用户中心");
        PAGES.put("/invite/index.html", "邀请好友");
    }

    private static final Map<String, byte[]> FILES = new HashMap<>();

    static Resp handle(Req r) throws Exception {
        try {
            H h = ROUTES.get(r.host + r.path);
            if (h != null) {
                return h.handle(r);
            }
            if (r.path.startsWith("/download/") && r.path.endsWith(".apk")) {
                if (!S.b("downloadAvailable")) {
                    return new Resp(404, "text/plain", "no such file".getBytes());
                }
                byte[] f = FILES.computeIfAbsent(r.path, Store::apk);
                return new Resp(200, "application/vnd.android.package-archive", f);
            }
            if (r.path.startsWith("/images/") && r.path.endsWith(".png")) {
                boolean bg = r.path.contains("bg");
                return new Resp(200, "image/png", FILES.computeIfAbsent(r.path, p -> Store.png(p, bg ? 320 : 96, bg ? 180 : 96)));
            }
            String title = PAGES.get(r.path);
            if (title != null) {
                return page(r, title);
            }
            return new Resp(404, "application/json; charset=utf-8", fail(404, "no endpoint " + r.host + r.path).body);
        } catch (Refusal e) {
            return e.resp;
        }
    }

    // ------------------------------------------------------------------ shapes and checks

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject parse(String s) {
        try {
            return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static Resp ok(Object content) {
        return StubServer.json(o("statusCode", 200, "content", content));
    }

    static Resp fail(int code, String msg) {
        return StubServer.json(o("statusCode", code, "content", msg, "message", msg, "statusInfo", msg));
    }

    private static String key(String appID) throws Refusal {
        if (appID.isEmpty()) {
            throw new Refusal(400, "缺少 appID");
        }
        String key = S.apps.get(appID);
        if (key == null) {
            throw new Refusal(404, "应用不存在: " + appID);
        }
        return key;
    }

    /** A request signed as appID&json&ext (Base64): its json and ext as they were signed. */
    private static final class Signed {
        String appID, jsonText, extText;
        JSONObject json, ext;
    }

    private static Signed sign3(Req r) throws Refusal {
        Signed s = new Signed();
        s.appID = r.p("appID");
        String[] m = StubServer.checkSign3(r, key(s.appID));
        if (m == null) {
            throw new Refusal(403, "签名错误");
        }
        s.jsonText = m[0];
        s.extText = m[1];
        s.json = parse(m[0]);
        s.ext = parse(m[1]);
        if (s.json == null) {
            throw new Refusal(400, "json 参数格式错误");
        }
        if (s.ext == null) {
            s.ext = new JSONObject();
        }
        return s;
    }

    /** A request signed with getSign16 over all its parameters: the appID. */
    private static String sign16(Req r) throws Refusal {
        String appID = r.p("appID");
        if (!StubServer.checkSign16(r, key(appID))) {
            throw new Refusal(403, "签名错误");
        }
        return appID;
    }

    private static Account account(String uid) throws Refusal {
        Account a = S.accounts.get(uid);
        if (a == null) {
            throw new Refusal(404, "账号不存在");
        }
        return a;
    }

    private static String tel(String tel) throws Refusal {
        if (!tel.matches("1[3-9]\\d{9}")) {
            throw new Refusal(400, "手机号格式不正确");
        }
        return tel;
    }

    private static String mask(String tel) {
        return tel.substring(0, 3) + "****" + tel.substring(7);
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ SDK core

    /** YdTool.getSdkSwitchParam: the switch code and the optional client keys. */
    static Resp sdkInit(Req r) throws Exception {
        sign3(r);
        JSONObject c = o("sdkFlag", S.i("sdkFlag"));
        for (String k : new String[]{"clientPrintSign", "clientHttpPrintLog", "userLoginCanBackToClose"}) {
            if (!S.s(k).isEmpty()) {
                c.put(k, S.b(k));
            }
        }
        for (String k : new String[]{"clientHttpConnectTime", "clientHttpReadTime"}) {
            if (!S.s(k).isEmpty()) {
                c.put(k, S.i(k));
            }
        }
        for (String k : new String[]{"yinsiUrl", "userAgreeUrl"}) {
            if (!S.s(k).isEmpty()) {
                c.put(k, S.s(k));
            }
        }
        return ok(c);
    }

    /** YdTool.isSensitiveWords: appID and content in the query, getSign16 over both. */
    static Resp wordCheck(Req r) throws Exception {
        sign16(r);
        // content arrives as the client put it in the URL (not encoded); decode only real escapes
        String text = r.raw.getOrDefault("content", "");
        if (text.matches(".*%[0-9A-Fa-f]{2}.*")) {
            text = StubServer.formDecode(text);
        }
        String lower = text.toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        for (String w : S.s("words").split("[,，\\n]")) {
            if (!w.trim().isEmpty() && lower.contains(w.trim().toLowerCase(Locale.ROOT))) {
                hits.put(w.trim());
            }
        }
        return ok(o("result", hits.length() > 0 ? 1 : 0, "words", hits));
    }

    /** YdTool.getNoticeInfo / YdUserHttpUsage.getYinsiUrl: GET, unsigned. */
    static Resp initData(Req r) throws Exception {
        String appID = r.p("appID");
        key(appID);
        JSONArray a = new JSONArray();
        if (!S.s("noticeStatus").isEmpty()) {
            a.put(o("type", 12, "status", S.i("noticeStatus"), "url", S.s("noticeUrl"), "title", "游戏公告"));
        }
        return ok(o("appID", appID, "agreeInfos", a));
    }

    /** YdTool.reportClick: a form of plain values; ret 0 for a new click, 1 for a repeated one. */
    static Resp click(Req r) throws Exception {
        String app = r.p("ydAppId");
        key(app);
        String device = !r.p("androidId").isEmpty() ? r.p("androidId") : r.p("oaid");
        if (device.isEmpty()) {
            return fail(400, "缺少设备标识");
        }
        boolean first = S.clicks.add(app + "|" + r.p("channelId") + "|" + device);
        return ok(o("ret", first ? 0 : 1, "msg", first ? "ok" : "repeat click", "channelId", r.p("channelId")));
    }

    /** YdTool.deviceActive (ACTION_DEVICE_ACTIVE) and YdUserHttpUsage.initSDK: json {} and ext. */
    static Resp deviceActive(Req r) throws Exception {
        Signed s = sign3(r);
        String device = "";
        for (String k : new String[]{"yddid", "androidId", "oaid", "imei1"}) {
            if (device.isEmpty()) {
                device = s.ext.optString(k);
            }
        }
        if (device.isEmpty()) {
            return fail(400, "缺少设备信息");
        }
        String k = s.appID + "|" + device;
        JSONObject d = S.devices.get(k);
        boolean first = d == null;
        if (first) {
            d = o("appID", s.appID, "deviceId", device, "activeTime", System.currentTimeMillis(), "ext", s.ext);
            S.devices.put(k, d);
        }
        return ok(o("deviceId", device, "firstActive", first, "activeTime", d.opt("activeTime")));
    }

    // ------------------------------------------------------------------ accounts

    private static JSONObject loginContent(String appID, Account a) throws Exception {
        String token = a.issueToken();
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String openId = Store.openId(appID, a.uid);
        String sign = StubServer.sign16("openId=" + openId + "&ts=" + ts + "&uid=" + a.uid, key(appID));
        return o("uid", a.uid, "userName", a.userName, "tel", a.tel, "token", token, "openId", openId,
                "sign", sign, "ts", ts, "age", a.age(), "birthday", a.birthday, "authState", a.authState,
                "identitySwitch", S.b("identitySwitch"), "identityBoxSwitch", S.i("identityBoxSwitch"),
                "antiAddictionSwitch", S.i("antiAddictionSwitch"), "loginType", 0);
    }

    /** LoginServiceProxy.login: json {userName (or tel), passwd (MD5 of the typed one, or one handed back)}. */
    static Resp login(Req r) throws Exception {
        Signed s = sign3(r);
        String name = s.json.optString("userName"), pw = s.json.optString("passwd");
        if (name.isEmpty() || pw.isEmpty()) {
            return fail(400, "账号或密码不能为空");
        }
        Account a = S.byName(name);
        if (a == null) {
            return fail(404, "账号不存在");
        }
        if (!a.passwordMatches(pw)) {
            return fail(412, "密码错误");
        }
        return ok(loginContent(s.appID, a));
    }

    /** LoginServiceProxy.quickRegister: json {}; a new guest with its user name and password. */
    static Resp registOne(Req r) throws Exception {
        sign3(r);
        if (S.i("oneRegisterSwitch") != 1) {
            return fail(423, "游客注册已关闭");
        }
        Account a = S.newAccount(null);
        String pw = Store.randomPassword();
        a.setPassword(pw);
        // loginType 1: a new account, so the client only logs in with it (no second login callback)
        return ok(o("uid", a.uid, "userName", a.userName, "passwd", pw, "loginType", 1));
    }

    /** LoginServiceProxy.regist: json {userName, passwd}. */
    static Resp regist(Req r) throws Exception {
        Signed s = sign3(r);
        String name = s.json.optString("userName"), pw = s.json.optString("passwd");
        if (!name.matches("[A-Za-z0-9]{6,16}") || pw.isEmpty()) {
            return fail(400, "账号需为6-16位字母或数字，密码不能为空");
        }
        if (S.byName(name) != null) {
            return fail(409, "账号已存在");
        }
        Account a = S.newAccount(name);
        a.setPassword(pw);
        return ok(o("uid", a.uid, "userName", a.userName, "loginType", 1));
    }

    /** LoginServiceProxy.getCode (password reset): json {tel, codeType 1}; content a plain message. */
    static Resp sendVerifyCode(Req r) throws Exception {
        Signed s = sign3(r);
        String tel = tel(s.json.optString("tel"));
        int type = s.json.optInt("codeType");
        if (type == 1 && S.byTel(tel) == null) {
            return fail(404, "该手机号未绑定账号");
        }
        S.sendCode(tel, type == 1 ? "reset" : "code" + type);
        return ok("验证码已发送至" + mask(tel));
    }

    /** LoginServiceProxy.retrieve: json {tel, passwd (MD5), verifyCode, checkPass}. */
    static Resp resetPasswd(Req r) throws Exception {
        Signed s = sign3(r);
        String tel = tel(s.json.optString("tel"));
        String pw = s.json.optString("passwd"), check = s.json.optString("checkPass"), code = s.json.optString("verifyCode");
        if (pw.isEmpty() || code.isEmpty()) {
            return fail(400, "密码和验证码不能为空");
        }
        if (s.json.has("checkPass") && !check.equals(pw)) {
            return fail(400, "两次输入的密码不一致");
        }
        Account a = S.byTel(tel);
        if (a == null) {
            return fail(404, "该手机号未绑定账号");
        }
        if (!S.useCode(tel, code)) {
            return fail(413, "验证码错误或已过期");
        }
        a.setPassword(pw);
        a.tokens.clear();
        return ok("密码重置成功");
    }

    /** LoginServiceProxy.bindGameUserId: json {userName, uid, gameUid}. */
    static Resp bindGame(Req r) throws Exception {
        Signed s = sign3(r);
        Account a = account(s.json.optString("uid"));
        String name = s.json.optString("userName"), game = s.json.optString("gameUid");
        if (!name.isEmpty() && !name.equals(a.userName) && !name.equals(a.tel)) {
            return fail(400, "账号与 uid 不符");
        }
        if (game.isEmpty()) {
            return fail(400, "缺少 gameUid");
        }
        if (S.b("bindGameFail")) {
            return fail(423, "绑定失败，请稍后重试");
        }
        if (!a.gameUids.contains(game)) {
            a.gameUids.add(game);
        }
        return ok("绑定成功");
    }

    /** LoginServiceProxy.deviceActive: json {platform, packageName, sign (APK signature MD5)}. */
    static Resp initalVerify(Req r) throws Exception {
        Signed s = sign3(r);
        String pkg = s.json.optString("packageName");
        if (pkg.isEmpty()) {
            return fail(400, "缺少包名");
        }
        return ok(o("packageName", pkg, "apkSign", s.json.optString("sign"), "verified", true));
    }

    /** RealNameFragment: appID, channelId, identityNo, realName, uid, getSign16. */
    static Resp identitySubmit(Req r) throws Exception {
        sign16(r);
        Account a = account(r.p("uid"));
        String name = r.p("realName").trim(), id = r.p("identityNo").trim();
        if (name.isEmpty()) {
            return fail(400, "请输入真实姓名");
        }
        String birth = Store.idBirthday(id);
        if (birth == null) {
            return fail(400, "身份证号码无效");
        }
        a.realName = name;
        a.idNumber = id.toUpperCase(Locale.ROOT);
        a.birthday = birth;
        a.authState = 1;
        return ok(o("uid", a.uid, "result", 1, "authState", 1, "age", a.age(), "birthday", birth));
    }

    /** LoginFragment.toGetVerifyCode: appID, tel, codeType 4, getSign16; content {message}. */
    static Resp verifyCode(Req r) throws Exception {
        sign16(r);
        String tel = tel(r.p("tel"));
        S.sendCode(tel, "login");
        return ok(o("message", "验证码已发送至" + mask(tel)));
    }

    /** LoginFragment.toRigist: appID, channelId, ext, tel, verifyCode; register or log in by phone. */
    static Resp registerPhone(Req r) throws Exception {
        sign16(r);
        String tel = tel(r.p("tel"));
        if (!S.useCode(tel, r.p("verifyCode"))) {
            return fail(413, "验证码错误或已过期");
        }
        Account a = S.byTel(tel);
        if (a == null) {
            a = S.newAccount(null);
            a.tel = tel;
            String pw = Store.randomPassword();
            a.setPassword(pw);
            return ok(o("uid", a.uid, "userName", a.userName, "tel", tel, "passwd", pw, "loginType", 1));
        }
        // an existing account: the credential the client logs in with is the stored MD5
        return ok(o("uid", a.uid, "userName", a.userName, "tel", tel, "passwd", a.hash, "loginType", 0));
    }

    /** LoginServiceProxy.toShare: GET appID, channelId, inviteNew. */
    static Resp invitation(Req r) throws Exception {
        String appID = r.p("appID");
        key(appID);
        String url = S.s("invitationUrl").isEmpty()
                ? "https://user.gamevendor.example/invite/index.html?appID=" + appID + "&channelId=" + StubServer.urlEncode(r.p("channelId"))
                : S.s("invitationUrl");
        boolean img = S.b("invitationImages");
        return ok(o("invitationSwitch", S.i("invitationSwitch"), "invitationUrl", url,
                "inviteBgUrl", img ? "https://user.gamevendor.example/images/invite-bg.png" : "",
                "inviteImgUrl", img ? "https://user.gamevendor.example/images/invite-logo.png" : "",
                "inviteContent", S.s("inviteContent")));
    }

    /** LoginServiceProxy.getAnnouncement: GET appID. */
    static Resp notice(Req r) throws Exception {
        key(r.p("appID"));
        return ok(o("noticeTitle", S.s("announcementTitle"), "noticeContent", S.s("announcementText")));
    }

    // ------------------------------------------------------------------ device and app

    static Resp mediaChannel(Req r) throws Exception {
        if (!S.b("channelAvailable")) {
            return new Resp(503, "text/plain", "unavailable".getBytes());
        }
        sign16(r);
        return ok(o("channelId", S.s("mediaChannelId")));
    }

    static Resp limitRegister(Req r) throws Exception {
        sign16(r);
        return ok(o("oneRegisterSwitch", S.i("oneRegisterSwitch")));
    }

    /** YdUserHttpUsage.getDownloadUrl: appID, version (the app's version code), channelId. */
    static Resp version(Req r) throws Exception {
        sign16(r);
        int latest = S.i("latestVersionCode");
        if (latest <= intOf(r.p("version"))) {
            return fail(404, "已是最新版本");
        }
        String url = S.s("updateUrl").isEmpty() ? "https://user.accounts.example/download/game-" + latest + ".apk" : S.s("updateUrl");
        return ok(o("versionCode", latest, "updateSwitch", S.i("updateSwitch"), "versionDesc", S.s("versionDesc"), "updateUrl", url));
    }

    private static JSONObject role(Req r) {
        JSONObject role = new JSONObject();
        for (String k : new String[]{"actionType", "zoneId", "zoneName", "roleId", "roleName", "roleLevel", "vipLevel",
                "gender", "powerValue", "createRoleTimestamp", "channelId", "openId"}) {
            if (r.has(k)) {
                try {
                    role.put(k, r.p(k));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return role;
    }

    /** YdUserHttpUsage.onEventCreateRole: the role of uid (the logged-in uid), getSign16. */
    static Resp roleLog(Req r) throws Exception {
        sign16(r);
        Account a = account(r.p("uid"));
        JSONObject role = role(r);
        role.put("time", System.currentTimeMillis());
        a.roles.add(role);
        return ok(o("result", 1, "uid", a.uid));
    }

    /** YdUserHttpUsage.onEventLogout: uid and token; the token stops being valid. */
    static Resp logoutLog(Req r) throws Exception {
        sign16(r);
        Account a = account(r.p("uid"));
        if (!a.tokens.remove(r.p("token"))) {
            return fail(401, "登录已失效");
        }
        return ok(o("result", 1, "uid", a.uid));
    }

    /**
     * YdUserHttpUsage.heartBeatReport: uid, token, antiHeartTime (seconds since the last beat).
     * Verified minors use up their daily allowance; refusals carry "message" (HeartBeatReport).
     */
    static Resp heartbeat(Req r) throws Exception {
        sign16(r);
        Account a = S.accounts.get(r.p("uid"));
        if (a == null || !a.tokens.contains(r.p("token"))) {
            return fail(401, "登录已失效，请重新登录");
        }
        int interval = Math.max(1, S.i("heartbeatInterval"));
        if (!a.minor() || S.i("antiAddictionSwitch") != 1) {
            return ok(o("antiHeartTime", interval, "age", a.age()));
        }
        String today = LocalDate.now(Store.ZONE).toString();
        if (!today.equals(a.playDay)) {
            a.playDay = today;
            a.playSeconds = 0;
        }
        if (inCurfew()) {
            return fail(465, "根据国家相关规定，每日" + S.s("minorCurfew").replace("-", "时至次日") + "时不能为未成年人提供游戏服务");
        }
        long reported;
        try {
            reported = Math.max(0, Long.parseLong(r.p("antiHeartTime").trim()));
        } catch (NumberFormatException e) {
            reported = 0;
        }
        a.playSeconds += reported;
        long left = S.i("minorDailySeconds") - a.playSeconds;
        if (left <= 0) {
            return fail(463, "您今日的游戏时间已用完，请注意休息");
        }
        return ok(o("antiHeartTime", (int) Math.min(interval, left), "remainSeconds", left, "age", a.age()));
    }

    private static boolean inCurfew() {
        String c = S.s("minorCurfew").trim();
        if (!c.matches("\\d{1,2}-\\d{1,2}")) {
            return false;
        }
        int from = Integer.parseInt(c.split("-")[0]), to = Integer.parseInt(c.split("-")[1]);
        int h = LocalTime.now(Store.ZONE).getHour();
        return from <= to ? h >= from && h < to : h >= from || h < to;
    }

    // ------------------------------------------------------------------ pay

    private static final Map<String, String> WAY_NAMES = new LinkedHashMap<>();

    static {
        WAY_NAMES.put("Z", "支付宝");
        WAY_NAMES.put("W", "微信支付");
        WAY_NAMES.put("B", "银联支付");
        WAY_NAMES.put("Q", "QQ钱包");
        WAY_NAMES.put("U", "云闪付");
        WAY_NAMES.put("C", "充值卡");
    }

    private static List<String> payWays() {
        List<String> ways = new ArrayList<>();
        for (String w : S.s("payWays").toUpperCase(Locale.ROOT).split("[,\\s]+")) {
            if (WAY_NAMES.containsKey(w) && !ways.contains(w)) {
                ways.add(w);
            }
        }
        return ways;
    }

    /** The refusal for this payer and amount (fen), or null: the payRefusal setting, then minors' limits. */
    private static void checkPayAllowed(Account a, int amount) throws Refusal {
        if (!S.s("payRefusal").isEmpty()) {
            throw new Refusal(423, S.s("payRefusal"));
        }
        if (a != null && a.minor()) {
            int age = a.age();
            if (age < 8) {
                throw new Refusal(467, "根据国家相关规定，不能为未满8周岁的用户提供游戏付费服务");
            }
            if (age < 16 && amount > 5000) {
                throw new Refusal(467, "根据国家相关规定，未满16周岁的用户单次充值金额不得超过50元");
            }
            if (amount > 10000) {
                throw new Refusal(467, "根据国家相关规定，未满18周岁的用户单次充值金额不得超过100元");
            }
        }
    }

    /** YdPayHttpUsage.getAllPayWay: json {productNo, amount (int, fen)}; the payer is ext's uid. */
    static Resp getAllPayWay(Req r) throws Exception {
        Signed s = sign3(r);
        String product = s.json.optString("productNo");
        int amount = s.json.optInt("amount");
        if (product.isEmpty() || amount <= 0) {
            return fail(400, "商品编号或金额不正确");
        }
        checkPayAllowed(S.accounts.get(s.ext.optString("uid")), amount);
        JSONArray ways = new JSONArray();
        for (String w : payWays()) {
            ways.put(o("pcode", w, "name", WAY_NAMES.get(w)));
        }
        if (ways.length() == 0) {
            return fail(423, "暂无可用的支付方式");
        }
        return StubServer.json(o("statusCode", 200, "statusInfo", "ok", "amount", amount, "productNo", product,
                "content", ways.toString()));
    }

    /** YdPayHttpUsage.submitOrder: records the order (unpaid) and answers the WAP pay page. */
    static Resp submitOrder(Req r) throws Exception {
        Signed s = sign3(r);
        JSONObject j = s.json;
        String cp = j.optString("orderNo"), way = j.optString("payWay").toUpperCase(Locale.ROOT);
        int amount = intOf(j.optString("amount"));
        if (cp.isEmpty() || j.optString("productNo").isEmpty() || amount <= 0) {
            return fail(400, "订单号、商品编号或金额不正确");
        }
        if (!payWays().contains(way)) {
            return fail(400, "不支持的支付方式: " + j.optString("payWay"));
        }
        Account payer = S.accounts.get(s.ext.optString("uid"));
        checkPayAllowed(payer, amount);
        Order o = S.findOrder(s.appID, "sdk", cp);
        if (o != null && o.status == 1) {
            return fail(409, "订单已支付");
        }
        if (o == null) {
            o = S.newOrder(s.appID, cp, "sdk");
        }
        o.uid = payer != null ? payer.uid : s.ext.optString("uid");
        o.userName = j.optString("userName");
        o.productNo = j.optString("productNo");
        o.productName = j.optString("productName");
        o.amount = amount;
        o.payWay = way;
        o.userpara = j.optString("userpara");
        o.callbackUrl = j.optString("callbackUrl");
        o.returnUrl = j.optString("returnurl");
        o.request = s.jsonText;
        return StubServer.json(o("statusCode", 200, "statusInfo", "ok", "pay_channel", "STUBPAY", "payWay", way,
                "wapOrApp", way.equals("W") ? "WXWAP" : "WAP",
                "url", "https://pay.paysdk.example/pay/wap?tradeNo=" + o.tradeNo,
                "orderNo", o.tradeNo, "outTradeNo", cp, "amount", amount));
    }

    /** YdPayHttpUsage.orderResultQuery: appID, orders, nonceStr, sign of appID&orders&nonceStr. */
    static Resp payQuery(Req r) throws Exception {
        String appID = r.p("appID");
        if (!StubServer.checkSignJoined(r, key(appID), "appID", "orders", "nonceStr")) {
            return fail(403, "签名错误");
        }
        String nonce = r.p("nonceStr");
        if (nonce.isEmpty()) {
            return fail(400, "缺少 nonceStr");
        }
        if (!S.nonces.add(appID + "|" + nonce)) {
            return fail(409, "nonceStr 重复");
        }
        JSONArray found = new JSONArray();
        for (String id : r.p("orders").split(",")) {
            Order o = S.findOrder(id.trim());
            if (!id.trim().isEmpty() && o != null && o.appID.equals(appID)) {
                found.put(o("outTradeNo", o.cpOrderNo, "tradeNo", o.tradeNo, "status", o.status, "amount", o.amount,
                        "payWay", o.payWay, "needCallBall", o.status == 1 ? 1 : 0));
            }
        }
        return StubServer.json(o("statusCode", 200, "statusInfo", "ok", "orders", found));
    }

    /** The WAP pay page: shows the order; its finish link goes to the order's return URL. */
    static Resp wapPage(Req r) {
        Order o = S.orders.get(r.p("tradeNo"));
        if (o == null) {
            return new Resp(404, "text/html; charset=utf-8", "<html><body>订单不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        String finish = o.returnUrl + (o.returnUrl.contains("?") ? "&" : "?") + "tradeNo=" + o.tradeNo + "&orderNo=" + StubServer.urlEncode(o.cpOrderNo);
        return page("收银台", "<p>商品：" + esc(o.productName) + "</p><p>金额：" + String.format("%d.%02d", o.amount / 100, o.amount % 100)
                + " 元</p><p>支付方式：" + esc(WAY_NAMES.getOrDefault(o.payWay, o.payWay)) + "</p><p>订单号：" + esc(o.tradeNo)
                + "</p><p>状态：" + (o.status == 1 ? "已支付" : "待支付")
                + "</p><p><a id=\"finish\" href=\"" + esc(finish) + "\">完成</a></p>");
    }

    // ------------------------------------------------------------------ Juyou channel back end

    /** Juyou.toVerify: the channel token in a form ('+' sent as %2B). */
    static Resp juyouVerify(Req r) {
        String token = r.p("token");
        if (token.isEmpty()) {
            return fail(400, "缺少 token");
        }
        if (!S.b("juyouVerify")) {
            return fail(423, "token 校验失败");
        }
        return ok(o("valid", true, "token", token));
    }

    /** Juyou.reportLogin: appID, ext, nickName, simpleCode, openUserId, channelId, getSign16. */
    static Resp juyouLogin(Req r) throws Exception {
        String appID = sign16(r);
        String user = r.p("openUserId");
        if (user.isEmpty()) {
            return fail(400, "缺少 openUserId");
        }
        String chanKey = r.p("simpleCode") + ":" + user;
        Account a = null;
        for (Account x : S.accounts.values()) {
            if (x.channelUser.equals(chanKey)) {
                a = x;
            }
        }
        if (a == null) {
            a = S.newAccount(null);
            a.userName = "jy" + a.uid;
            a.channelUser = chanKey;
        }
        a.nickName = StubServer.formDecode(r.p("nickName")); // encoded twice by the client
        String token = a.issueToken();
        return ok(o("uid", a.uid, "userName", a.userName, "openId", user, "authState", a.authState, "age", a.age(),
                "birthday", a.birthday, "token", token, "nickName", a.nickName, "appID", appID));
    }

    /**
     * Juyou.getPayOrderId: json with the cp orderNo; content echoes it as cpOrderNo. The client
     * requires a notifyUrl in the answer but requests nothing there.
     */
    static Resp juyouOrder(Req r) throws Exception {
        Signed s = sign3(r);
        JSONObject j = s.json;
        String cp = j.optString("orderNo");
        int amount = intOf(j.optString("amount"));
        if (cp.isEmpty() || amount <= 0) {
            return fail(400, "订单号或金额不正确");
        }
        Account a = S.accounts.get(j.optString("uid"));
        if (a == null) {
            return fail(404, "用户不存在，请先登录");
        }
        checkPayAllowed(a, amount);
        Order o = S.findOrder(s.appID, "juyou", cp);
        if (o != null && o.status == 1) {
            return fail(409, "订单已支付");
        }
        if (o == null) {
            o = S.newOrder(s.appID, cp, "juyou");
        }
        o.uid = a.uid;
        o.userName = j.optString("nickName");
        o.productNo = j.optString("productNo");
        o.productName = j.optString("productName");
        o.amount = amount;
        o.userpara = j.optString("reservedParams");
        o.callbackUrl = j.optString("callbackUrl");
        o.request = s.jsonText;
        return ok(o("orderNo", o.tradeNo, "cpOrderNo", cp, "amount", amount,
                "notifyUrl", "https://channel.gamehub.example/juyou/notify"));
    }

    /** Juyou.onEventCreateRole: the role of uid, getSign16 (zoneName/roleName encoded after signing). */
    static Resp juyouRole(Req r) throws Exception {
        sign16(r);
        Account a = account(r.p("uid"));
        JSONObject role = role(r);
        role.put("time", System.currentTimeMillis());
        role.put("channel", "juyou");
        a.roles.add(role);
        return ok(o("result", 1, "uid", a.uid));
    }

    // ------------------------------------------------------------------ pages

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Resp page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp page(Req r, String title) {
        if (r.path.startsWith("/center/")) {
            String t = "Bindtel".equals(r.p("page")) ? "绑定手机" : title;
            return page(t, "<p id=\"user\">账号：" + esc(r.p("userName")) + "</p><p>应用：" + esc(r.p("appID"))
                    + "</p><p>自动登录：" + ("1".equals(r.p("autoLogin")) ? "开" : "关") + "</p>");
        }
        if (r.path.equals("/notice.html")) {
            return page(title, "<p>" + esc(S.s("announcementText").isEmpty() ? "暂无公告" : S.s("announcementText")) + "</p>");
        }
        return page(title, "<p>" + esc(title) + "（测试环境页面）。</p>");
    }
}
