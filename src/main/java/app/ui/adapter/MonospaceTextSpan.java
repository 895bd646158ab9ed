/*
 * Text span that applies the style_monospace text appearance, resolved through the given context.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.lorrotor.homgar.R;

public final class MonospaceTextSpan extends TextAppearanceSpan {
    public MonospaceTextSpan(Context context) {
        super(context, R.style.style_monospace);
    }
}
