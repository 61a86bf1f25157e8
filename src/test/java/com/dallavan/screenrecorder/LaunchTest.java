/*
 * Robolectric tests that start whatever activity the manifest declares as launcher and check what
 * it does with the three permissions: already granted, it starts MainActivity and finishes;
 * otherwise it opens Dexter's activity and moves on only once all are granted. A refusal leads to
 * the app settings screen for result, and each return from there asks again. The first test also
 * prints the visible texts of the main screen.
 */
package com.dallavan.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.screenrecorder.activity.MainActivity;
import com.dallavan.screenrecorder.util.PermissionHelper;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher activity of the manifest, with and without the permissions. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The same three permissions PermissionHelper checks, so granting all of them makes its check
     * pass.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Activity startLauncher() throws Exception {
        // The launcher class comes from the package's launch intent rather than being named, so
        // the tests follow whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start and resume, so the launcher's permission check has already run
        // when this returns.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Also the README's start command: it prints what the main screen shows. */
    @Test
    public void grantedLauncherOpensMainActivity() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity splash = startLauncher();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // only once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling the main looper runs posted work, so the screen is filled in before it is dumped.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder();
        dump(main.getWindow().getDecorView(), screen);
        System.out.println("MainActivity shows:" + screen);
    }

    @Test
    public void withoutPermissionsItAsksAndGoesOnOnceGranted() throws Exception {
        Activity splash = startLauncher();
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Not finishing shows the launcher is waiting for the permission result.
        assertFalse(splash.isFinishing());

        Activity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // An all-zero array means granted for all three, since PERMISSION_GRANTED is 0.
        int[] granted = new int[PERMISSIONS.length];
        // Hands the result to Dexter's activity as the system would, which makes Dexter report to
        // PermissionHelper's listener.
        dexter.onRequestPermissionsResult(42, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
            shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Dexter's screen, answered with a plain refusal (the rationale may still be shown). */
    private void refuse(Intent ask) {
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        Activity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        for (String permission : PERMISSIONS) {
            // With the rationale flag set, the refusal counts as a plain one; PermissionHelper
            // continues the request and its listener then sees not every permission granted.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(42, PERMISSIONS, denied);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlainRefusalOpensTheAppSettingsAndAsksAgainUntilGranted() throws Exception {
        Activity splash = startLauncher();
        refuse(shadowOf(splash).getNextStartedActivity());
        // Opened by PermissionHelper's listener under REQUEST_CODE_SETTINGS.
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(PermissionHelper.REQUEST_CODE_SETTINGS, settings.requestCode);

        // back from the settings still refused: it asks again
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Returning with the permissions still missing makes the launcher check again, so Dexter's
        // activity starts a second time.
        refuse(shadowOf(splash).getNextStartedActivity());
        settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // granted there and back: MainActivity
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The result code does not decide: RESULT_CANCELED with the permissions now granted still
        // leads to MainActivity.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(),
            shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void dump(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped, so only what the user can see gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
