/*
 * Load target that turns a loaded bitmap into the background of the HCS012ARF fragment's content
 * layout. The bitmap is faded to the fragment's current opacity, and the img_bg_mask resource is
 * overlaid on it. The combined bitmap becomes the layout background, and the mask and faded
 * bitmaps are passed along to setBackgroundAndRecycle. Clearing the load does nothing.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import app.helpers.TransformUtils;
import app.text.BitmapUtils;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment;

import kotlin.jvm.internal.Intrinsics;

import app.image.BitmapTarget;

public final class MaskedImageTarget extends BitmapTarget<Bitmap> {
    @Override
    public final void onLoadCleared(Drawable placeholder) {
    }

    public final HCS012ARFFragment this$0;

    public MaskedImageTarget(HCS012ARFFragment hCS012ARFFragment) {
        this.this$0 = hCS012ARFFragment;
    }

    @Override
    public final void onBitmapReady(Bitmap bitmap) {
        // Opacity is read when the bitmap arrives, so a later opacity change needs a new load.
        Bitmap bitmap2 = BitmapUtils.setBitmapAlpha(bitmap, this.this$0.getOpacity());
        Bitmap maskOverlayBmp = BitmapFactory.decodeResource(this.this$0.getResources(), R.mipmap.img_bg_mask);
        Intrinsics.checkNotNullExpressionValue(maskOverlayBmp, "maskBitmap");
        Bitmap bitmap3 = BitmapUtils.overlayBitmap(bitmap2, maskOverlayBmp);
        LinearLayout llContent = this.this$0.getContentLayout();
        if (llContent != null) {
            LinearLayout linearLayout = llContent;
            // Only bitmap3 is wrapped as the drawable; the mask and faded intermediates go in as
            // separate arguments.
            TransformUtils.setBackgroundAndRecycle(linearLayout,
                    new BitmapDrawable(this.this$0.getResources(), bitmap3),
                    maskOverlayBmp,
                    bitmap2
            );
            return;
        }
        // A null content layout raises the uninitialized-property error for llContent, so a bitmap
        // must not arrive before the fragment's layout is bound.
        Intrinsics.throwUninitializedPropertyAccessException("llContent");
        throw null;
    }
}
