// Stand-in for the Cocos game's main activity, which the game brings. It hands itself to the
// Cocos bridge stand-in, as the game's activity does.
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.talnenix.cocosbridge.utils.CocosPluginUtils;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CocosPluginUtils.setActivity(this);
    }
}
