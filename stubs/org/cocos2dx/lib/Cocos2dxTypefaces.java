/* Stand-in for the Cocos2d-x engine's typeface cache: fonts come from the app's assets. */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static synchronized Typeface get(Context context, String assetName) {
        Typeface typeface = typefaces.get(assetName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(assetName, typeface);
        }
        return typeface;
    }
}
