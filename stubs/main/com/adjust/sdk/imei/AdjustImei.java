// Stand-in for Adjust's IMEI plugin, which no registry here serves. The real plugin lets Adjust
// read the IMEI; this one only logs the call.
package com.adjust.sdk.imei;

import android.util.Log;

public class AdjustImei {

    public static void readImei() {
        Log.d("AdjustImei", "readImei");
    }
}
