/*
 * Caches icon typefaces loaded from the app's assets in a static map keyed by asset name, so each
 * font file is read once per process and then applied to any TextView.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Шрифт значков из assets: загружается один раз на имя и ставится виджету.
 */
public class IconFontHelper {
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static void applyFont(TextView view, String fontAssetName, Context context) {
        Typeface typeface;
        // Lookup and insert share one lock so two threads asking for a new name don't both load
        // it.
        synchronized (fonts) {
            typeface = fonts.get(fontAssetName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
                fonts.put(fontAssetName, typeface);
            }
        }
        view.setTypeface(typeface);
    }
}
