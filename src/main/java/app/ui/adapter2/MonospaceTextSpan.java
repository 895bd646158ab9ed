/*
 * Text span that applies the app's monospace style resource, resolved through the given context.
 */
package app.ui.adapter2;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.lorrotor.homgar.R;

public final class MonospaceTextSpan extends TextAppearanceSpan {
    public MonospaceTextSpan(Context context) {
        super(context, R.style.style_monospace);
    }
}
