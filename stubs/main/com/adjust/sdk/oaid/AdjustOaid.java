// Stand-in for Adjust's OAID plugin, which no registry here serves. The real plugin lets Adjust
// read the OAID; this one only logs the call.
package com.adjust.sdk.oaid;

import android.util.Log;

public class AdjustOaid {

    public static void readOaid() {
        Log.d("AdjustOaid", "readOaid");
    }
}
