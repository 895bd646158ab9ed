/*
 * Limits an edit field to a plain decimal number. It builds the text as it would read after the
 * edit, and if that text breaks a rule it returns the replaced text, so the edit has no effect.
 * Otherwise the input is accepted unchanged.
 */
package app.text;

import android.text.InputFilter;
import android.text.Spanned;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DecimalInputFilter implements InputFilter {
    /**
     * This is the maximum number of digits allowed after the decimal point.
     */
    public int decimalDigits = 1;

    @Override // android.text.InputFilter
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int index;
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The candidate text is dest with the range from dstart to dend swapped for the new input.
        CharSequence before = dest.subSequence(0, dstart);
        CharSequence after = dest.subSequence(dend, dest.length());
        StringBuilder builder = new StringBuilder();
        builder.append((Object) before);
        builder.append(source);
        builder.append((Object) after);
        String strData = builder.toString();
        // Returning the text being replaced keeps dest exactly as it was, which is how each
        // rejection below cancels the edit.
        CharSequence replaced = dest.subSequence(dstart, dend);
        // Reject a leading decimal point
        if (StringsKt.indexOf(strData, ".", 0, false) == 0) {
            return replaced;
        }
        // Reject leading zeros other than "0" or "0."
        if (StringsKt.startsWith(strData, "0", false) && !StringsKt.startsWith(strData, "0.", false) && !Intrinsics.areEqual("0", strData)) {
            return replaced;
        }
        // Reject more fraction digits than allowed
        index = StringsKt.indexOf(strData, ".", 0, false);
        // With one decimal digit, "1.2" has the point at index 1 and a length of 3. Since 1+1+2 =
        // 4 is more than 3, it passes. "1.23" has a length of 4 and is rejected.
        if (index >= 0 && index + this.decimalDigits + 2 <= strData.length()) {
            return replaced;
        }
        return source;
    }
}
