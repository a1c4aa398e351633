/*
 * Runs the test screen once by hand. Any of the five keys found as system properties go into the
 * default shared preferences, then the screen is built and its labels are printed. If Test is
 * enabled, it is clicked and polled until the toggle resets or 15 s pass. Toasts are printed as
 * they appear, followed by every line logged under Utilities.TAG. Nothing is asserted, so the run
 * passes whatever the server does.
 */
package com.rallalin.gps2opengtsfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the test screen as its host would, with Robolectric as the host. The settings given as
 * system properties stand in for the app's settings screen. Not run by a plain `mvn test`; see
 * the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTestLauncher {

    private static final String[] KEYS = {"web_logging", "comm_mode", "account_id", "device_id", "server_dir"};
    private static final long WAIT_MILLIS = 15000;

    @Test
    public void start() throws InterruptedException {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : KEYS) {
            // Keys without a property are left untouched and nothing is cleared. Values go in as
            // strings, so comm_mode is given as 1 or 2.
            if (System.getProperty(key) != null) editor.putString(key, System.getProperty(key));
        }
        editor.commit();

        GpsTestActivity activity = Robolectric.buildActivity(GpsTestActivity.class).setup().get();
        ToggleButton button = activity.findViewById(R.id.TestButton);
        System.out.println("Mode:    " + text(activity, R.id.tcommode));
        System.out.println("Server:  " + text(activity, R.id.thostname));
        System.out.println(text(activity, R.id.taid));
        System.out.println(text(activity, R.id.tvid));
        System.out.println("Test:    " + (button.isEnabled() ? "enabled" : "disabled"));
        if (!button.isEnabled()) return;

        button.performClick();
        // Starting from 0 prints any toast the click has already shown, and returns the count for
        // the next comparison.
        int toasts = printNewToast(0);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (button.isChecked() && System.currentTimeMillis() < end) {
            // Idling the main looper lets posted results reach the toggle and the toast list.
            shadowOf(Looper.getMainLooper()).idle();
            toasts = printNewToast(toasts);
            Thread.sleep(50);
        }
        if (button.isChecked()) System.out.println("No reply within " + WAIT_MILLIS / 1000 + " s");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Utilities.TAG)) {
            System.out.println("LogInfo: " + item.msg);
        }
    }

    private static String text(GpsTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Toasts come one at a time here, so the newest is each new one.
    private static int printNewToast(int printed) {
        // If two toasts arrive within one 50 ms pass, only the newest is printed, though both are
        // counted.
        if (ShadowToast.shownToastCount() > printed) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        return ShadowToast.shownToastCount();
    }
}
