/*
 * Renders spanned text with the text appearance from the style_monospace resource, loaded through
 * the context.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.lorrotor.homgar.R;

public final class TrailingTimeSpan extends TextAppearanceSpan {
    public TrailingTimeSpan(Context context) {
        super(context, R.style.style_monospace);
    }
}
