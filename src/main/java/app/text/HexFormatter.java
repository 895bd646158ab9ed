/*
 * Supplies the per-byte formatter that DpCodec.toHexString passes to ArrayUtils.joinToString; the
 * shared INSTANCE keeps no state.
 */
package app.text;

import java.util.Arrays;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Formats a byte as two upper-case hex digits. */
public final class HexFormatter extends Lambda implements Function1 {
   public static final HexFormatter INSTANCE = new HexFormatter();

   @Override
   public final Object invoke(Object obj) {
      // Masking with 255 prints a negative byte as unsigned, so -1 becomes FF instead of FFFFFFFF.
      String format = String.format("%02X", Arrays.copyOf(new Object[]{Integer.valueOf(((Number)obj).byteValue() & 255)}, 1));
      Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
      return format;
   }

   public HexFormatter() {
      super(1);
   }
}
