// Stand-in for the Cocos bridge's AdManager: it logs the attribution it receives.
package com.talnenix.coresdk.core;

import android.app.Activity;
import android.util.Log;

public class AdManager {

    public static void ReceiveAdJustData(Activity activity, String adjustData) {
        Log.i("AdManager", "ReceiveAdJustData " + activity + " " + adjustData);
    }
}
