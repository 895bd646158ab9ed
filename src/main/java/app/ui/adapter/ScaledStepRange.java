/*
 * Maps integer picker steps to display text and back, with the range and step size chosen by the
 * variant. Variants 0 and 2 use whole steps within ±50 and ±37; every other variant uses 0.03
 * steps within ±48, so its ends read ±1.44.
 */
package app.ui.adapter;

import app.dialog.MiscUtils;
import app.picker.PickerValueFormatter;
import app.util.DecimalUtils;

import java.math.BigDecimal;

public final class ScaledStepRange extends PickerValueFormatter {
   public final int variant;

   @Override
   public final String formatValue(int value) {
      String text;
      // Any value outside the variant's min and max formats to an empty string rather than
      // throwing.
      if (value <= this.getMaxValue().intValue() && value >= this.getMinValue().intValue()) {
         // Variants 0 and 2 show whole steps, every other variant shows steps of 0.03 with two decimals.
         switch(this.variant) {
         case 0:
         case 2:
            if (value >= 0) {
               text = MiscUtils.concatCharInt('+', value);
            } else {
               text = String.valueOf(value);
            }
            break;
         default:
            if (value >= 0) {
               // Rounds half up (mode 4) to two places. For example, step 10 gives 10 × 0.03 =
               // 0.3, shown as 0.30 with a leading plus.
               text = ViewUtilsKt.charToBuilder('+').append(new BigDecimal(value * 0.03).setScale(2, 4)).toString();
            } else {
               text = DecimalUtils.setScaleToString(new BigDecimal(value * 0.03), 2, 4,
                       "{\n                      \u2026g()\n                    }");
            }
            break;
         }
      } else {
         text = "";
      }

      return text;
   }

   public ScaledStepRange(int variant) {
      this.variant = variant;
   }

   @Override
   public final String getSampleText() {
      return "-9.99";
   }

   @Override
   public final int parseValue(String vale) {
      int variant = this.variant;
      if (variant != 0) {
         if (variant != 2) {
            // Reverses the 0.03 scaling; the int cast truncates toward zero, so text such as 1.44
            // maps back to a step near 48.
            return (int)(Float.parseFloat(vale) / 0.03F);
         } else {
            int parsed = Integer.parseInt(vale);
            return parsed;
         }
      } else {
         int parsed = Integer.parseInt(vale);
         return parsed;
      }
   }

   @Override
   public final Integer getMaxValue() {
      int variant = this.variant;
      int max;
      if (variant != 0) {
         if (variant != 2) {
            // The 48-step limit for scaled variants matches their ±1.44 display range.
            max = 48;
         } else {
            max = 37;
         }
      } else {
         max = 50;
      }

      return max;
   }

   @Override
   public final Integer getMinValue() {
      int variant = this.variant;
      int min;
      if (variant != 0) {
         if (variant != 2) {
            min = -48;
         } else {
            min = -37;
         }
      } else {
         min = -50;
      }

      return min;
   }
}
