/*
 * Android Application subclass that prepares the process at startup: it installs MultiDex,
 * forwards the base-context and create events to CoreLifeCycleManger, and gives each secondary
 * process its own WebView data directory. For some game main activities it also configures and
 * starts Adjust attribution, and sends the attribution JSON through reflection to AdManager. A
 * registered lifecycle callback forwards activity resume and pause to Adjust. When the ad plugin
 * adapter class is present, the callback may also relaunch that plugin's splash activity after
 * more than 30 seconds in the background. The callback and checkNeedOpenSplashActivity share the
 * preMillis timestamp.
 */
package com.talnenix.coresdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.imei.AdjustImei;
import com.adjust.sdk.oaid.AdjustOaid;
import com.talnenix.commonsdk.base.constans.BaseConstans;
import com.talnenix.commonsdk.base.utils.CheckUtils;
import com.talnenix.commonsdk.base.utils.TalnenixPropertiesUtils;
import com.talnenix.commonsdk.base.utils.LogUtils;
import com.talnenix.commonsdk.base.utils.StringUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class TalnenixApplication extends Application {

    /**
     * Tag for every log line written by this class and by its inner callbacks.
     */
    private static String TAG = "TalnenixApplication";
    /**
     * Keys read from the basic config. The secret id and the four info values are parsed as longs
     * for AdjustConfig.setAppSecret.
     */
    private static final String ADJUST_APPTOKEN_KEY = "adjust_token";
    private static final String ADJUST_SECRET_ID_KEY = "adjust_secreteId";
    private static final String ADJUST_INFO1_KEY = "adjust_info1";
    private static final String ADJUST_INFO2_KEY = "adjust_info2";
    private static final String ADJUST_INFO3_KEY = "adjust_info3";
    private static final String ADJUST_INFO4_KEY = "adjust_info4";


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes kept in secondary
        // dex files can be loaded during the rest of startup.
        MultiDex.install(this);
        CoreLifeCycleManger.getInstance().attachBaseContextApplication(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All startup steps share one try. If one step throws, the later steps are skipped: for
        // example, an exception in onCreateApplication leaves Adjust uninitialized and no
        // lifecycle callbacks registered, and the throwable is only printed.
        try {
            //android 9.0添加的内容
            setSuffix();
            CoreLifeCycleManger.getInstance().onCreateApplication(this);
            //adjust初始化
            initAdjust();
            //注册Activity生命周期事件回调
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacksImpls());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * android 9.0及以上，非主进程设置WebView数据目录后缀
     */
    private void setSuffix() {
        try {
            // getProcessName exists only from API 28. Android 9 and later do not let processes
            // share one WebView data directory, so the suffix is set only when the process name
            // differs from the package name, which means only in non-main processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName();
                String packageName = getPackageName();
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    //程序终止的时候执行
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void initAdjust() {
        try {
            // Adjust is set up here only when the configured main activity class name contains the
            // bridge package prefix or matches the player activity exactly. For every other name,
            // this method does nothing.
            String mainActivityClassName = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(BaseConstans.BASE_GAME_MAIN_ACTIVITY_CLASS_NAME);
            if (mainActivityClassName.contains("org.cocos2dx.javascript") || mainActivityClassName.equals("jp.usaya.tofu.p.UnityPlayerActivity")) {
                LogUtils.e(TAG, "cocos游戏 或者 豆腐 在sdk初始化adjust");

                String adjustToken = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_APPTOKEN_KEY);
                String adjustSecretId = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_SECRET_ID_KEY);
                String adjustInfo1 = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_INFO1_KEY);
                String adjustInfo2 = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_INFO2_KEY);
                String adjustInfo3 = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_INFO3_KEY);
                String adjustInfo4 = TalnenixPropertiesUtils.getInstance().getBasicConfigValue(ADJUST_INFO4_KEY);

                LogUtils.e(TAG, "TalnenixApplication initAdjust sdk需要初始化adjust:" + adjustToken);
                AdjustConfig config = null;
                // With an empty token the method returns before any Adjust setup, so
                // Adjust.onCreate is never called. The lifecycle callbacks still call
                // Adjust.onResume and onPause.
                if (TextUtils.isEmpty(adjustToken)) {
                    Log.e(TAG, "TalnenixApplication initAdjust adjustToken is null return");
                    return;
                }

                // The IMEI and OAID reads are requested before Adjust.onCreate at the end of the
                // method, so they are in effect when Adjust starts.
                AdjustImei.readImei();
                //dev模式 sandbox，正式模式 production
                String debug = TalnenixPropertiesUtils.getInstance().getBasicConfigValue("debug");
                // Only the exact string "true" selects the sandbox environment with verbose logs.
                // Any other value, including a missing one, selects production with logging
                // suppressed.
                if ("true".equals(debug)) {
                    config = new AdjustConfig(getApplicationContext(), adjustToken, AdjustConfig.ENVIRONMENT_SANDBOX);
                    config.setLogLevel(LogLevel.VERBOSE);
                    Log.e(TAG, "TalnenixApplication initAdjust 打开adjust 沙盒测试");
                } else {
                    // production模式
                    config = new AdjustConfig(getApplicationContext(), adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
                    config.setLogLevel(LogLevel.SUPRESS);
                    Log.e(TAG, "TalnenixApplication initAdjust 线上模式");
                }


                // Once a secret id is present, all four info values must also parse as longs. A
                // NumberFormatException goes to the outer catch, and Adjust is then never started.
                if (!StringUtils.isEmpty(adjustSecretId)) {
                    Log.e(TAG, "TalnenixApplication initAdjust secreteId 不为空");
                    config.setAppSecret(Long.parseLong(adjustSecretId), Long.parseLong(adjustInfo1), Long.parseLong(adjustInfo2), Long.parseLong(adjustInfo3), Long.parseLong(adjustInfo4));
                }


                // The event and session tracking listeners only write log lines. They pass no data
                // on.
                config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                    @Override
                    public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                        //Calling successful tracking event.
                        Log.e(TAG, "TalnenixApplication initAdjust onFinishedEventTrackingSucceeded");
                    }
                });

                // Set event tracking failed delegate.
                config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                    @Override
                    public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
                        //Calling failed track event.
                        Log.e(TAG, "TalnenixApplication initAdjust onFinishedEventTrackingFailed");
                    }
                });

                // Set session tracking success delegate.
                config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                    @Override
                    public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                        //Calling successful session.
                        Log.e(TAG, "TalnenixApplication initAdjust onFinishedSessionTrackingSucceeded");
                    }
                });

                // Set session tracking failed delegate.
                config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                    @Override
                    public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                        //Calling failed session.
                        Log.e(TAG, "TalnenixApplication initAdjust onFinishedSessionTrackingFailed");
                    }
                });

                config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                    @Override
                    public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                        // Builds a JSON object with eight fixed keys, writing an empty string for
                        // each null field so the receiver always sees every key. For example, if
                        // only network is "A", the result has "network":"A" and "" for the other
                        // seven keys.
                        try {
                            JSONObject adJustObject = new JSONObject();
                            if (adjustAttribution.trackerToken == null) {
                                adJustObject.put("trackerToken", "");
                            } else {
                                adJustObject.put("trackerToken", adjustAttribution.trackerToken);
                            }

                            if (adjustAttribution.trackerName == null) {
                                adJustObject.put("trackerName", "");
                            } else {
                                adJustObject.put("trackerName", adjustAttribution.trackerName);
                            }

                            if (adjustAttribution.network == null) {
                                adJustObject.put("network", "");
                            } else {
                                adJustObject.put("network", adjustAttribution.network);
                            }

                            if (adjustAttribution.campaign == null) {
                                adJustObject.put("campaign", "");
                            } else {
                                adJustObject.put("campaign", adjustAttribution.campaign);
                            }

                            if (adjustAttribution.adgroup == null) {
                                adJustObject.put("adgroup", "");
                            } else {
                                adJustObject.put("adgroup", adjustAttribution.adgroup);
                            }

                            if (adjustAttribution.creative == null) {
                                adJustObject.put("creative", "");
                            } else {
                                adJustObject.put("creative", adjustAttribution.creative);
                            }

                            if (adjustAttribution.clickLabel == null) {
                                adJustObject.put("clickLabel", "");
                            } else {
                                adJustObject.put("clickLabel", adjustAttribution.clickLabel);
                            }

                            if (adjustAttribution.adid == null) {
                                adJustObject.put("adid", "");
                            } else {
                                adJustObject.put("adid", adjustAttribution.adid);
                            }

                            String adjustInstallCallBack = adJustObject.toString();
                            Log.e(TAG, "TalnenixApplication initAdjust onAttributionChanged:" + adjustInstallCallBack);
                            // 获取cocos activity
                            Class<?> cocosPluginUtilsClass = Class.forName("com.talnenix.cocosbridge.utils.CocosPluginUtils");
                            Method getActivityMethod = cocosPluginUtilsClass.getDeclaredMethod("getActivity");
                            Object cocosActivity = getActivityMethod.invoke(null);

                            Class<?> adManagerClass = Class.forName("com.talnenix.coresdk.core.AdManager");
                            // ReceiveAdJustData is looked up by its exact parameter types
                            // (Activity, String) and called statically with the bridge activity
                            // and the JSON text.
                            Method receiveAdJustDataMethod = adManagerClass.getDeclaredMethod("ReceiveAdJustData", Activity.class, String.class);
                            receiveAdJustDataMethod.invoke(null, cocosActivity, adjustInstallCallBack);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });

                String useOaid = TalnenixPropertiesUtils.getInstance().getBasicConfigValue("useOaid");
                // OAID reading is enabled only when useOaid is exactly "true".
                if ("true".equals(useOaid)) {
                    AdjustOaid.readOaid();
                    Log.e(TAG, "TalnenixApplication initAdjust 读取oaid");
                }
                // Adjust.onCreate runs last, so the environment, app secret and all listeners are
                // already on the config when Adjust starts.
                Adjust.onCreate(config);
                Log.e(TAG, "TalnenixApplication initAdjust adjust end:" + adjustToken);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Non-static inner class, so it can read and write the enclosing application's preMillis field
     * and call checkNeedOpenSplashActivity.
     */
    private final class AdjustLifecycleCallbacksImpls implements
            ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.e(TAG, "TalnenixApplication onActivityResumed");
            // The splash check runs before Adjust.onResume. It compares the current time with the
            // preMillis value recorded at the previous pause.
            checkNeedOpenSplashActivity(activity);
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            //热启动 记录时间
            Log.e(TAG, "TalnenixApplication onActivityPaused");
            // Records when the app last left the foreground. The next resume measures the time
            // spent in the background from this value.
            preMillis = System.currentTimeMillis();
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                                                Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Zero means no pause has been seen yet, so the first resume after launch never opens the
     * splash screen.
     */
    private long preMillis = 0;
    /**
     * Background time in milliseconds (30000) that must be exceeded before the splash screen is
     * reopened.
     */
    private static final long OPEN_SPLASH_ACTIVITY_INTERVAL_TIME = 30 * 1000;

    /**
     * 应用从后台回到前台
     */
    private void checkNeedOpenSplashActivity(Activity activity) {
        try {
            // Without the ad plugin adapter class on the classpath, the check returns early and
            // preMillis is left unchanged.
            boolean isConfigInOppoProject = CheckUtils.checkClassExist("com.talnenix.oppoadplugin.OppoAdAdapter");
            if (!isConfigInOppoProject) {
                LogUtils.e(TAG, "没有集成oppo 不执行开屏热启动");
                return;
            }
            long mill = System.currentTimeMillis();
            if (preMillis > 0) {
                long diffMill = mill - preMillis;
                // The comparison is strictly greater. Paused at 100000 and resumed at 131000 gives
                // 31000, which opens the splash; resumed at 130000 gives exactly 30000, which does
                // not.
                if (diffMill > OPEN_SPLASH_ACTIVITY_INTERVAL_TIME) {
                    String className = activity.getClass().getSimpleName();
                    // Skips the splash and permission activities by simple name, so resuming the
                    // splash itself cannot launch another splash.
                    if (!className.equals("OppoSplashActivity") && !className.equals("PermissionActivity")) {
                        LogUtils.e(TAG, "开屏 热启动 打开开屏页面");
                        Class splashClazz = Class.forName("com.talnenix.oppoadplugin.OppoSplashActivity");
                        Intent intent = new Intent(activity, splashClazz);
                        // startActivity is called on the Application context rather than on the
                        // activity, which requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
            // Updated on every resume that reaches this line, whether or not a splash was opened.
            // The next pause overwrites it before the following check.
            preMillis = mill;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
