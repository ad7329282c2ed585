/*
 * Drives one login channel end to end through the SDK helper's Lua-facing calls, with StubAdmin's
 * server as back end and ElManager recording what the channel SDK saw. Each test gets a fresh
 * process from GameHost. Before the game starts, sdkFlag=0 is set, which makes init pick this
 * channel. Checks read results from three places: Lua callbacks by function id, requests and
 * accounts held by StubAdmin, and ElManager's lists of roles, pays, logouts and exits.
 */
package com.bravitor.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.UserInfoUtils;
import com.el.sdk.bean.CpuserDao;
import com.el.sdk.bean.SDKpayBean;
import com.el.sdk.bean.SdkRoleBean;
import com.el.sdk.management.ElManager;
import com.meldelia.sdk.YouAiSDKHelper;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The Juyou channel from the game's Lua calls to the stand-in back end and the channel SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JuyouTest {

    /**
     * Role JSON template; %s is the calltype, so one string serves every report type.
     */
    private static final String ROLE = "{\"calltype\":\"%s\",\"serverid\":\"12\",\"servername\":\"一区\",\"roleid\":\"r77\","
            + "\"rolename\":\"剑客\",\"rolesex\":\"女\",\"rolelevel\":\"30\",\"vip\":\"4\",\"battlePower\":\"26344\","
            + "\"guildId\":\"9\",\"guildname\":\"青云\",\"diamond\":\"50\",\"createtime\":\"1700000000\"}";

    @Rule
    public final TestRule process = GameHost.newProcess();
    private GameHost game;

    @Before
    public void setUp() {
        // Set before GameHost.start so the channel is chosen during the game's init.
        StubAdmin.call("set?sdkFlag=0");
        game = GameHost.start();
    }

    /** The stand-in's one account (made by the login report). */
    private static JSONObject account() {
        try {
            JSONArray accounts = new JSONArray(StubAdmin.call("accounts"));
            // Fails the test unless exactly one account exists on the server.
            assertEquals(1, accounts.length());
            return accounts.getJSONObject(0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One account goes through login, role report, pay, logout, switch and exit in order, each
     * step relying on the state the one before left.
     */
    @Test
    public void loginRolePayLogoutAndExit() throws Exception {
        // The channel SDK's next login hands back this user, whose token contains + and /.
        ElManager.setLoginUser(new CpuserDao("el-42", "玩家一", "tok+en/42"));
        YouAiSDKHelper.sdkLogin(7);
        // 7 is the Lua function id, so luaCalls(7) collects what the login callback received.
        StubAdmin.waitFor("Lua login callback", () -> !GameHost.luaCalls(7).isEmpty());
        JSONObject login = new JSONObject(GameHost.luaCalls(7).get(0));
        JSONObject acc = account();
        assertEquals(acc.getString("uid"), login.getString("uid"));
        assertEquals(acc.getString("uid"), login.getString("openId"));
        // The game's token is "1_" plus the server's first token for the account, not the channel
        // token.
        assertEquals("1_" + acc.getJSONArray("tokens").getString(0), login.getString("token"));
        assertEquals("1001", login.getString("channelId"));
        // The channel token reaches the verify call unchanged, + and / included.
        assertEquals("tok+en/42", StubAdmin.requests("/juyou/token/verify")
                .getJSONObject(0).getJSONObject("params").getString("token"));
        // The channel id 1001 and the channel user id, joined by a colon.
        assertEquals("1001:el-42", acc.getString("channelUser"));
        // the saved account list in the user-info file holds the new account
        StubAdmin.waitFor("user-info file", () -> UserInfoUtils.readTxtFile(RuntimeEnvironment.getApplication(), "y_uid")
                .contains(acc.optString("uid")));

        // calltype "2", which roleReportTypes shows maps to channel type 1.
        YouAiSDKHelper.submitRoleData(String.format(ROLE, "2"));
        StubAdmin.waitFor("role report", () -> account().optJSONArray("roles").length() == 1);
        JSONObject role = account().getJSONArray("roles").getJSONObject(0);
        assertEquals("r77", role.getString("roleId"));
        // rolesex 女 is sent as gender "2".
        assertEquals("2", role.getString("gender"));
        SdkRoleBean bean = ElManager.roles().get(0);
        assertEquals(1, bean.getType());
        // The level string "30" arrives as an int.
        assertEquals(30, bean.getRole_level());

        YouAiSDKHelper.sdkPay("{\"goodsId\":\"g5\",\"orderid\":\"A100\",\"goodsName\":\"60钻石\",\"roleid\":\"r77\","
                + "\"price\":\"1999\",\"payTitle\":\"钻石\",\"serverid\":\"12\",\"smallChannleName\":\"xm\"}");
        StubAdmin.waitFor("pay bean", () -> !ElManager.pays().isEmpty());
        SDKpayBean pay = ElManager.pays().get(0);
        JSONObject order = new JSONArray(StubAdmin.call("orders")).getJSONObject(0);
        // The order number is orderid, then "_", then goodsId.
        assertEquals("A100_g5", order.getString("orderNo"));
        assertEquals("prod-demo", order.getString("productNo")); // the manifest's PRODUCTNO
        // The channel pay order number is the server's tradeNo, not the game's orderid.
        assertEquals(order.getString("tradeNo"), pay.getCp_order_no());
        assertEquals("19.99", pay.getMoney()); // fen to exact yuan
        // serverid, roleid, goodsId and smallChannleName joined by "_".
        assertEquals("12_r77_g5_xm", pay.getCp_ext());
        assertEquals("r77", pay.getRole_id());

        YouAiSDKHelper.logout(8);
        // Lets main-thread work posted by logout run before the switch starts.
        shadowOf(Looper.getMainLooper()).idle();
        YouAiSDKHelper.switchAccount(9);
        StubAdmin.waitFor("Lua switch callbacks", () -> GameHost.luaCalls(8).size() == 1 && GameHost.luaCalls(9).size() == 1);
        // Logout and the account switch each logged out of the channel once.
        assertEquals(2, ElManager.logouts());

        YouAiSDKHelper.showExitDialog(10);
        // Runs the posted exit-dialog work so the exit is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ElManager.exits());
    }

    /**
     * A login with no user set, then one with a refused token; neither may reach Lua or the login
     * report.
     */
    @Test
    public void refusedTokenOrNoUserGivesNoLogin() throws Exception {
        YouAiSDKHelper.sdkLogin(7); // the channel SDK hands back nobody
        shadowOf(Looper.getMainLooper()).idle();
        // From here on the server refuses every token verify.
        StubAdmin.call("set?juyouVerify=0");
        ElManager.setLoginUser(new CpuserDao("el-43", "玩家二", "bad"));
        YouAiSDKHelper.sdkLogin(7);
        StubAdmin.waitFor("token verify", () -> StubAdmin.call("requests?path=/juyou/token/verify").contains("bad"));
        // Gives any later request time to arrive so the counts below are final.
        StubAdmin.settle(500);
        // Only one verify, because the first login, with no user, made none.
        assertEquals(1, StubAdmin.count("/juyou/token/verify"));
        assertEquals(0, StubAdmin.count("/juyou/login/report"));
        assertTrue(GameHost.luaCalls(7).isEmpty());
        // the game's callback hears of the refused token
        StubAdmin.waitFor("login failure", () -> ShadowLog.getLogsForTag("cocos").stream()
                .anyMatch(l -> l.msg.startsWith("log by YouAiSDKHelper -> 登录失败")));
    }

    @Test
    public void roleReportTypes() {
        // Numeric and named calltypes side by side, plus "9", which is unknown.
        for (String type : new String[]{"1", "enterServer", "2", "createRole", "3", "levelUp", "9"}) {
            YouAiSDKHelper.submitRoleData(String.format(ROLE, type));
        }
        // Reports post work to the main thread, and idle runs it before the roles are read.
        shadowOf(Looper.getMainLooper()).idle();
        // enter server 2, create role 1, level up 3; an unknown type is not reported
        assertEquals(List.of(2, 2, 1, 1, 3, 3), ElManager.roles().stream().map(SdkRoleBean::getType).toList());
    }

    @Test
    public void rolePowerAboveIntRangeStillReported() {
        // Uses the SDK's own field names, with power 3000000000, above Integer.MAX_VALUE of
        // 2147483647.
        String role = "{\"roleid\":\"r78\",\"rolename\":\"刀客\",\"rolelevel\":\"33\",\"zoneid\":11,\"zonename\":\"一区\","
                + "\"vip\":\"4\",\"partyname\":\"青云\",\"type\":1,\"power\":\"3000000000\",\"gender\":\"男\"}";
        YdSdk.getInstance().report(game.activity, role);
        // The role JSON is kept under role_info exactly as given.
        assertEquals(role, SharedPreferencesUtil.getStringValue("role_info", ""));
        StubAdmin.waitFor("role report", () -> StubAdmin.count("/juyou/role/report") == 1);
    }
}
