/*
 * Keeps the selection as an integer position and turns it into text only through textAt, so the
 * adapter, or the plain number when there is none, decides what each position shows. effectiveMin
 * and effectiveMax give the range: explicit setMinValue/setMaxValue values come first, then the
 * adapter's bounds (which may be null), and with neither the range is 1 and up with no top. Every
 * assignment of position passes through clamp. During a drag only dragOffset moves, and settle
 * turns it into a whole number of rows on release or cancel. The static helpers all just call
 * setAdapter.
 */
package com.lorrotor.homgar.ui.widget.WheelPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import wheel.OnValueChangedListener;

/**
 * A vertical wheel of values with the selected one in the middle row. Without an adapter it shows
 * the numbers from minValue (1 unless set) up; with one, the adapter gives each position's text and
 * the range. setMinValue/setMaxValue narrow the range. Dragging moves the wheel; on release it
 * settles on the nearest value and tells the listener when the value changed. setValue moves it
 * without telling the listener.
 */
public class WheelPicker extends View {
    /**
     * onDraw draws one row beyond these on each side, so a row sliding in during a drag is already
     * drawn.
     */
    private static final int VISIBLE_ROWS = 5;
    private static final int DEFAULT_MIN = 1;

    private WheelAdapter adapter;
    private Integer minValue;
    private Integer maxValue;
    /**
     * DEFAULT_MIN is in range for a wheel with no adapter and no limits; each setter clamps it
     * again once a range is given.
     */
    private int position = DEFAULT_MIN;
    /** How far the wheel is dragged from position, in pixels; positive moves to lower positions. */
    private float dragOffset;
    /**
     * The finger's y at the previous event, so each MOVE adds only the change since then.
     */
    private float lastY;
    private boolean canScroll = true;
    private OnValueChangedListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 16sp at density 2 gives 32px text and 70.4px rows.
     */
    private final float rowHeight;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        this.rowHeight = textSize * 2.2f;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setColor(Color.parseColor("#9E9E9E"));
        this.selectedPaint.setTextAlign(Paint.Align.CENTER);
        this.selectedPaint.setTextSize(textSize * 1.15f);
        this.selectedPaint.setColor(Color.parseColor("#212121"));
        this.linePaint.setColor(Color.parseColor("#DDDDDD"));
        this.linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public static void applyAdapter(WheelPicker picker, WheelAdapter adapter) {
        picker.setAdapter(adapter);
    }

    public static void bindAdapter(WheelPicker picker, WheelAdapter adapter) {
        picker.setAdapter(adapter);
    }

    public static void applyRange(WheelPicker picker, WheelAdapter adapter) {
        picker.setAdapter(adapter);
    }

    public static void setFormatter(WheelPicker picker, WheelAdapter adapter) {
        picker.setAdapter(adapter);
    }

    public static void updateData(WheelPicker picker, WheelAdapter adapter) {
        picker.setAdapter(adapter);
    }

    /** Shows the adapter's values; the selection keeps its position, moved into the new range. */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Moves the selection into the new range without calling the listener: position 1 with an
        // adapter minimum of 5 becomes 5.
        this.position = clamp(this.position);
        requestLayout();
        invalidate();
    }

    public void setFormatter(WheelAdapter adapter) {
        setAdapter(adapter);
    }

    public WheelAdapter getAdapter() {
        return this.adapter;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public int getMaxValue() {
        Integer max = effectiveMax();
        // Integer.MAX_VALUE stands for no upper bound, just as getMinValue reports
        // Integer.MIN_VALUE for no lower bound.
        return max != null ? max : Integer.MAX_VALUE;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        this.position = clamp(this.position);
        invalidate();
    }

    public int getMinValue() {
        Integer min = effectiveMin();
        return min != null ? min : Integer.MIN_VALUE;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        this.position = clamp(this.position);
        invalidate();
    }

    public boolean getCanScroll() {
        return this.canScroll;
    }

    /** A wheel that cannot scroll keeps its value whatever the user does. */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
        if (!canScroll) {
            this.dragOffset = 0f;
            invalidate();
        }
    }

    /** The text of the selected value. */
    public String getCurrentItem() {
        return textAt(this.position);
    }

    public String getValue() {
        return getCurrentItem();
    }

    /** Selects the value with this text; a text outside the range selects the nearest end. */
    public void setValue(String value) {
        int target;
        try {
            // Without an adapter the trimmed text is parsed as a decimal int, so "7" selects 7; a
            // parse failure, or a null text, throws inside the try and returns early.
            target = this.adapter != null ? this.adapter.positionOf(value) : Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            // A text the wheel cannot read leaves the selection where it is.
            return;
        }
        // Unlike settle, this never calls the listener.
        this.position = clamp(target);
        this.dragOffset = 0f;
        invalidate();
    }

    /** Takes a changed range or adapter data into account. */
    public void refreshItems() {
        this.position = clamp(this.position);
        requestLayout();
    }

    public void refreshSelectorIndices() {
        // Drops any partial drag and keeps the position as it is.
        this.dragOffset = 0f;
        invalidate();
    }

    private Integer effectiveMin() {
        if (this.minValue != null) {
            return this.minValue;
        }
        if (this.adapter != null) {
            return this.adapter.minPosition();
        }
        return DEFAULT_MIN;
    }

    private Integer effectiveMax() {
        if (this.maxValue != null) {
            return this.maxValue;
        }
        // A null adapter maximum means the wheel has no upper end.
        return this.adapter != null ? this.adapter.maxPosition() : null;
    }

    /**
     * The maximum is applied before the minimum, so the minimum wins when the range is inverted:
     * with min 5 and max 3, a value of 10 becomes 3 and then 5.
     */
    private int clamp(int value) {
        Integer min = effectiveMin();
        Integer max = effectiveMax();
        if (max != null && value > max) {
            value = max;
        }
        if (min != null && value < min) {
            value = min;
        }
        return value;
    }

    private boolean inRange(int value) {
        Integer min = effectiveMin();
        Integer max = effectiveMax();
        return (min == null || value >= min) && (max == null || value <= max);
    }

    private String textAt(int position) {
        return this.adapter != null ? this.adapter.textAt(position) : String.valueOf(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String sample = this.adapter != null ? this.adapter.sampleText() : "0000";
        // The sample text is measured with the larger selected paint, plus one row height of room
        // and the padding; "0000" is used when there is no adapter or the sample is null or empty.
        int wantedWidth = (int) (this.selectedPaint.measureText(sample == null || sample.isEmpty() ? "0000" : sample)
                + this.rowHeight + getPaddingLeft() + getPaddingRight());
        // Five rows tall: 5 * 70.4 = 352px plus padding.
        int wantedHeight = (int) (this.rowHeight * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - this.rowHeight / 2, getWidth(), centerY - this.rowHeight / 2, this.linePaint);
        canvas.drawLine(0, centerY + this.rowHeight / 2, getWidth(), centerY + this.rowHeight / 2, this.linePaint);
        // With 70px rows and a drag of 100px, shift is 1 and remainder is 30, so the row above the
        // old selection sits in the middle, 30px lower than its slot.
        int shift = Math.round(this.dragOffset / this.rowHeight);
        float remainder = this.dragOffset - shift * this.rowHeight;
        int middle = this.position - shift;
        int half = VISIBLE_ROWS / 2 + 1;
        for (int row = -half; row <= half; row++) {
            int value = middle + row;
            // Values outside the range leave blank rows, so the wheel looks empty past its ends.
            if (!inRange(value)) {
                continue;
            }
            float rowCenter = centerY + row * this.rowHeight + remainder;
            Paint paint = row == 0 ? this.selectedPaint : this.textPaint;
            float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(textAt(value), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.canScroll || !isEnabled()) {
            // Returning false on ACTION_DOWN means the rest of the gesture is not delivered to
            // this view.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag; settle gives it
                    // back.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving down makes the offset positive, which brings lower positions
                // into the middle.
                this.dragOffset += event.getY() - this.lastY;
                this.lastY = event.getY();
                // Holds the drag at the end value: with position 3, min 1 and 70px rows, an offset
                // of 180 would select 0, so it is set back to 140, which shows value 1.
                limitDrag();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(this.dragOffset) < this.rowHeight / 4) {
                    // A tap on a row above or below the middle moves to that row's value.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / this.rowHeight);
                    // A tap 75px below the centre with 70px rows gives rows 1 and an offset of
                    // -70, so settle selects position + 1.
                    this.dragOffset = -rows * this.rowHeight;
                    limitDrag();
                    // performClick runs for every short tap, including one on the middle row,
                    // which leaves the value unchanged.
                    performClick();
                }
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still commits the drag so far and may call the listener.
                settle();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void limitDrag() {
        int target = this.position - Math.round(this.dragOffset / this.rowHeight);
        int clamped = clamp(target);
        if (clamped != target) {
            this.dragOffset = (this.position - clamped) * this.rowHeight;
        }
    }

    private void settle() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // The offset is rounded to the nearest row: -40 with 70px rows rounds to -1, which selects
        // position + 1 before clamping.
        int target = clamp(this.position - Math.round(this.dragOffset / this.rowHeight));
        this.dragOffset = 0f;
        if (target != this.position) {
            // The old text is read before position changes, and the listener is called only when
            // the value actually changed.
            String oldValue = textAt(this.position);
            this.position = target;
            invalidate();
            if (this.listener != null) {
                this.listener.onValueChanged(this, oldValue, textAt(target));
            }
        } else {
            invalidate();
        }
    }
}
