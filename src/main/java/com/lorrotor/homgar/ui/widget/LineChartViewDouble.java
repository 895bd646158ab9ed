/*
 * Plots two int series on one shared vertical scale: onDraw takes the smallest of length and the
 * two array lengths as the day count, finds one max and one min across both arrays, and drawLine
 * maps each value between a top and a bottom margin of one and a half text heights. The setters
 * only store the data and invalidate, so length and both arrays can be set in any order, and
 * nothing is drawn until all three allow at least one day. Only setWidth changes the measured
 * width, through onMeasure.
 */
package com.lorrotor.homgar.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Two temperature lines over the forecast days: the day highs above, the night lows below, one
 * point per day with its value written beside it. The chart is as wide as setWidth says, so a
 * forecast longer than the screen scrolls in its parent.
 */
public class LineChartViewDouble extends View {
   /**
    * Zero or less means no fixed width, and onMeasure then falls back to the default View
    * measurement.
    */
   private int chartWidth;
   /**
    * Only an upper limit: onDraw cuts it down to the shorter of the two arrays.
    */
   private int length;
   /**
    * Never null, because setTempDay and setTempNight replace null with an empty array, so onDraw
    * can read length without a check.
    */
   private int[] tempDay = new int[0];
   private int[] tempNight = new int[0];
   private final Paint dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint nightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   /**
    * Takes the colour of the line being drawn at the start of each drawLine call, so every dot
    * matches its line.
    */
   private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   /**
    * Shared by both drawLine calls; each call resets it first and draws it before the next call
    * starts.
    */
   private final Path path = new Path();
   /**
    * Pixels per dp, used to scale stroke widths, the dot radius and the label gaps; at density 3
    * each line is 6px wide.
    */
   private final float density;

   public LineChartViewDouble(Context context) {
      this(context, null);
   }

   public LineChartViewDouble(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public LineChartViewDouble(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.density = getResources().getDisplayMetrics().density;
      this.dayPaint.setStyle(Paint.Style.STROKE);
      this.dayPaint.setStrokeWidth(2 * this.density);
      this.dayPaint.setColor(Color.parseColor("#F5A623"));
      this.nightPaint.setStyle(Paint.Style.STROKE);
      this.nightPaint.setStrokeWidth(2 * this.density);
      this.nightPaint.setColor(Color.parseColor("#4A90E2"));
      this.textPaint.setTextAlign(Paint.Align.CENTER);
      this.textPaint.setColor(Color.parseColor("#333333"));
      // 12sp in pixels; onDraw also uses this size as the text height when it sets the top and
      // bottom margins.
      this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
   }

   /** The chart's width in pixels; the view measures to it and asks for a new layout. */
   public void setWidth(int width) {
      this.chartWidth = width;
      // The measured width changes, and invalidate alone would not run onMeasure again.
      requestLayout();
      invalidate();
   }

   public int getLength() {
      return this.length;
   }

   /** The number of days drawn. */
   public void setLength(int length) {
      this.length = length;
      invalidate();
   }

   public int[] getTempDay() {
      return this.tempDay;
   }

   public void setTempDay(int[] tempDay) {
      this.tempDay = tempDay != null ? tempDay : new int[0];
      invalidate();
   }

   public int[] getTempNight() {
      return this.tempNight;
   }

   public void setTempNight(int[] tempNight) {
      this.tempNight = tempNight != null ? tempNight : new int[0];
      invalidate();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (this.chartWidth > 0) {
         // The width ignores the parent's spec, so a parent that scrolls horizontally can hold a
         // chart wider than the screen.
         setMeasuredDimension(this.chartWidth, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // With length 7, 5 day values and 6 night values, 5 days are drawn.
      int count = Math.min(this.length, Math.min(this.tempDay.length, this.tempNight.length));
      if (count <= 0) {
         return;
      }
      // Both lines share one scale; highs of 20 and 25 with lows of 10 and 12 give max 25 and min
      // 10 for both.
      int max = Integer.MIN_VALUE;
      int min = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
         max = Math.max(max, Math.max(this.tempDay[i], this.tempNight[i]));
         min = Math.min(min, Math.min(this.tempDay[i], this.tempNight[i]));
      }
      float textHeight = this.textPaint.getTextSize();
      // The margins leave room for the labels drawn above the highest point and below the lowest.
      float top = getPaddingTop() + textHeight * 1.5f;
      float bottom = getHeight() - getPaddingBottom() - textHeight * 1.5f;
      // Each day owns an equal column and its point sits in the column's middle.
      float column = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / count;
      drawLine(canvas, this.tempDay, count, max, min, top, bottom, column, this.dayPaint, true);
      drawLine(canvas, this.tempNight, count, max, min, top, bottom, column, this.nightPaint, false);
   }

   private void drawLine(Canvas canvas, int[] values, int count, int max, int min, float top, float bottom,
                         float column, Paint linePaint, boolean labelAbove) {
      this.path.reset();
      this.pointPaint.setColor(linePaint.getColor());
      for (int i = 0; i < count; i++) {
         float x = getPaddingLeft() + column * i + column / 2;
         // With every value equal the line runs through the middle.
         float y = max == min ? (top + bottom) / 2 : bottom - (values[i] - min) * (bottom - top) / (max - min);
         if (i == 0) {
            this.path.moveTo(x, y);
         } else {
            this.path.lineTo(x, y);
         }
         canvas.drawCircle(x, y, 3 * this.density, this.pointPaint);
         // A label above has its baseline 6dp over the point; a label below has its baseline one
         // text size plus 4dp under it, so the glyphs clear the dot.
         float textY = labelAbove ? y - this.density * 6 : y + this.textPaint.getTextSize() + this.density * 4;
         canvas.drawText(values[i] + "°", x, textY, this.textPaint);
      }
      // The path is drawn after the dots and labels, so the line is painted over them.
      canvas.drawPath(this.path, linePaint);
   }
}
