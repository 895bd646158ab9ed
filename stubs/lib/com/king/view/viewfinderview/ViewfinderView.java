/*
 * Small working replacement for ViewfinderView (com.github.jenly1314:viewfinderview), written from
 * the calls of the app and of zxing-lite: the scanner overlay, a frame of the set size in the
 * middle of the view, outlined, with the outside dimmed and a laser line that moves down the
 * frame while the scanner shows.
 */
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private static final long LASER_FRAME_DELAY = 20L;

    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private int frameWidth;
    private int frameHeight;
    private int laserTop;
    private boolean scannerShown;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x60000000);
        framePaint.setColor(0xFF1FB3E2);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        laserPaint.setColor(0xFF1FB3E2);
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
        invalidate();
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
        invalidate();
    }

    /** Starts drawing the frame and its moving laser line. */
    public void showScanner() {
        scannerShown = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scannerShown) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 5 / 8;
        int boxWidth = frameWidth > 0 ? Math.min(frameWidth, width) : side;
        int boxHeight = frameHeight > 0 ? Math.min(frameHeight, height) : side;
        frame.set((width - boxWidth) / 2, (height - boxHeight) / 2,
                (width + boxWidth) / 2, (height + boxHeight) / 2);
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(frame, framePaint);
        if (laserTop < frame.top || laserTop >= frame.bottom) {
            laserTop = frame.top;
        }
        canvas.drawRect(frame.left, laserTop, frame.right, laserTop + 3 * getResources().getDisplayMetrics().density, laserPaint);
        laserTop += Math.max(2, boxHeight / 100);
        postInvalidateDelayed(LASER_FRAME_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
