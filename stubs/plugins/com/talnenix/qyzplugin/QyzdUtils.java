// Stand-in for the QYZ plugin: it logs the init call.
package com.talnenix.qyzplugin;

import android.content.Context;
import android.util.Log;

public class QyzdUtils {

    public static void initQyz(Context context, String isAgainInit) {
        Log.i("QyzdUtils", "initQyz again=" + isAgainInit);
    }
}
