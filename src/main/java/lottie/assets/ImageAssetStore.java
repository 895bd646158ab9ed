/*
 * Stores image asset settings for a drawable: a folder prefix normalised to end in a slash, the
 * caller's id-to-asset map and the application context of the hosting view. updateBitmap swaps an
 * asset's bitmap under a lock shared by every instance.
 */
package lottie.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import app.assets.ImageAssetRegistry;
import app.assets.ImageAsset;

import app.util.ViewUtils;

import java.util.Map;

public final class ImageAssetStore {
    public static final Object lock = new Object();
    public final Map<String, ImageAsset> assets;
    public final Context context;
    public final String imagesFolder;

    public ImageAssetStore(Drawable.Callback callback, String str, ImageAssetRegistry imageAssetRegistry, Map<String, ImageAsset> map) {
        // Example: "images" becomes "images/", "images/" stays as it is, and a null or empty
        // folder is kept unchanged.
        if (!TextUtils.isEmpty(str) && str.charAt(str.length() - 1) != '/') {
            this.imagesFolder = ViewUtils.appendChar(str, '/');
        } else {
            this.imagesFolder = str;
        }
        // The caller's map is stored, not copied, so both sides see the same entries.
        this.assets = map;
        if (!(callback instanceof View)) {
            this.context = null;
        } else {
            this.context = ((View) callback).getContext().getApplicationContext();
        }
    }

    public final void updateBitmap(String str, Bitmap bitmap) {
        // The lock is static, so updates from all stores are serialised. An id missing from the
        // map makes get return null and the assignment throw.
        synchronized (lock) {
            this.assets.get(str).bitmap = bitmap;
        }
    }
}
