/*
 * Checks the Application's start and its hooks into the game activity. These cover the first QYZ
 * init, the WebView data directory for other processes, how the config decides whether and how
 * Adjust starts, the attribution passed to AdManager, Adjust's resume and pause, and the hot-start
 * splash after a long absence. Each test sets its config first, then app() creates the
 * Application, whose onCreate starts Adjust through SdkTestBase's proxy, so adjustConfig shows
 * what Adjust was given.
 */
package com.talnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.talnenix.commonsdk.base.activity.PermissionActivity;
import com.talnenix.coresdk.core.TalnenixApplication;
import com.talnenix.oppoadplugin.OppoSplashActivity;

import java.lang.reflect.Field;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** The Application's own classes are instrumented so that its clock is Robolectric's. */
@Config(instrumentedPackages = "com.talnenix.coresdk.core")
public class TalnenixApplicationTest extends SdkTestBase {

    /** The WebView data-directory suffix set in this sandbox, cleared for the next test. */
    private static String takeWebViewSuffix() throws Exception {
        // Reads the static suffix that WebView keeps once a data-directory suffix has been set;
        // null means none was set.
        Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sDataDirectorySuffix");
        field.setAccessible(true);
        String suffix = (String) field.get(null);
        // Cleared because the static outlives the test and would otherwise show up in the next
        // one.
        field.set(null, null);
        return suffix;
    }

    @Test
    public void appStartRunsEachStep() throws Exception {
        // useQYZ "true" makes onCreate's first initQYZ reach the plugin with "false".
        config("useQYZ", "true");
        assertTrue(app() instanceof TalnenixApplication);
        assertTrue(logged("MultiDex", "install done"));
        assertTrue(logged("QyzdUtils", "initQyz again=false"));
        // initAdjust in onCreate read the config loaded in attachBaseContext.
        assertEquals("yourAppToken", adjustConfig.appToken);
        // The main process sets no WebView suffix.
        assertNull(takeWebViewSuffix());
        // Resuming the game activity passes onResume on to Adjust.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(adjustCalls.contains("onResume"));
    }

    @Test
    public void otherProcessGetsItsOwnWebViewDirectory() throws Exception {
        app();
        // Renames the process after creation and reruns onCreate, which then uses the process name
        // as the WebView suffix.
        ShadowApplication.setProcessName("com.talnenix.commonsdk:push");
        app().onCreate();
        assertEquals("com.talnenix.commonsdk:push", takeWebViewSuffix());
    }

    @Test
    public void adjustStartsInSandboxForCocosWithDebug() {
        // With the shipped config, Adjust starts in sandbox, reads the IMEI but not the OAID, and
        // gets no app secret.
        app();
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, adjustConfig.environment);
        assertNull(adjustConfig.appSecret);
        assertTrue(logged("AdjustImei", "readImei"));
        assertFalse(logged("AdjustOaid", "readOaid"));
    }

    @Test
    public void adjustRunsInProductionUnlessDebugIsTrue() throws Exception {
        // "TRUE" in capitals does not count as true, so Adjust runs in production; a
        // UnityPlayerActivity main class also starts Adjust.
        config("debug", "TRUE", "base_game_main_activity_class_name", "jp.usaya.tofu.p.UnityPlayerActivity");
        app();
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, adjustConfig.environment);
    }

    @Test
    public void adjustStaysUnstartedForOtherGamesOrWithoutToken() throws Exception {
        // A main activity name other than the supported ones leaves Adjust unstarted.
        config("base_game_main_activity_class_name", "com.example.MainActivity");
        app();
        // An empty token also stops initAdjust, which is called again here directly on the running
        // Application.
        config("adjust_token", "");
        ((TalnenixApplication) app()).initAdjust();
        // The proxy never received init in either case, and the IMEI was not read.
        assertNull(adjustConfig);
        assertFalse(logged("AdjustImei", "readImei"));
    }

    @Test
    public void secretIdSetsTheAppSecretAndOaidIsRead() throws Exception {
        // The four info parts are joined as text into the app secret: 11, 22, 33 and 44 give
        // "11223344", while the secret id is kept as given.
        config("adjust_secreteId", "7", "adjust_info1", "11", "adjust_info2", "22", "adjust_info3", "33",
                "adjust_info4", "44", "useOaid", "true");
        app();
        assertEquals("7", adjustConfig.secretId);
        assertEquals("11223344", adjustConfig.appSecret);
        assertTrue(logged("AdjustOaid", "readOaid"));
    }

    @Test
    public void nonNumericSecretPartLeavesAdjustUnstarted() throws Exception {
        // One non-numeric part, "x", keeps Adjust from starting at all.
        config("adjust_secreteId", "7", "adjust_info1", "x", "adjust_info2", "22", "adjust_info3", "33", "adjust_info4", "44");
        app();
        assertNull(adjustConfig);
    }

    @Test
    public void attributionGoesToAdManagerWithEveryKey() throws Exception {
        app();
        // The game activity must be running, because AdManager receives it as its activity
        // argument.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.adid = "x";
        // Calls the listener the Application set on the config, as Adjust would on a new
        // attribution.
        adjustConfig.onAttributionChangedListener.onAttributionChanged(attribution);
        String message = ShadowLog.getLogsForTag("AdManager").get(0).msg;
        assertTrue(message.startsWith("ReceiveAdJustData " + game + " {"));
        JSONObject json = new JSONObject(message.substring(message.indexOf('{')));
        // Eight keys are always sent; fields left unset, such as campaign, come through as empty
        // strings rather than null or missing.
        assertEquals(8, json.length());
        assertEquals("Organic", json.getString("trackerName"));
        assertEquals("x", json.getString("adid"));
        for (String key : new String[]{"trackerToken", "campaign", "adgroup", "creative", "clickLabel"}) {
            assertEquals("", json.getString(key));
        }
    }

    @Test
    public void resumeAndPauseReachAdjust() {
        app();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        game.pause();
        // The pause is the latest Adjust call, so the game activity forwards it at once; the
        // resume below is checked the same way.
        assertEquals("onPause", adjustCalls.get(adjustCalls.size() - 1));
        game.resume();
        assertEquals("onResume", adjustCalls.get(adjustCalls.size() - 1));
    }

    @Test
    public void hotStartAfterMoreThan30sOpensTheOppoSplash() {
        app();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        // The first resume after setup does not count as a hot start.
        assertNull(nextStarted());
        game.pause();
        // Exactly 30000 ms away is not a hot start; 30001 ms is.
        clock(30000);
        game.resume();
        assertNull(nextStarted());
        game.pause();
        clock(30001);
        game.resume();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(OppoSplashActivity.class.getName(), intent.getComponent().getClassName());
        // The plugin splash is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hotStartNeverOpensOverTheSplashOrPermissionScreen() throws Exception {
        config("need_permission", "false", "splash_type_key", "splash_none");
        app();
        // Neither the plugin splash nor the permission screen opens a splash over itself, even
        // after 31 s away.
        for (Class<? extends android.app.Activity> screen : new Class[]{OppoSplashActivity.class, PermissionActivity.class}) {
            ActivityController<?> controller = Robolectric.buildActivity(screen).setup();
            // Clears what setup itself started, such as PermissionActivity's hand-off to the game,
            // so that only a hot-start launch would remain.
            shadowOf(app()).clearNextStartedActivities();
            controller.pause();
            clock(31000);
            controller.resume();
            assertNull(nextStarted());
        }
    }
}
