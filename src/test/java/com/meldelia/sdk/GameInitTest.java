/*
 * Drives YouAiSDKHelper.initSDK through a launched game and checks the channel kept, the init
 * request sent to the stub server, the device activation, and the battery and signal levels the
 * helper reports. Signal strength is fed through the telephony shadow as GSM values built from an
 * asu number. The last test only checks that nothing throws when the game is torn down and a
 * second game that never called initSDK is built and torn down.
 */
package com.meldelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.bravitor.common.YdSdk;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** YouAiSDKHelper.initSDK from the game activity (switch code 0: Juyou stays); battery and signal levels. */
@RunWith(RobolectricTestRunner.class)
public class GameInitTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    private GameHost host;
    private AppActivity game;

    @Before
    public void setUp() {
        StubAdmin.call("set?sdkFlag=0");
        // launch() does not wait for init; the first test waits for it itself.
        host = GameHost.launch();
        game = host.activity;
    }

    /**
     * Builds a SignalStrength whose only filled part is GSM; asu 10, for example, gives rssi
     * 2*10-113 = -93, while 99 leaves the default, unknown GSM values.
     */
    private static SignalStrength gsm(int asu) {
        // asu = (rssi + 113) / 2; asu 99 is "unknown"
        CellSignalStrengthGsm gsm = asu == 99 ? new CellSignalStrengthGsm() : new CellSignalStrengthGsm(2 * asu - 113, 0, Integer.MAX_VALUE);
        return new SignalStrength(new CellSignalStrengthCdma(), gsm, new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    @Test
    public void initReachesJuyouAndReadsBatteryAndSignal() throws Exception {
        StubAdmin.waitFor("init result", YouAiSDKHelper::isInitSdk);
        assertEquals("1001", YdSdk.getInstance().getChannelInfo(game)); // Juyou kept
        // the meta-data's app id went to the server's switch, signed with the open key
        JSONArray init = StubAdmin.requests("/usr/sdk/init.do");
        // Exactly one init request was sent for this launch.
        assertEquals(1, init.length());
        assertEquals("10001", init.getJSONObject(0).getJSONObject("params").getString("appID"));
        // Activation follows init, so the test polls the stub's request log until it shows the
        // same app id.
        StubAdmin.waitFor("device activation", () -> StubAdmin.call("requests?path=/juyou/device/active").contains("10001"));

        // Level 45 of scale 50 is reported as 45*100/50 = 90 once the main looper delivers the
        // sticky broadcast.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, YouAiSDKHelper.getBatteryLevel());

        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(gsm(10));
        // asu 10 (rssi -93) maps to level 3.
        assertEquals(3, YouAiSDKHelper.getSingnalLevel());
    }

    @Test
    public void signalBandsAndNoUpdatesWhilePaused() {
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // Pairs of {asu, expected level}; the loop ends on asu 12, which gives level 2.
        int[][] bands = {{99, 1}, {3, 0}, {5, 4}, {8, 3}, {12, 2}};
        for (int[] band : bands) {
            shadowOf(tm).setSignalStrength(gsm(band[0]));
            assertEquals("asu " + band[0], band[1], YouAiSDKHelper.getSingnalLevel());
        }
        // paused, the game stops listening
        YouAiSDKHelper.onPause();
        shadowOf(tm).setSignalStrength(gsm(10));
        // The level stays 2, the value from the last band, because updates stop after onPause.
        assertEquals(2, YouAiSDKHelper.getSingnalLevel());
    }

    @Test
    public void aGameMadeAgainWithoutInitEndsWithoutError() {
        // Tears down the launched game first, then builds a second activity that goes through
        // setup and teardown without initSDK; the test passes if neither step throws.
        host.game.pause().stop().destroy();
        Robolectric.buildActivity(AppActivity.class).setup().pause().stop().destroy();
    }
}
