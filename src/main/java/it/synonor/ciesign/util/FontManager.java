package it.synonor.ciesign.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches typefaces under the keys 0 (TitilliumWeb regular), 1 (TitilliumWeb bold) and 2 (Allura).
 * The cache is filled by Factory.create.
 */
public final class FontManager {

    public static final Factory Companion = new Factory();

    private static FontManager instance;

    private static Map<Integer, Typeface> fonts;

    /**
     * An unknown key returns null. Before create has run the map is null, and this throws.
     */
    public final Typeface getTypeface(int i2) {
        Map<Integer, Typeface> map = fonts;
        if (map.containsKey(Integer.valueOf(i2))) {
            Map<Integer, Typeface> map2 = fonts;
            return map2.get(Integer.valueOf(i2));
        }
        try {
            Map<Integer, Typeface> map3 = fonts;
            return map3.get(Integer.valueOf(i2));
        } catch (Exception e) {
            return null;
        }
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Each call builds a new instance and map and reloads all three fonts from assets.
         */
        public final FontManager create(Context context) {
            AssetManager assets = context.getAssets();
            loadFonts(assets);
            FontManager fontManager = getInstance();
            return fontManager;
        }

        private void loadFonts(AssetManager assetManager) {
            setInstance(new FontManager());
            setFonts(new HashMap<>());
            Map fonts = getFonts();
            Integer num = 0;
            // createFromAsset throws if the file is missing, which leaves the map only partly
            // filled.
            Typeface createFromAsset = Typeface.createFromAsset(assetManager, "TitilliumWeb-Regular.ttf");
            fonts.put(num, createFromAsset);
            Map fonts2 = getFonts();
            Integer num2 = 1;
            Typeface createFromAsset2 = Typeface.createFromAsset(assetManager, "TitilliumWeb-Bold.ttf");
            fonts2.put(num2, createFromAsset2);
            Map fonts3 = getFonts();
            Integer num3 = 2;
            Typeface createFromAsset3 = Typeface.createFromAsset(assetManager, "Allura-Regular.ttf");
            fonts3.put(num3, createFromAsset3);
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
