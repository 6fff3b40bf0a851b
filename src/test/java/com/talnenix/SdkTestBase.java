/*
 * Shared setup for the SDK tests. Before each test it does LaunchApp's device setup, swaps
 * Adjust's activity handler for a recording proxy and installs the shipped config, and after each
 * test it tears Adjust down. Tests then call config to change keys, app to create the Application,
 * clock to run delayed work, and nextStarted and logged to read what the app did. config writes
 * straight into TalnenixPropertiesUtils' singleton, so the Application's later initProperties
 * finds a non-null map and keeps it.
 */
package com.talnenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.talnenix.commonsdk.base.utils.TalnenixPropertiesUtils;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test plays the device as LaunchApp does, with the shipped config, and with Adjust's
 * engine replaced through AdjustFactory by a recorder, so that what Adjust was handed can be read.
 * The Application is created on the first app() or activity, after the test has set its config.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class SdkTestBase {
    /** The calls Adjust made on its engine, a Uri argument written after the name. */
    protected final List<String> adjustCalls = new ArrayList<>();
    /** The config Adjust was started with; null while Adjust is unstarted. */
    protected AdjustConfig adjustConfig;

    @Before
    public void device() throws Exception {
        LaunchApp.hostSetUp();
        // The proxy is set before any Application exists, so Adjust uses it as its engine when
        // onCreate starts it.
        AdjustFactory.setActivityHandler((IActivityHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActivityHandler.class}, (proxy, method, args) -> {
                    // init is handed the AdjustConfig; keeping it lets tests read the token, the
                    // environment, the secret and the attribution listener.
                    if (method.getName().equals("init")) {
                        adjustConfig = (AdjustConfig) args[0];
                    }
                    adjustCalls.add(method.getName() + (args != null && args[0] instanceof Uri ? " " + args[0] : ""));
                    // Every call does nothing: methods returning boolean give false, and all
                    // others give null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Installs the shipped config with no overrides, so every test starts from the file even
        // if it never calls config.
        config();
    }

    @After
    public void resetAdjust() {
        Adjust.getDefaultInstance().teardown();
        // app() here creates the Application if the test never did.
        AdjustFactory.teardown(app());
    }

    /** The shipped config file, with each given key set to the value after it (null removes it). */
    protected static void config(String... keyValues) throws Exception {
        Properties properties = new Properties();
        // The file is read from the project source by a relative path, so the tests must run with
        // the module directory as the working directory.
        try (FileReader reader = new FileReader("src/main/assets/talnenix_config.properties")) {
            properties.load(reader);
        }
        // Arguments are read as key and value pairs, so their count must be even; an odd count
        // throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            // A null value removes the key, so getBasicConfigValue gives null for it, as if the
            // file lacked it.
            if (keyValues[i + 1] == null) {
                properties.remove(keyValues[i]);
            } else {
                properties.setProperty(keyValues[i], keyValues[i + 1]);
            }
        }
        // Set by reflection on the private field; called after the Application exists, it also
        // changes what later lookups return.
        Field field = TalnenixPropertiesUtils.class.getDeclaredField("mProperties");
        field.setAccessible(true);
        field.set(TalnenixPropertiesUtils.getInstance(), properties);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The class of the activity the app started last (or the permission dialog's action), or null. */
    protected static String nextStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Intents that name a component give its class name; the permission dialog's intent names
        // none, so its action is returned.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Lets the main looper's clock run for the given time. */
    protected static void clock(long millis) {
        // Runs every main-looper task that falls due within the time, so a step posted with a 1500
        // ms delay runs at clock(1500) but not at clock(1499).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static boolean logged(String tag, String message) {
        // The whole message must match exactly; part of a line does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }
}
