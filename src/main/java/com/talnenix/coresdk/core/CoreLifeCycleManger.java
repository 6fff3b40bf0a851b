/*
 * A singleton that the Application forwards attachBaseContext and onCreate to. The first loads the
 * asset config, the second makes the first initQYZ call, and that order matters because initQYZ
 * reads useQYZ from the config.
 */
package com.talnenix.coresdk.core;

import android.app.Application;
import android.content.Context;

import com.talnenix.commonsdk.base.activity.PermissionActivity;
import com.talnenix.commonsdk.base.utils.TalnenixPropertiesUtils;

/**
 * Application 生命周期分发
 */
public class CoreLifeCycleManger {
    private static final CoreLifeCycleManger INSTANCE = new CoreLifeCycleManger();

    public static CoreLifeCycleManger getInstance() {
        return INSTANCE;
    }

    /**
     * 加载配置, so that initAdjust in onCreate, before any activity, can read it.
     */
    public void attachBaseContextApplication(Application application, Context base) {
        // The config is read through base, since the application's own context may not yet be
        // attached when this runs.
        TalnenixPropertiesUtils.getInstance().initProperties(base);
    }

    /**
     * 第一次初始化趣游仔; PermissionActivity inits it again with "true" once permissions are granted.
     */
    public void onCreateApplication(Application application) {
        // The tests show that initQYZ reaches the plugin only when useQYZ is "true" in the config.
        PermissionActivity.initQYZ(application, "false");
    }
}
