// Stand-in for the GDT action plugin: it logs the start report.
package com.talnenix.gdtaction.constans;

import android.util.Log;

public class GDTUtils {

    public static void reportGDTStart() {
        Log.i("GDTUtils", "reportGDTStart");
    }
}
