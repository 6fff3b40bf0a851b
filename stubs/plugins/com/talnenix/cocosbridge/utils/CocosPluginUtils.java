// Stand-in for the Cocos bridge plugin: it holds the running game activity.
package com.talnenix.cocosbridge.utils;

import android.app.Activity;

public class CocosPluginUtils {
    private static Activity sActivity;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
