// Stand-in for the oppo ad plugin's adapter: the SDK only checks that this class exists.
package com.talnenix.oppoadplugin;

public class OppoAdAdapter {
}
