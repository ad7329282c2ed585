/*
 * Drives the SDK's privacy and notice screens under Robolectric and checks what the StubAdmin
 * server was asked along the way. Small helpers walk a dialog's view tree to reach its WebView and
 * title, and wait for a new YdPrivacyDialog, since openPrivacy may show it only after a network
 * fetch. One test traces how openPrivacy chooses between fetching switch params and using a stored
 * URL for each category. Another maps the server's notice status to getNoticeInfo's codes, and a
 * third opens the notice dialog in landscape and portrait and closes it.
 */
package com.bravitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.privacy.YdPrivacyDialog;
import com.sum.wsdk.R;
import com.sum.wsdk.GameHost;
import com.sum.wsdk.StubAdmin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Privacy dialog from the game (YdSdk.openPrivacy), notice info and notice dialog (YdTool). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndNoticeTest {

    /**
     * Each test runs inside the process that GameHost.newProcess sets up, so SDK state stored by
     * one test does not reach the next.
     */
    @Rule
    public final TestRule process = GameHost.newProcess();

    @Before
    public void setUp() {
        // Clears Robolectric's record of shown dialogs so getLatestDialog starts as null; the
        // first test's awaitNewDialog(null) depends on that.
        ShadowDialog.reset();
    }

    /**
     * Depth-first search: the root is added before its children, and each child's subtree is added
     * in child order. Because of that order, get(0) in webView returns the first WebView met in
     * the tree.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Polls until the latest dialog is a different object from previous and is a YdPrivacyDialog,
     * then asserts it is showing. Comparing by identity rather than by count lets the first call
     * pass null.
     */
    private static Dialog awaitNewDialog(Dialog previous) {
        StubAdmin.waitFor("privacy dialog", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() instanceof YdPrivacyDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView webView(Dialog dialog) {
        // Throws IndexOutOfBoundsException when the dialog holds no WebView.
        return views(dialog.getWindow().getDecorView(), WebView.class).get(0);
    }

    private static String shownUrl(Dialog dialog) {
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    /** The title is the first view of the dialog's own layout, which also holds the WebView. */
    private static String shownTitle(Dialog dialog) {
        return ((TextView) ((ViewGroup) webView(dialog).getParent()).getChildAt(0)).getText().toString();
    }

    @Test
    public void openPrivacyFetchesSwitchParamsFirstThenUsesTheStoredUrl() throws Exception {
        // Makes the server's switch params carry a user agreement URL that differs from the
        // default, so the test can tell a stored URL from the default one.
        StubAdmin.call("set?userAgreeUrl=https://policies.sdk.example/help/user-agreement.html");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Nothing stored yet: the switch params are fetched, the dialog opens with the default URL.
        YdSdk.getInstance().openPrivacy(activity, 1);
        Dialog first = awaitNewDialog(null);
        assertEquals(1, StubAdmin.count("/usr/sdk/init.do"));
        assertEquals("用户协议", shownTitle(first));
        assertEquals("https://policies.sdk.example/yinsi/base_user.html", shownUrl(first));

        // The fetch stored the server's URL: the next call opens it at once, with no request.
        YdSdk.getInstance().openPrivacy(activity, 1);
        // With a URL already stored, openPrivacy shows the dialog at once, so the latest dialog is
        // read directly instead of awaited.
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertEquals("https://policies.sdk.example/help/user-agreement.html", shownUrl(second));
        // Gives any background request 300 ms to arrive before the count is checked again; a count
        // still at 1 shows that no fetch went out.
        StubAdmin.settle(300);
        assertEquals(1, StubAdmin.count("/usr/sdk/init.do"));

        // Any other category is the privacy policy; the server sent no yinsiUrl, so it fetches again.
        YdSdk.getInstance().openPrivacy(activity, 2);
        // The fetch makes this dialog appear asynchronously again, so the test waits for one that
        // is newer than the second dialog.
        Dialog third = awaitNewDialog(second);
        assertEquals(2, StubAdmin.count("/usr/sdk/init.do"));
        assertEquals("隐私协议", shownTitle(third));
        assertEquals("https://policies.sdk.example/yinsi/base_yinsi.html", shownUrl(third));
    }

    /**
     * Calls getNoticeInfo for appId with an empty second argument and "1001", and returns {code,
     * msg} once the callback fires. The AtomicReference carries the result from the callback's
     * thread to the waiting test.
     */
    private static Object[] noticeInfo(String appId) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        YdTool.getNoticeInfo(appId, "", "1001", (code, msg) -> result.set(new Object[]{code, msg}));
        StubAdmin.waitFor("notice info", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void noticeInfoFollowsTheType12EntryAndRefusesAnEmptyAppId() {
        // A notice status of 1 gives code 1 and the notice URL as the message, 0 gives 0, and an
        // empty status gives -1.
        Object[] on = noticeInfo("10001");
        assertEquals(1, on[0]);
        assertEquals("https://policies.sdk.example/notice.html", on[1]);

        StubAdmin.call("set?noticeStatus=0");
        assertEquals(0, noticeInfo("10001")[0]);

        StubAdmin.call("set?noticeStatus=");
        assertEquals(-1, noticeInfo("10001")[0]);

        // The init/data count stays at 3 across the empty-appId call, so that refusal with -1
        // happens before any request is sent.
        assertEquals(3, StubAdmin.count("/api/v3/init/data"));
        assertEquals(-1, noticeInfo("")[0]);
        assertEquals(3, StubAdmin.count("/api/v3/init/data"));
    }

    /**
     * Sets the resource qualifiers before the activity is built, so the dialog inflates that
     * orientation's layout. The helper then checks the theme, the loaded URL and JavaScript, and
     * that the close button dismisses the dialog.
     */
    private static void assertNoticeDialog(String qualifiers, int webViewId, int closeId) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog previous = ShadowDialog.getLatestDialog();
        // Appending the qualifiers gives each call its own URL, so a dialog left from the previous
        // orientation cannot pass the URL check.
        String url = "https://policies.sdk.example/notice.html?" + qualifiers;

        YdTool.showNoticeDialog(activity, url);

        // The dialog is read without waiting, which relies on showNoticeDialog showing it
        // synchronously.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(previous, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(R.style.loginDialogTheme, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        WebView webView = dialog.findViewById(webViewId);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Button close = dialog.findViewById(closeId);
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noticeDialogOpensInBothOrientations() {
        // Both orientations run in one test, each with its own WebView and close-button ids;
        // assertNotSame in the helper separates the second dialog from the first.
        assertNoticeDialog("land", R.id.zz_xx_notice, R.id.zz_xx_xclose);
        assertNoticeDialog("port", R.id.zz_xx_xnnotice_p, R.id.zz_xx_xnxclose_p);
    }
}
