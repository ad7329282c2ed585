package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.LoginFragment;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 3 (account login, saved accounts, auto login) and the rules of the login screen it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Before
    public void setUp() {
        Game.reset();
    }

    @After
    public void tearDown() {
        GameHost.finish();
    }

    @Test
    public void accountLoginReachesLuaAndNextLaunchLogsInByItself() throws Exception {
        StubAdmin.call("account?userName=player01&passwd=secret123&tel=13800000001");
        Game game = Game.start();
        LoginSDKActivity screen = game.openLogin();
        assertTrue(Game.fragment(screen) instanceof LoginFragment);

        Game.accountLogin(screen, "player01", "secret123");
        JSONObject lua = Game.waitLogin(1);
        String uid = lua.getString("uid");
        JSONObject server = Game.serverAccount(uid);
        assertEquals("player01", lua.getString("key"));
        assertEquals(uid, lua.getString("openId"));
        assertTrue(server.getJSONArray("tokens").toString().contains(lua.getString("token").substring(2)));
        assertTrue(lua.getString("token").startsWith("1_"));
        assertTrue(screen.isFinishing());
        JSONObject saved = Game.saved(uid);
        assertEquals("player01", saved.getString("userName"));
        assertEquals(MD5Utils.md5("secret123"), saved.getString("passwd"));

        // the next launch shows the saved account with the placeholder and logs in by itself
        LoginSDKActivity again = Game.start().openLogin();
        assertEquals("player01", Game.text(again, "yd_commonlogin_username"));
        assertEquals("******", Game.text(again, "yd_commonlogin_password"));
        assertEquals(uid, Game.waitLogin(2).getString("uid"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginFieldsRefuseEmptyMalformedUntickedAndWrongInput() throws Exception {
        StubAdmin.call("account?userName=player02&passwd=secret123");
        LoginSDKActivity screen = Game.start().openLogin();
        String[][] refused = {
                {"", "secret123", "yd_commonlogin_username"},
                {"player02", "", "yd_commonlogin_password"},
                {"pl02", "secret123", "yd_commonlogin_username"},
                {"player-02", "secret123", "yd_commonlogin_username"},
                {"player02", "sec 123", "yd_commonlogin_password"},
                {"player02", "12345", "yd_commonlogin_password"},
        };
        for (String[] c : refused) {
            Game.accountLogin(screen, c[0], c[1]);
            assertNotNull(c[0] + "/" + c[1], Game.<EditText>view(screen, c[2]).getError());
        }
        Game.<CheckBox>view(screen, "yd_login_agreement_box").setChecked(false);
        Game.accountLogin(screen, "player02", "secret123");
        assertEquals("请勾选用户协议", ShadowToast.getTextOfLatestToast());
        Game.<CheckBox>view(screen, "yd_login_agreement_box").setChecked(true);
        assertEquals(0, Game.requests("/usr/login.do").length());

        Game.accountLogin(screen, "player02", "wrongpass1");
        StubAdmin.waitFor("wrong password refused", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Game.luaCalls(Game.LOGIN_CB).isEmpty());
        assertFalse(screen.isFinishing());
        assertEquals("", SharedPreferencesUtil.getStringValue("account_password", ""));
    }

    /** A saved account as the login screens store it. */
    private static JSONObject entry(String uid, String user, String passwd, String tel, String caller, long time) throws Exception {
        return new JSONObject().put("uid", uid).put("userName", user).put("passwd", passwd).put("tel", tel)
                .put("token", "").put("caller", caller).put("loginTime", time).put("isQR", 0);
    }

    @Test
    public void savedAccountsListNewestFirstDeleteAndPlaceholderLoginWithoutAutoLogin() throws Exception {
        String a = StubAdmin.json("account?userName=player03&passwd=secret123").optString("uid");
        String b = StubAdmin.json("account?userName=player04&passwd=other1234&tel=13900000004").optString("uid");
        JSONObject list = new JSONObject()
                .put(a, entry(a, "player03", MD5Utils.md5("secret123"), "", "login", 100))
                .put(b, entry(b, "player04", MD5Utils.md5("other1234"), "13900000004", "telRegist", 200));
        SharedPreferencesUtil.setStringValue("account_password", list.toString());
        SharedPreferencesUtil.setStringValue("cur_account", list.getJSONObject(a).toString());
        SharedPreferencesUtil.setBooleanValue("auto_logined_" + a, false);

        LoginSDKActivity screen = Game.start().openLogin();
        StubAdmin.settle(300);
        assertEquals(0, Game.requests("/usr/login.do").length());
        // the newest account is offered; a phone-registered one by its number
        assertEquals("13900000004", Game.text(screen, "yd_commonlogin_username"));
        assertEquals("******", Game.text(screen, "yd_commonlogin_password"));

        Game.click(screen, "yd_commonlogin_recoreded_username");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView accounts = (ListView) popup.getContentView();
        assertEquals(List.of("13900000004", "player03"), Game.items(accounts));
        View first = accounts.getAdapter().getView(0, null, accounts);
        first.findViewById(ResUtils.getId("yd_userinfo_item_delete_btn")).performClick();
        assertEquals(List.of("player03"), Game.items(accounts));
        assertFalse(new JSONObject(SharedPreferencesUtil.getStringValue("account_password")).has(b));

        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        assertEquals("player03", Game.text(screen, "yd_commonlogin_username"));
        Game.click(screen, "yd_login_common_btn");
        assertEquals(a, Game.waitLogin(1).getString("uid"));
        JSONObject sent = new JSONObject(Game.params("/usr/login.do", 0).getString("json"));
        assertEquals(MD5Utils.md5("secret123"), sent.getString("passwd"));
    }
}

/** Shared by this package's tests: the game as its Lua drives it, the login screens and the stand-in. */
final class Game {
    static final int LOGIN_CB = 101;
    final AppActivity activity;

    private Game(AppActivity activity) {
        this.activity = activity;
    }

    static void reset() {
        GameHost.reset();
    }

    /** Creates the game activity and runs Lua's initSDK, as the game does at start; no waiting. */
    static Game launch() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, AppActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        try {
            Field f = YouAiSDKHelper.class.getDeclaredField("_bInitSdk");
            f.setAccessible(true);
            f.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.android.controller.ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).create();
        YouAiSDKHelper.initSDK();
        idle();
        c.start().resume();
        return new Game(c.get());
    }

    /** launch(), then waits for YdUser's init result and its register limit. */
    static Game start() {
        Game g = launch();
        StubAdmin.waitFor("init", () -> YouAiSDKHelper.isInitSdk() && SharedPreferencesUtil.getIntValue("limit_register", -1) != -1);
        return g;
    }

    /** Lua's sdkLogin; builds the login screen it opens. */
    LoginSDKActivity openLogin() {
        YouAiSDKHelper.sdkLogin(LOGIN_CB);
        idle();
        return screen();
    }

    /** Builds the login screen that the game started last. */
    LoginSDKActivity screen() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSDKActivity.class.getName(), i.getComponent().getClassName());
        LoginSDKActivity a = Robolectric.buildActivity(LoginSDKActivity.class, i).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment fragment(LoginSDKActivity a) {
        return a.getSupportFragmentManager().findFragmentById(ResUtils.getId("yd_activity_login_content"));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity a, String id) {
        return (T) a.findViewById(ResUtils.getId(id));
    }

    static String text(Activity a, String id) {
        return Game.<TextView>view(a, id).getText().toString();
    }

    static void type(Activity a, String id, String text) {
        EditText e = view(a, id);
        e.setError(null);
        e.setText(text);
    }

    static void click(Activity a, String id) {
        view(a, id).performClick();
        idle();
    }

    /** Fills the account form (its tab first) and presses login. */
    static void accountLogin(Activity a, String user, String passwd) {
        click(a, "yd_login_common_tip");
        type(a, "yd_commonlogin_username", user);
        type(a, "yd_commonlogin_password", passwd);
        click(a, "yd_login_common_btn");
    }

    static List<String> luaCalls(int cb) {
        List<String> out = new ArrayList<>();
        for (Cocos2dxLuaJavaBridge.Entry e : Cocos2dxLuaJavaBridge.calls()) {
            if (e.kind.equals("call") && e.function == cb) {
                out.add(e.value);
            }
        }
        return out;
    }

    /** JSON reads without checked exceptions, for use inside waitFor conditions. */
    interface Read<T> {
        T get() throws Exception;
    }

    static <T> T read(Read<T> r) {
        try {
            return r.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The n-th call of the Lua login callback. */
    static JSONObject waitLogin(int n) {
        StubAdmin.waitFor("login callback " + n, () -> luaCalls(LOGIN_CB).size() >= n);
        return read(() -> new JSONObject(luaCalls(LOGIN_CB).get(n - 1)));
    }

    /** What the stand-in received on paths ending with path, in order. */
    static JSONArray requests(String path) {
        return read(() -> new JSONArray(StubAdmin.call("requests?path=" + path)));
    }

    static JSONObject params(String path, int i) {
        return read(() -> requests(path).getJSONObject(i).getJSONObject("params"));
    }

    static JSONObject serverAccount(String uid) {
        return read(() -> {
            JSONArray all = new JSONArray(StubAdmin.call("accounts"));
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("uid").equals(uid)) {
                    return all.getJSONObject(i);
                }
            }
            throw new AssertionError("no account " + uid);
        });
    }

    /** The saved account of uid in the login screens' store. */
    static JSONObject saved(String uid) {
        return read(() -> new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}")).getJSONObject(uid));
    }

    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }
}
