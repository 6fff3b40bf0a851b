// Stand-in for the oppo ad plugin's splash screen: an empty activity.
package com.talnenix.oppoadplugin;

import android.app.Activity;

public class OppoSplashActivity extends Activity {
}
