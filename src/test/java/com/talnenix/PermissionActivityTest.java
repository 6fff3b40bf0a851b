/*
 * Checks PermissionActivity, the launcher screen, through its visible effects. These are the
 * splash image and orientation chosen from config keys, the permission request and what follows a
 * grant or a denial, the delayed hand-off to the game or a plugin splash, deep links passed to
 * Adjust, and the GDT and QYZ calls seen in the log. Each test sets its config before the first
 * launch, because the Application is created lazily and keeps that config. Time is moved with
 * clock, and started screens are read back with nextStarted.
 */
package com.talnenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;

import com.talnenix.commonsdk.R;
import com.talnenix.commonsdk.base.activity.PermissionActivity;
import com.talnenix.oppoadplugin.OppoSplashActivity;
import com.talnenix.upsdkplugin.SplashActivity;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PermissionActivityTest extends SdkTestBase {
    /**
     * The game activity that the shipped config names as main; most tests expect it after the
     * splash.
     */
    private static final String MAIN = AppActivity.class.getName();
    /**
     * The exact permissions, in this order, that the activity is expected to request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Builds PermissionActivity from the launcher intent and brings it to resumed; each call makes
     * a new instance.
     */
    private static ActivityController<PermissionActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    /** Answers the permission dialog with the same result for every permission. */
    private static void answer(PermissionActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = LaunchApp.answerPermissions(activity, result);
        // Checks which code and permission list the activity asked with, not only that it asked.
        assertEquals(10000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void splashImageFollowsImageKeyAndOrientation() throws Exception {
        // Each row is an image key, an orientation value and the expected drawable. A removed key
        // with orientation 2 falls back to the international landscape image, draw_defence_cn with
        // 2 still gives its portrait image, and draw_defence_gp with 2 falls back to the
        // international landscape image.
        Object[][] table = {
                {"splash_img_international", "1", R.mipmap.talnenix_splash_inter_port},
                {"splash_img_international", "2", R.mipmap.talnenix_splash_inter_land},
                {null, "2", R.mipmap.talnenix_splash_inter_land},
                {"splash_img_china", "1", R.mipmap.talnenix_splash_cn_port},
                {"splash_img_china", "2", R.mipmap.talnenix_splash_cn_land},
                {"splash_img_draw_defence_cn", "2", R.mipmap.draw_splash_cn_port},
                {"sniper_img_sniper_cn", "1", R.mipmap.sniper_splash_port_cn},
                {"sniper_img_sniper_gp", "1", R.mipmap.sniper_splash_port_gp},
                {"splash_img_gohome", "1", R.mipmap.gohome_splash_port},
                {"hidecat_img_cn", "1", R.mipmap.hidecat_splash_cn_port},
                {"splash_img_draw_defence_gp", "1", R.mipmap.draw_splash_gp_port},
                {"splash_img_draw_defence_gp", "2", R.mipmap.talnenix_splash_inter_land},
        };
        for (Object[] row : table) {
            // The whole config is rebuilt for each row, so no key from a previous row carries
            // over.
            config("splash_img_key", (String) row[0], "splash_orientation_key", (String) row[1]);
            ImageView splash = launch().get().findViewById(R.id.iv_splash);
            // The row's key and orientation form the failure message, so a failing row can be
            // identified.
            assertEquals(row[0] + " " + row[1], row[2], shadowOf(splash.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void grantedPermissionsGoOnReportGdtAndInitQyzAgain() throws Exception {
        // useQYZ "true" lets the second QYZ init reach the plugin, so its log line can be checked.
        config("useQYZ", "true");
        PermissionActivity activity = launch().get();
        // With need_permission as shipped, the dialog is the first thing started, and no GDT
        // report is made before an answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted());
        assertFalse(logged("GDTUtils", "reportGDTStart"));
        // A grant leads at once to the GDT report and to initQYZ with "true", while the hand-off
        // to the game still waits its 1500 ms.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(logged("GDTUtils", "reportGDTStart"));
        assertTrue(logged("QyzdUtils", "initQyz again=true"));
        clock(1500);
        assertEquals(MAIN, nextStarted());
        // The permission screen finishes itself once it hands off, so it does not stay under the
        // game.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsStillGoOn() throws Exception {
        config("useQYZ", "true");
        PermissionActivity activity = launch().get();
        // A denial skips the GDT report and the second QYZ init but still reaches the game after
        // the same delay.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(logged("GDTUtils", "reportGDTStart"));
        assertFalse(logged("QyzdUtils", "initQyz again=true"));
        clock(1500);
        assertEquals(MAIN, nextStarted());
    }

    @Test
    public void permissionsAlreadyGrantedGoOnWithoutAsking() {
        // Granted before launch, so no permission is missing and the request succeeds without a
        // dialog.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        PermissionActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Success without a dialog still makes the GDT report.
        assertTrue(logged("GDTUtils", "reportGDTStart"));
        clock(1500);
        assertEquals(MAIN, nextStarted());
    }

    @Test
    public void firstLaunchSkipsTheSplashUnlessShowSplash() throws Exception {
        // need_permission "false" skips the dialog, and removing showSplash makes the first launch
        // skip the splash.
        config("need_permission", "false", "showSplash", null);
        launch();
        // On the first launch the game starts at once, with no clock moved.
        assertEquals(MAIN, nextStarted());
        // A second launch in the same test is no longer the first, so it shows the splash and
        // starts the game only after 1500 ms.
        launch();
        assertNull(nextStarted());
        clock(1500);
        assertEquals(MAIN, nextStarted());
    }

    @Test
    public void eachSplashTypeOpensItsScreen() throws Exception {
        // Each row is a splash type, the delay in ms before the next screen, and the expected
        // screen; a delay of 0 means the screen must be started at once.
        String[][] table = {
                {"splash_talnenix", "1500", MAIN},
                {"splash_oppo", "1500", OppoSplashActivity.class.getName()},
                {"splash_uparpu", "0", SplashActivity.class.getName()},
                {"splash_none", "0", MAIN},
        };
        for (String[] row : table) {
            config("need_permission", "false", "splash_type_key", row[0]);
            // Only onCreate, which posts the delayed step: drawing the screen would move the clock.
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).create().get();
            long delay = Long.parseLong(row[1]);
            // Checks the boundary: nothing is started at 1499 ms for a 1500 ms delay, and the
            // screen is started at 1500 ms.
            if (delay > 0) {
                clock(delay - 1);
                assertNull(row[0], nextStarted());
                clock(1);
            }
            assertEquals(row[0], row[2], nextStarted());
            assertTrue(row[0], activity.isFinishing());
        }
    }

    @Test
    public void aSplashLeftWithinItsDelayOpensNothing() throws Exception {
        config("need_permission", "false");
        // recreate destroys the first instance and makes a second, yet only one game start
        // follows, so the destroyed instance's pending step never runs.
        launch().recreate();
        clock(1500);
        assertEquals(MAIN, nextStarted());
        assertNull(nextStarted());
        // A screen that is destroyed before its delay ends starts nothing afterwards.
        launch().pause().stop().destroy();
        clock(1500);
        assertNull(nextStarted());
    }

    @Test
    public void unknownMainActivityKeepsThisScreen() throws Exception {
        // A main class name that cannot be loaded leaves the user on this screen, unfinished, with
        // nothing started.
        config("need_permission", "false", "splash_type_key", "splash_none", "base_game_main_activity_class_name", "com.example.Missing");
        PermissionActivity activity = launch().get();
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deepLinksGoToAdjust() {
        // The data of the launch intent and of a later new intent both reach Adjust as
        // readOpenUrl, recorded by SdkTestBase's proxy.
        Uri uri = Uri.parse("mygame://open?level=3");
        Intent intent = new Intent(app(), PermissionActivity.class).setData(uri);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        assertTrue(adjustCalls.contains("readOpenUrl " + uri));
        // newIntent covers a deep link that arrives while the screen is already running.
        controller.newIntent(new Intent().setData(Uri.parse("mygame://shop")));
        assertTrue(adjustCalls.contains("readOpenUrl mygame://shop"));
    }

    @Test
    public void orientationTwoRequestsLandscape() throws Exception {
        // With the shipped orientation value, nothing is forced; value "2" requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().get().getRequestedOrientation());
        config("splash_orientation_key", "2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().get().getRequestedOrientation());
    }

    @Test
    public void gdtIsReportedOnResumeOnlyWithPhoneState() throws Exception {
        config("need_permission", "false");
        ActivityController<PermissionActivity> controller = launch();
        // Without READ_PHONE_STATE, and with no dialog, no GDT report is made at start.
        assertFalse(logged("GDTUtils", "reportGDTStart"));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Pausing and resuming checks the permission again, so a grant made outside the app is
        // picked up.
        controller.pause().resume();
        assertTrue(logged("GDTUtils", "reportGDTStart"));
    }

    @Test
    public void qyzIsInitOnlyWhenUseQyzIsTrue() throws Exception {
        // initQYZ is static and needs no activity; with useQYZ as shipped it does not reach
        // QyzdUtils.
        PermissionActivity.initQYZ(app(), "true");
        assertFalse(logged("QyzdUtils", "initQyz again=true"));
        config("useQYZ", "true");
        PermissionActivity.initQYZ(app(), "true");
        assertTrue(logged("QyzdUtils", "initQyz again=true"));
    }
}
