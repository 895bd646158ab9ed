/*
 * Static helpers: one appends a rounded decimal and a suffix to a builder, one finds a required
 * view in a gateway settings fragment, and one names an image format code.
 */
package adapter;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.HWG007FRF.GatewaySettingsFragment;

import java.math.BigDecimal;

import kotlin.jvm.internal.Intrinsics;

public final class GatewayViewUtilsKt {
   /**
    * This changes the given builder and returns all of its contents, so any earlier text stays in
    * front. For example, 3.14159 at scale 2 with mode 4 (half up) and suffix "V" appends "3.14V".
    */
   public static String appendScaled(BigDecimal value, int scale, int roundingMode, StringBuilder builder, String suffix) {
      builder.append(value.setScale(scale, roundingMode));
      builder.append(suffix);
      return builder.toString();
   }

   public static View findGatewayView(GatewaySettingsFragment fragment, int id, String expression) {
      // requireView throws if the fragment has no view yet, and a missing id throws with the given
      // expression as its message.
      View view = fragment.requireView().findViewById(id);
      Intrinsics.checkNotNullExpressionValue(view, expression);
      return view;
   }

   /**
    * Codes 1 to 4 map to PRIV, YUV, JPEG and RAW, and any other code gives the text "null" rather
    * than a null reference.
    */
   public static String pictureFormatName(int format) {
      String name;
      if (format != 1) {
         if (format != 2) {
            if (format != 3) {
               if (format != 4) {
                  name = "null";
               } else {
                  name = "RAW";
               }
            } else {
               name = "JPEG";
            }
         } else {
            name = "YUV";
         }
      } else {
         name = "PRIV";
      }
      return name;
   }
}
