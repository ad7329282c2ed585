/*
 * Gives the ActivityManager shadow one running task whose top activity is the class named by
 * GAME_MAIN_ACTIVITY. It then resolves the package's launcher intent and takes that activity
 * through Robolectric's full setup. Finally it prints the application class, the launcher class
 * and, if a dialog is showing, every visible text in it, walked depth-first by print. The task
 * list is set before setup so that anything reading it during launch already finds it.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravitor.common.YdConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start (README "Start"): Robolectric as the host makes the Application from the manifest, then
 * launches the launcher activity and leaves it on its first screen; this prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's running-task list, as the game's activity reads it once consent leads there
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // ComponentName pairs the app's own package with the configured class name.
        task.topActivity = new ComponentName(app, YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY"));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

        // A manifest with no launcher activity gives null here, and the next line then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher class is not an Activity. setup() runs create, start,
        // postCreate, resume and visible in that order.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());
        // getLatestDialog returns the last dialog shown, which may since have been dismissed,
        // hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * A view that is GONE or INVISIBLE is skipped together with its whole subtree. TextView is
     * tested before ViewGroup, so a Button prints as "  [Button] " followed by its text. Views
     * that are neither, such as an ImageView, print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
