// Stand-in for the upsdk ad plugin's splash screen: an empty activity.
package com.talnenix.upsdkplugin;

import android.app.Activity;

public class SplashActivity extends Activity {
}
