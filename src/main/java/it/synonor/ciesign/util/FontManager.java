/*
 * Loads three typefaces from app assets into a static map keyed 0, 1 and 2, and serves them by
 * key. Factory.create must run before getTypeface, because it builds both the instance and the
 * map; each call to create replaces both.
 */
package it.synonor.ciesign.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class FontManager {

    public static final Factory Companion = new Factory();

    private static FontManager instance;

    /**
     * Static, so all callers share it; it stays null until Factory.create has run.
     */
    private static Map<Integer, Typeface> fonts;

    /**
     * Returns the cached typeface for the key. Any key other than 0, 1 or 2 gives null, because
     * HashMap.get returns null for missing keys.
     */
    public final Typeface getTypeface(int key) {
        if (fonts.containsKey(key)) {
            return fonts.get(key);
        }
        try {
            return fonts.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public final FontManager create(Context context) {
            AssetManager assets = context.getAssets();
            // Reads the font files from assets on every call rather than reusing earlier results.
            loadFonts(assets);
            return getInstance();
        }

        private void loadFonts(AssetManager assetManager) {
            setInstance(new FontManager());
            setFonts(new HashMap<>());
            // Key 0 is the regular weight, 1 the bold and 2 the script font; callers depend on
            // these numbers.
            getFonts().put(0, Typeface.createFromAsset(assetManager, "TitilliumWeb-Regular.ttf"));
            getFonts().put(1, Typeface.createFromAsset(assetManager, "TitilliumWeb-Bold.ttf"));
            getFonts().put(2, Typeface.createFromAsset(assetManager, "Allura-Regular.ttf"));
        }
    }

    public static final Map getFonts() {
        return fonts;
    }

    public static final FontManager getInstance() {
        return instance;
    }

    public static final void setFonts(Map map) {
        fonts = map;
    }

    public static final void setInstance(FontManager fontManager) {
        instance = fontManager;
    }
}
