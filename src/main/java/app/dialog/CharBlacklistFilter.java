/*
 * Rejects typed or pasted text that contains any blocked character. The filter scans source from
 * start to end, and on the first match it replaces the whole inserted chunk with an empty string;
 * otherwise it returns null, which InputFilter takes as keeping the input unchanged.
 */
package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

import kotlin.jvm.internal.Intrinsics;

public final class CharBlacklistFilter implements InputFilter {
   /**
    * Empty by default, so nothing is blocked until a caller replaces the array.
    */
   public Character[] blockedChars = new Character[0];

   @Override
   public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      Intrinsics.checkNotNullParameter(source, "source");

      for(int i = start; i < end; ++i) {
         char c = source.charAt(i);
         Character[] blockedChars = this.blockedChars;
         if (!(blockedChars.length == 0)) {
            blockedChars = this.blockedChars;
            int count = blockedChars.length;

            for(int index = 0; index < count; ++index) {
               Character ch = blockedChars[index];
               if (c == ch) {
                  // Example: with '#' blocked, pasting "ab#" inserts nothing, not "ab".
                  return "";
               }
            }
         }
      }

      return null;
   }
}
