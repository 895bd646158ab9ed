/*
 * Formats picker steps as tenths and parses them back, over a symmetric range of half the given
 * span each side. Values outside the range format as an empty string.
 */
package app.ui.adapter;

import app.picker.PickerValueFormatter;

import java.math.BigDecimal;

public final class TenthStepRange extends PickerValueFormatter {
   public final int range;

   @Override
   public final String formatValue(int value) {
      String text;
      if (value <= this.getMaxValue().intValue() && value >= this.getMinValue().intValue()) {
         double tenths = value / 10.0D;
         if (tenths >= 0.0D) {
            // Half-up rounding to one place; step 7 becomes 0.7 and is shown with a leading plus,
            // while -12 becomes -1.2.
            text = ViewUtilsKt.charToBuilder('+').append(new BigDecimal(tenths).setScale(1, 4)).toString();
         } else {
            text = (new BigDecimal(tenths)).setScale(1, 4).toString();
         }
      } else {
         text = "";
      }

      return text;
   }

   public TenthStepRange(int range) {
      this.range = range;
   }

   @Override
   public final String getSampleText() {
      return "-9.9";
   }

   @Override
   public final int parseValue(String vale) {
      // Scales by 10 and truncates toward zero, so "0.7" maps back to a step near 7.
      int parsed = (int)(Float.parseFloat(vale) * (float)10);
      return parsed;
   }

   @Override
   public final Integer getMaxValue() {
      // Integer division: a range of 99 gives max 49 and min -49, so the ends read ±4.9.
      return this.range / 2;
   }

   @Override
   public final Integer getMinValue() {
      return this.range / 2 * -1;
   }
}
