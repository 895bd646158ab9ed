/*
 * Draws a circular countdown made of a grey ring, a progress arc, a dot at the end of the arc and
 * the remaining seconds as centred text. Both constructors call applyAttributes, which reads the
 * styled attributes and then builds the five paints that onDraw needs. Callers set countdownTime
 * and then startCountdown, which hands this view, the finish callback and the time to a
 * ProgressCountDownTimer. onDraw renders the current progress, countdownText and the
 * mStartSweepValue and extraDistance values. onMeasure sizes the view to the ring's diameter plus
 * an inset, so strokes and the dot are not clipped.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import app.util.DensityUtils
import app.util.ListUtils
import app.text.Logger
import app.drawable.ProgressCountDownTimer
import theme.ThemeColors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class CountDownProgress : View {
    @JvmField val TAG = "CountDownProgress"
    lateinit var defaultCirclePaint: Paint
    private  lateinit var progressPaint: Paint
    lateinit var smallCirclePaint: Paint
    lateinit var smallCircleSolidPaint: Paint
    private  lateinit var textPaint: Paint
    /**
     * Fraction of the full turn that the arc sweeps. For example, 0.5 becomes a 180° arc in
     * onDraw.
     */
    @JvmField var progress = 0f
    /**
     * Milliseconds, truncated to whole seconds for the text. Setting 65500 gives countdownSeconds
     * 65 and the text "65", so elapsedTime becomes 0.
     */
    var countdownTime = 0L
        set(value) {
            field = value
            countdownSeconds = countdownTime/1000
            countdownText = "${countdownTime/1000}"
        }
    private var timer: ProgressCountDownTimer? = null

    /**
     * Seconds still left. elapsedTime subtracts this from the total.
     */
    @JvmField var countdownSeconds = 0L

// region#External Attr
    // 圆背景色
    private var circleColor = Color.parseColor("#FFFFFF")

    // 圆圈背景色
    private var defaultCircleColor = Color.parseColor("#AAAAAA")

    // 圆圈背景宽度
    private var defaultStrokeWidth = DensityUtils.dpToPx(context, 5).toFloat()

    // 半径
    private var radius = DensityUtils.dpToPx(context, 100).toFloat()

    // 进度色
    @JvmField var progressColor = ThemeColors.getColor(getContext(), 1)

    // 进度宽度
    private var progressStrokeWidth = DensityUtils.dpToPx(context, 5).toFloat()

    // 进度点Solid色
    private var smallCircleSolidColor = ThemeColors.getColor(getContext(), 1)

    // 进度点Stroke色
    private var smallCircleColor = ThemeColors.getColor(getContext(), 1)

    // 进度点Stroke宽度
    private var smallCircleStrokeWidth = DensityUtils.dpToPx(context, 2).toFloat()

    // 进度点半径
    private var smallCircleRadius = DensityUtils.dpToPx(context, 6).toFloat()

    // 字体颜色
    private var textColor = ThemeColors.getColor(getContext(), 1)

    // 字体大小
    private var textSize = DensityUtils.dpToPx(context, 40).toFloat()

    // 起始点
    var mStartSweepValue = -90

    // 精度调节
    var extraDistance = 0.7f

// endregion#External Attr

    @JvmField var countdownText = ""
    @JvmField var running = true
   constructor(context: Context?):super(context, null,  0){
       applyAttributes(null)
   }

    constructor(context: Context?, attrs: AttributeSet?):super(context, attrs,  0){
        applyAttributes(attrs)
    }

    /**
     * Only styleable indices 2 to 13 are handled. Any other index keeps the default built from dp
     * values and theme colour 1.
     */
    fun applyAttributes(attrs: AttributeSet?) {
        Logger.logError(TAG,"context: Context?, attrs: AttributeSet?, defStyleAttr: Int")
        val ta = context?.obtainStyledAttributes(attrs, ListUtils.countDownProgressStyleable)
        ta?.run{
            val attrCount = ta.indexCount
            for (i in 0 until attrCount) {
                when (val index = ta.getIndex(i)) {
                    2 -> radius = ta.getDimension(index, radius)
                    3 -> circleColor = ta.getColor(index, circleColor)
                    4 -> defaultCircleColor = ta.getColor(index, defaultCircleColor)
                    5 -> defaultStrokeWidth = ta.getDimension(index, defaultStrokeWidth)
                    6 -> progressColor = ta.getColor(index, progressColor)
                    7 -> progressStrokeWidth = ta.getDimension(index, progressStrokeWidth)
                    8 -> smallCircleRadius = ta.getDimension(index, smallCircleRadius)
                    9 -> smallCircleSolidColor = ta.getColor(index, smallCircleSolidColor)
                    10 -> smallCircleColor = ta.getColor(index, smallCircleColor)
                    11 -> smallCircleStrokeWidth = ta.getDimension(index, smallCircleStrokeWidth)
                    12 -> textColor = ta.getColor(index, textColor)
                    13 -> textSize = ta.getDimension(index, textSize)
                }
            }
        }
        // The paints are built only after the attribute loop, so they use any overridden colours
        // and widths.
        ta?.recycle()

        //圆背景画笔
        defaultCirclePaint = Paint()
        defaultCirclePaint.isAntiAlias = true      //设置画笔为抗锯齿
        defaultCirclePaint.isDither = true         //设置画笔为防抖动
        defaultCirclePaint.style =
            Paint.Style.STROKE       //设置画笔为不填充
        defaultCirclePaint.strokeWidth =
            defaultStrokeWidth.toFloat()   //设置画笔宽度
        defaultCirclePaint.color = defaultCircleColor  //设置画笔颜色

        // 精度画笔
        progressPaint = Paint()
        progressPaint.isAntiAlias = true       //设置画笔为抗锯齿
        progressPaint.isDither = true          //设置画笔为防抖动
        progressPaint.style = Paint.Style.STROKE //设置画笔为不填充
        progressPaint.strokeWidth = progressStrokeWidth.toFloat()    //设置画笔宽度
        progressPaint.color = progressColor
        progressPaint.strokeCap = Paint.Cap.BUTT

        // 精度跟随点画笔
        smallCirclePaint = Paint()
        smallCirclePaint.isAntiAlias = true  //设置画笔为抗锯齿
        smallCirclePaint.isDither = true //设置画笔为防抖动
        smallCirclePaint.style = Paint.Style.STROKE  //设置画笔为空心
        smallCirclePaint.strokeWidth = smallCircleStrokeWidth.toFloat()   //设置画笔宽度
        smallCirclePaint.color = smallCircleColor

        // 精度跟随点画笔
        smallCircleSolidPaint = Paint()
        smallCircleSolidPaint.isAntiAlias = true  //设置画笔为抗锯齿
        smallCircleSolidPaint.isDither = true //设置画笔为防抖动
        smallCircleSolidPaint.style = Paint.Style.FILL  //设置画笔为填充
        smallCircleSolidPaint.color = smallCircleSolidColor// 填充颜色

        textPaint = Paint()
        textPaint.isAntiAlias = true  //设置画笔为抗锯齿
        textPaint.isDither = true //设置画笔为防抖动
        textPaint.style = Paint.Style.FILL  //设置画笔为填充
        textPaint.color = textColor  //设置画笔颜色
        textPaint.textSize = textSize
        textPaint.typeface = Typeface.MONOSPACE
    }

    /**
     * Cancels any previous timer first, so that two timers never drive this view at once.
     */
    fun startCountdown(onFinish: () -> Unit) {
        timer?.cancel()
        timer = ProgressCountDownTimer(this, onFinish, countdownTime)
        timer?.start()
    }

    /**
     * Starts a countdown immediately rather than only storing the callback.
     */
    fun setOnFinishListener(onFinish: () -> Unit) = startCountdown(onFinish)
    fun stop() = stopCountdown()

    /**
     * Clears the timer reference, so a later startCountdown creates a new timer.
     */
    fun stopCountdown() {
        running = false
        Logger.logError(TAG,"notifyListener: $running")
        timer?.cancel()
        timer = null
    }

    /**
     * Whole seconds elapsed. With countdownTime 65000 and countdownSeconds 60, this gives 5.
     */
    val elapsedTime: Int
        get() = (countdownTime/1000 - countdownSeconds).toInt()
    /**
     * The canvas is shifted by padding plus edgeInset, so the circle centred at (radius, radius)
     * stays inside the view.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        //圆心画笔整体位移
        canvas.translate(paddingLeft + edgeInset(), paddingTop + edgeInset())
        //传入圆心坐标和半径，开始画圆形
        canvas.drawCircle(
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            defaultCirclePaint
        )
        // The arc is bounded by the circle's square. It starts at mStartSweepValue degrees, where
        // -90 is the top, and sweeps clockwise. For example, progress 0.25 sweeps 90° to the
        // right-hand side.
        val oval =
            RectF(0f, 0f, radius * 2f, radius * 2f)
        //mStartSweepValue - 起始点0点方向为始  0- 360
        //传入圆心所在正方形坐标，画弧线
        canvas.drawArc(
            oval,
            mStartSweepValue.toFloat(),
            progress * 360,
            false,
            progressPaint
        )

        // 当前字体长度
        val currentLength = textPaint.measureText(countdownText)
        // 当前字体高度测量误差补偿
        val bottom = textPaint.descent()
        val top = textPaint.ascent()
        // Ascent is negative, so half of descent plus ascent centres the glyphs vertically. For
        // example, ascent -30 and descent 8 give -11, which puts the baseline at radius + 11.
        val fontoffset = (bottom + top) / 2
        // 当前字体偏移中点
        val textX = radius-(currentLength) / 2
        val textY = radius-(fontoffset)

        //进度跟随点
        val angle =
            abs((progress * 360 + extraDistance) * Math.PI / 180)// 弧度
        // The dot angle is measured clockwise from the top, and extraDistance is added only to the
        // dot, not to the arc. It lines up with the arc end only while mStartSweepValue is -90.
        val sin = sin(angle) // 弧度对应的系数值
        val cos = cos(angle) // 弧度对应的系数值
        // With progress 0.25 the angle is about 90.7°, which gives x ≈ 2·radius and y ≈ radius, at
        // the right edge of the ring.
        val x = abs(sin * radius + radius)
        val y = abs(radius - cos * radius)
        canvas.drawText(countdownText, textX,textY,textPaint)
        canvas.drawCircle(
            x.toFloat(),
            y.toFloat(),
            smallCircleRadius.toFloat(),
            smallCirclePaint
        )
        // The fill radius is the dot radius minus the stroke width. With the default 6 dp and 2
        // dp, the fill is 4 dp, while the stroke covers 5 dp to 7 dp.
        canvas.drawCircle(
            x.toFloat(),
            y.toFloat(),
            smallCircleRadius-smallCircleStrokeWidth.toFloat(),
            smallCircleSolidPaint
        )
        // Undoes the translate, so that drawing done after this call is not shifted.
        canvas.restore()
    }

    /**
     * The larger of half the wider ring stroke and the dot's outer radius. With the defaults this
     * is max(2.5, 7) = 7 dp.
     */
    private fun edgeInset(): Float =
        maxOf(maxOf(defaultStrokeWidth, progressStrokeWidth) / 2f,
            smallCircleRadius + smallCircleStrokeWidth / 2f)

     /**
      * Any mode other than EXACTLY is replaced by an exact size. With the defaults this is 200 +
      * 14 = 214 dp plus padding.
      */
     override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec1 = widthMeasureSpec
        var heightMeasureSpec1 = heightMeasureSpec
        val widthMode = MeasureSpec.getMode(widthMeasureSpec1)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec1)
        val max = edgeInset() * 2
        // Diameter plus room on each side for half the wider stroke or the progress dot, whichever
        // is larger, plus padding.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthMeasureSpec1 = MeasureSpec
                .makeMeasureSpec(
                    (radius * 2 + max +
                            paddingLeft + paddingRight).toInt(),
                    MeasureSpec.EXACTLY
                )
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec1 = MeasureSpec
                .makeMeasureSpec(
                    (radius * 2 + max +
                            paddingTop + paddingBottom).toInt(),
                    MeasureSpec.EXACTLY
                )
        }
        super.onMeasure(widthMeasureSpec1, heightMeasureSpec1)
    }
}
