/*
 * Drives a whole app start as one Robolectric run. Each intent the app starts is either the
 * permission dialog, answered through answerPermissions, or an activity, which is built and
 * brought to resumed. Between steps the main looper's clock moves on two seconds so that delayed
 * splash steps fire. The run ends when nothing new has been started, and Adjust is then torn down,
 * as SdkTestBase also does after each test.
 */
package com.talnenix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host device for the SDK (`mvn test -Dtest=LaunchApp`). It grants INTERNET,
 * points Adjust at loopback, lets Robolectric create the manifest's Application, launches the
 * launcher activity, answers the permission dialog "allow", lets the clock run past the splash
 * and starts each activity that the app asks for in turn.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Sends Log output to stdout, so the steps the app logs show in the console next to the
        // HOST lines.
        ShadowLog.stream = System.out;
        // This must come before getApplication: with LazyApplication on, that call creates the
        // Application, whose onCreate already starts Adjust.
        hostSetUp();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This holds the last activity built; a permission intent is answered on it, so the first
        // intent must be an activity.
        Activity activity = null;
        // getNextStartedActivity removes the intent it returns, so each one is handled once; null
        // ends the run.
        for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
            // An activity's requestPermissions shows up as a started intent with this action, so
            // the dialog arrives in the same stream as the screens.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                ShadowActivity.PermissionsRequest request = answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
                System.out.println("HOST: allowed " + Arrays.toString(request.requestedPermissions));
            } else {
                System.out.println("HOST: starting " + next.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<Activity> clazz = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                // setup runs create, start, postCreate, resume and visible, as a real launch
                // would.
                activity = Robolectric.buildActivity(clazz, next).setup().get();
            }
            // Two seconds is past the 1500 ms splash delay the tests check, so the splash's next
            // screen has been started before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        System.out.println("HOST: running " + activity.getClass().getName() + ", Adjust enabled: " + Adjust.isEnabled());
        // Both teardowns reset Adjust's static state, so a later test in the same JVM starts
        // without it.
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(app);
    }

    /** The permission dialog: the user gives the same answer for every permission asked. */
    static ShadowActivity.PermissionsRequest answerPermissions(Activity activity, int result) {
        // Takes the activity's last request; the caller must have a request pending, or request is
        // null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is also recorded on the application, so later checkSelfPermission calls see
            // it, as on a device; a denial records nothing.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The result is delivered straight to the activity with the request's own code and
        // permissions, as the system would return them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }

    /** What the device does before the Application's onCreate: INTERNET granted, Adjust on loopback. */
    static void hostSetUp() {
        ShadowInstrumentation.getInstrumentation().getUiAutomation()
                .grantRuntimePermission("com.talnenix.commonsdk", Manifest.permission.INTERNET);
        // Adjust's endpoints point at loopback before the Application starts Adjust, so its
        // requests stay on this machine.
        AdjustFactory.setBaseUrl("https://127.0.0.1:9");
        AdjustFactory.setGdprUrl("https://127.0.0.1:9");
        AdjustFactory.setSubscriptionUrl("https://127.0.0.1:9");
    }
}
