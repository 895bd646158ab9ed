/*
 * Holds the state for loading font assets: the asset manager taken from the view that hosts the
 * drawable, a map of font assets, image assets and a bitmap cache, and a file extension that
 * defaults to ".ttf".
 */
package lottie.assets;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.cache.ImageCache;

import java.util.HashMap;

import app.animation.WarningLogger;

public final class FontAssetStore {
    public final AssetManager assets;
    public final ImageCache bitmapCache = new ImageCache(0);
    public final HashMap fontAssets = new HashMap();
    public final HashMap imageAssets = new HashMap();
    public String fontExtension = ".ttf";

    public FontAssetStore(Drawable.Callback callback) {
        // Only a View callback supplies a context; any other callback leaves assets null after the
        // warning, so asset loading has no AssetManager.
        if (!(callback instanceof View)) {
            WarningLogger.warn("LottieDrawable must be inside of a view for images to work.");
            this.assets = null;
        } else {
            this.assets = ((View) callback).getContext().getAssets();
        }
    }
}
