/*
 * Logs in an account that has a phone, with StubAdmin switches for the invitation float and the
 * announcement, then checks the dialogs and the float window that appear after login. shown finds
 * the showing dialog that holds a given view, and s.window finds the float among the host's
 * windows. Images arrive after the views exist, so the tests wait for a BitmapDrawable before
 * going on. With images switched off, the views keep their resource drawables, which are checked
 * through resId.
 */
package com.bravitor.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.sdk.R;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The invitation share float and the announcement dialog after login. */
@RunWith(RobolectricTestRunner.class)
public class InvitationAndAnnouncementTest {

    @Rule
    public final TestRule process = GameHost.newProcess();

    @Before
    public void setUp() {
        StubAdmin.call("account?userName=invite001&passwd=pass1234&tel=13800000021");
    }

    @Test
    public void shareFloatCopiesTheInvitationLinkAndTheAnnouncementShows() {
        // The announcement text is URL-encoded in the request and reaches the WebView as the
        // decoded HTML asserted below.
        StubAdmin.call("set?invitationSwitch=1&announcementTitle=T&announcementText=%3Cp%3E%E7%BB%B4%E6%8A%A4%E9%80%9A%E7%9F%A5%3C%2Fp%3E");
        GameHost s = GameHost.start();
        s.login("invite001", "pass1234");

        StubAdmin.waitFor("announcement", () -> shown(R.id.yd_announcement_page) != null);
        Dialog notice = shown(R.id.yd_announcement_page);
        WebView page = notice.findViewById(R.id.yd_announcement_page);
        // The page is loaded with loadDataWithBaseURL, so its data is the announcement HTML
        // exactly as given.
        assertEquals("<p>维护通知</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        notice.findViewById(R.id.yd_announcement_close).performClick();
        assertFalse(notice.isShowing());

        StubAdmin.waitFor("share float", () -> s.window(R.id.yd_share_float) != null);
        View share = s.window(R.id.yd_share_float);
        ImageView logo = share.findViewById(R.id.yd_share_float_manu);
        // The float logo starts without its downloaded image; waiting for a BitmapDrawable makes
        // sure the image has arrived.
        StubAdmin.waitFor("float image", () -> logo.getDrawable() instanceof BitmapDrawable);

        // A tap on the float opens the share dialog.
        share.performClick();
        Dialog dialog = shown(R.id.yd_share_layout);
        ImageView bg = dialog.findViewById(R.id.yd_share_layout);
        StubAdmin.waitFor("dialog image", () -> bg.getDrawable() instanceof BitmapDrawable);
        // Copy closes the dialog and puts the invitation link, with app id and channel, on the
        // clipboard.
        dialog.findViewById(R.id.yd_share_copy_btn).performClick();
        assertFalse(dialog.isShowing());
        ClipboardManager clip = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://user.gamevendor.example/invite/index.html?appID=10001&channelId=yd",
                clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A drag moves the float and does not count as a tap, so no share dialog may open.
        GameHost.drag(share);   // the float follows the finger: no tap
        assertNull(shown(R.id.yd_share_layout));
    }

    /** No images: the float and its dialog use their drawables; switched off, the float goes away. */
    @Test
    public void defaultDrawablesThenSwitchOffRemovesTheFloat() {
        // invitationImages=0 serves no images, so both views keep their default background
        // drawables.
        StubAdmin.call("set?invitationSwitch=1&invitationImages=0");
        GameHost s = GameHost.start();
        s.login("invite001", "pass1234");
        StubAdmin.waitFor("share float", () -> s.window(R.id.yd_share_float) != null);
        View share = s.window(R.id.yd_share_float);
        assertEquals(R.drawable.yd_invite_bg, resId(share.findViewById(R.id.yd_share_float_manu).getBackground()));

        share.performClick();
        Dialog dialog = shown(R.id.yd_share_layout);
        assertEquals(R.drawable.yd_share_bg, resId(dialog.findViewById(R.id.yd_share_layout).getBackground()));
        // The copy label shows its default text, which starts with "亲爱的玩家" ("dear player").
        assertTrue(((TextView) dialog.findViewById(R.id.yd_share_copy_text)).getText().toString().startsWith("亲爱的玩家"));
        dialog.cancel();
        // No announcement is set in this test, so no announcement dialog is showing.
        assertNull(shown(R.id.yd_announcement_page));

        // the next login (automatic, with the saved account) finds the switch off
        StubAdmin.call("set?invitationSwitch=0");
        // Opening login with the saved account logs in automatically; the test waits for the
        // screen to finish before closing it.
        s.openLogin();
        StubAdmin.waitFor("auto login", () -> s.screen().isFinishing());
        s.closeLogin();
        // After that login the switch reads as off, and the float window is removed.
        StubAdmin.waitFor("share float gone", () -> s.window(R.id.yd_share_float) == null);
    }

    /** The showing dialog that holds the view, or null. */
    private static Dialog shown(int viewId) {
        // getShownDialogs also keeps dialogs that have been closed, so isShowing filters them out;
        // the first match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    private static int resId(Drawable d) {
        // A missing background fails here with an assertion rather than inside shadowOf.
        assertNotNull(d);
        // The resource id the drawable was loaded from, compared with the expected R.drawable.
        return shadowOf(d).getCreatedFromResId();
    }
}
