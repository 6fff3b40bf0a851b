// Stand-in for the upsdk ad plugin's adapter: the SDK only checks that this class exists.
package com.talnenix.upsdkplugin;

public class UpSDKADAdapter {
}
