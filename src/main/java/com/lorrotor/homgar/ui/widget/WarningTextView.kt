/*
 * Shows one device warning at a time as an icon followed by a line of text, cycling through the
 * warnings held in a WarningHintBean. The set...WarningOn methods set flags on the bean. While the
 * view is hidden, they also pick the first warning and call startMarquee, which posts the view
 * itself as a Runnable. Each run step advances a phase state machine: slide the line up into
 * place, pause, scroll it sideways if too wide, slide it up out of sight, then ask the bean for
 * the next warning or hide. onDraw turns the shared offsets, text width and current icon into
 * pixels, and onMeasure supplies the width and height those offsets depend on.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.WarningHintBean
import events.EventCatalog
import app.ui.adapter.ViewUtilsKt.linearCombine
import app.text.TextManager

/**
 * 警告框
 */

class WarningTextView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0), Runnable {
    /**
     * Shown instead of warningBitmap only when the current warning is FREEZE; startMarquee makes
     * the choice.
     */
    private val freezeBitmap: Bitmap
    private val warningBitmap: Bitmap
    private val defaultLowTempText: String
    private val defaultHighTempText: String
    private val defaultFreezeTempText: String
    private var sizeMeasured: Boolean = false
    var textSize: Int = 0
    var textColor: Int = 0
    var textPaint: Paint = Paint()
    var bitmapPaint: Paint
    /**
     * Horizontal shift in pixels subtracted from every x in onDraw; only phase 3 increases it, and
     * it is reset to 0 whenever a text is loaded.
     */
    private var scrollOffset: Int = 0
    /**
     * Text baseline in pixels below the top padding; it starts at twice the measured height, below
     * the view, and phases 2 and 4 lower it by marqueeVelocity per step to move the line up.
     */
    private var yOffset: Int = 0
    /**
     * Cached measureText result for currentText, set only by setText so drawing and the scroll
     * checks don't re-measure.
     */
    private var textWidth: Float = 0.toFloat()
    /**
     * Pixels moved per 10 ms step, both vertically and horizontally.
     */
    var marqueeVelocity: Int = 2
    private var currentText: String = ""
    /**
     * State for run: 1 picks the next warning, 2 slides in, 3 pauses and scrolls, 4 slides out.
     */
    private var phase: Int = 1
    /**
     * Space between the end of the text and the second icon copy while scrolling; also part of the
     * distance that completes one scroll loop.
     */
    private var gapWidth: Int = 0
    /**
     * Content width (measured width minus horizontal padding), fixed at the first measure.
     */
    private var viewWidth: Int = 0
    private var currentWarning: WarningHintBean.WarningType? = null
    private var currentBitmap: Bitmap
    private var warningHintBean = WarningHintBean()
    private val defaultHighHumidityText: String
    private val defaultLowHumidityText: String
    private val defaultHighCo2Text: String
    /**
     * Optional texts that replace the TextManager defaults in getWarningText when not empty;
     * changing one while its warning is shown makes run restart the slide-in with the new text.
     */
    var DEVICE_TEXT_HIGH_TEMP: String = ""
    var DEVICE_TEXT_LOW_TEMP: String = ""
    var DEVICE_TEXT_FREEZE_TEMP: String = ""
    var DEVICE_TEXT_HIGH_HUMIDITY: String = ""
    var DEVICE_TEXT_LOW_HUMIDITY: String = ""
    var DEVICE_TEXT_HIGH_CO2: String = ""
    /**
     * Guarded by the view's monitor; once true, the next run returns without posting again, which
     * ends the loop.
     */
    private var stopped: Boolean = false

    init {
        // 60 dp converted to pixels and rounded: at density 2.0 it is 60*2+0.5 = 120.5, truncated
        // to 120.
        this.gapWidth = (60.0f * context.resources.displayMetrics.density + 0.5f).toInt()
        val textMgr = TextManager
        //高温
        defaultHighTempText = textMgr.getWarningCodeText(EventCatalog.highTemperatureWarning.code)
        //低温
        defaultLowTempText = textMgr.getWarningCodeText(EventCatalog.lowTemperatureWarning.code)
        //冰冻
        defaultFreezeTempText = textMgr.getWarningCodeText(EventCatalog.freeze.code)
        //湿度高
        defaultHighHumidityText = textMgr.getWarningCodeText(EventCatalog.highHumidity.code)
        //湿度低
        defaultLowHumidityText = textMgr.getWarningCodeText(EventCatalog.lowHumidity.code)
        defaultHighCo2Text = textMgr.getWarningCodeText(EventCatalog.co2Excessive.code)

        //图标
        this.warningBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_warning)
        this.freezeBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_freeze)
        currentBitmap = warningBitmap

        // Attribute indices 0, 1 and 2 are read as velocity, colour and text size, with defaults
        // 2, black and 15 px.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WarningTextView, 0, 0)
        this.textSize = typedArray.getDimensionPixelSize(2, 15)
        this.textColor = typedArray.getColor(1, Color.parseColor("#000000"))
        this.textPaint.textSize = this.textSize.toFloat()
        this.textPaint.color = this.textColor
        this.textPaint.isAntiAlias = true
        this.marqueeVelocity = typedArray.getInt(0, 2)
        typedArray.recycle()
        this.bitmapPaint = Paint()
        this.bitmapPaint.isAntiAlias = true
        this.bitmapPaint.isDither = true
        this.bitmapPaint.isFilterBitmap = true
        this.bitmapPaint.style = Paint.Style.FILL
        // Hidden until a warning flag is set and the bean yields a warning.
        this.visibility = View.GONE
    }

    /**
     * Keeps the text and its measured width together; every text change goes through here.
     */
    private fun setText(txt: String) {
        this.currentText = txt
        this.textWidth = this.textPaint.measureText(txt)
    }

    /**
     * Swaps in a new bean; if the view is visible, the running loop reads it only at its next bean
     * query, otherwise the first warning starts at once.
     */
    private fun setWarningHintBean(bean: WarningHintBean) {
        this.warningHintBean = bean
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }

    }

    /**
     * Resolves the text for a warning type: the matching DEVICE_TEXT override if not empty, else
     * the TextManager default loaded in init; null and unlisted types give an empty string.
     */
    fun getWarningText(type: WarningHintBean.WarningType?): String {
        var str = ""
        when (type) {

            WarningHintBean.WarningType.HIGH_TEMP -> {
                //高温
                str = this.DEVICE_TEXT_HIGH_TEMP
                if (str.isEmpty()) {
                    str = this.defaultHighTempText
                }
            }
            WarningHintBean.WarningType.LOW_TEMP -> {
                //低温
                str = this.DEVICE_TEXT_LOW_TEMP
                if (str.isEmpty()) {
                    str = this.defaultLowTempText
                }
            }
            WarningHintBean.WarningType.FREEZE -> {
                //冰冻
                str = this.DEVICE_TEXT_FREEZE_TEMP
                if (str.isEmpty()) {
                    str = this.defaultFreezeTempText
                }
            }

            WarningHintBean.WarningType.HIGH_HUMIDITY -> {
                //湿度高
                str = this.DEVICE_TEXT_HIGH_HUMIDITY
                if (str.isEmpty()) {
                    str = this.defaultHighHumidityText
                }
            }
            WarningHintBean.WarningType.LOW_HUMIDITY -> {
                //湿度低
                str = this.DEVICE_TEXT_LOW_HUMIDITY
                if (str.isEmpty()) {
                    str = this.defaultLowHumidityText
                }
            }
            WarningHintBean.WarningType.HIGH_CO2 -> {
                //空气质量
                str = this.DEVICE_TEXT_HIGH_CO2
                if (str.isEmpty()) {
                    str = this.defaultHighCo2Text
                }
            }
            else -> str = ""
        }
        return  str
    }

    /**
     * Loads the current warning's text and icon, places the line below the view and enters phase 2
     * after a 1 s delay; it clears stopped so a loop ended by stopMarquee can run again.
     */
    fun startMarquee() {
        synchronized(this) {
            this.stopped = false
            this.setText(this.getWarningText(this.currentWarning))
            if (this.currentWarning == WarningHintBean.WarningType.FREEZE) {//如果是冰冻报警
                this.currentBitmap = this.freezeBitmap//换上冰冻的图标
            } else {//otherwise
                this.currentBitmap = this.warningBitmap//就用普通图标
            }

            this.scrollOffset = 0
            // Twice the height puts the baseline below the visible area, so phase 2 slides the
            // line up into view.
            this.yOffset = this.measuredHeight * 2
            this.phase = 2
            this.postDelayed(this, 1000L)
        }
    }

    /**
     * Only sets the flag; a run that is already posted still executes once and returns at its
     * stopped check.
     */
    fun stopMarquee() {
        synchronized(this) {
            this.stopped = true
        }
    }

    override fun onDraw(canvas :  Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        // Content at least as wide as the view is drawn from x = -scrollOffset, with the icon's
        // bottom 4 px below the text baseline.
        if (this.textWidth + this.currentBitmap.width >= this.viewWidth) {

            //绘制图片
            val yy = 4f
            canvas.drawBitmap(this.currentBitmap, null, RectF(-this.scrollOffset.toFloat(),
                    (this.yOffset + yy - this.currentBitmap.height),
                    (-this.scrollOffset + this.currentBitmap.width).toFloat(),
                    (this.yOffset + yy)), this.bitmapPaint)

            //绘制文本
            canvas.drawText(this.currentText, (-this.scrollOffset + this.currentBitmap.width).toFloat(),
                    this.yOffset.toFloat(),
                    this.textPaint)


            // A second copy starts bitmap width + text width + gap later; when phase 3 reaches
            // that offset the copy sits at x = 0, where the first one started, so the loop looks
            // seamless. Example: icon 40, text 300 and gap 120 reset at an offset of 460.
            if (this.textWidth + this.currentBitmap.width > this.viewWidth) {

                //绘制图片
                val xx2 = gapWidth
                canvas.drawBitmap(this.currentBitmap, null, RectF(-this.scrollOffset + textWidth + this.currentBitmap.width + xx2,
                        (this.yOffset + yy - this.currentBitmap.height),
                        (-this.scrollOffset + this.currentBitmap.width).toFloat() + this.textWidth + this.currentBitmap.width + xx2,
                        (this.yOffset + yy)), this.bitmapPaint)


                //绘制文本
                canvas.drawText(this.currentText, (-this.scrollOffset + this.currentBitmap.width + this.textWidth + this.currentBitmap.width + xx2), this.yOffset.toFloat(), this.textPaint)



            }
        } else {

            // Content that fits is centred: view 400, text 200 and icon 40 give cx = (400 - 240) /
            // 2 = 80, so the text starts at 120.
            val cx = ((this.viewWidth - (this.textWidth + this.currentBitmap.width.toFloat())) / 2.0f)

            //绘制图标
            val yy = 4f
            canvas.drawBitmap(this.currentBitmap, null, RectF(cx,
                    (this.yOffset + yy - this.currentBitmap.height),
                    (cx + this.currentBitmap.width) - scrollOffset,
                    (this.yOffset + yy)), this.bitmapPaint)

            //绘制文本
            canvas.drawText(this.currentText,
                    cx + this.currentBitmap.width,
                    this.yOffset.toFloat(), this.textPaint)

        }
    }

    override public fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // Without an exact height, forces one computed by linearCombine from density and textSize,
        // so the height follows the text size.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != 1073741824) {/*1073741824 = MeasureSpec.EXACTLY*/
            val exactHeightSpec = View.MeasureSpec.makeMeasureSpec(linearCombine(
                    this.context.resources.displayMetrics.density, 8.0f, 0.5f, this.textSize.toFloat()).toInt(), 1073741824)
            heightSpec = exactHeightSpec
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
        // viewWidth and the starting yOffset are captured only on the first measure; later
        // measures leave them unchanged.
        if (!this.sizeMeasured) {
            this.sizeMeasured = true
            this.viewWidth = this.measuredWidth - this.paddingLeft - this.paddingRight
            this.yOffset = this.measuredHeight * 2
        }

    }

    /**
     * One step of the marquee; each branch that continues posts the view again, so the loop runs
     * on the view's message queue until it is stopped or hidden.
     */
    public override fun run() {
        synchronized(this) {
            if (this.stopped) {
                return
            }
        }

        val newText = this.getWarningText(this.currentWarning)/*轉換字串*/
        // The texts differ when a DEVICE_TEXT override changed after loading; the line then
        // restarts from below with the new text, as in startMarquee.
        if (this.currentText != newText) {//判斷較新的字串與當前字串是否相等
            //若不相等
            synchronized(this) {//上锁
                this.stopped = false
                this.setText(this.getWarningText(this.currentWarning))//换成新的字串
                this.scrollOffset = 0//设定滑动的偏移量
                this.yOffset = this.measuredHeight * 2//设定Y轴绘制偏移量
                this.phase = 2//切换到 第二回合
                this.postDelayed(this, 1000L)//稍等1秒重新宣告執行自身
            }
        } else {
            when (this.phase) {/*阶段*/
                1/*切换到下一条警告*/ -> {
                    // Stops before switching because startMarquee clears the flag again if there
                    // is a next warning; if there is none, stopped stays true and the view is
                    // hidden.
                    this.stopMarquee()
                    this.currentWarning = this.warningHintBean.getNextWarning(this.currentWarning)
                    if (this.currentWarning == null) {/*如果没有下一条警告*/
                        this.visibility = View.GONE/*就隐藏自己*/
                    } else {/*反之*/
                        this.startMarquee()/*开始跑马灯*/
                    }
                }
                2/*文本上移进入显示区域*/ -> {
                    this.yOffset -= this.marqueeVelocity//文本上移
                    // Stops 12 px above the bottom. Example: with height 40 and velocity 2, the
                    // line starts at 80 and needs 26 steps of 10 ms to reach 28, then waits 2.5 s.
                    if (this.yOffset > this.measuredHeight - 12) {//还没有到达停留位置
                        this.postDelayed(this, 10L)//稍等10ms重新宣告執行自身
                    } else {//若反之
                        this.phase = 3//切换到 第三回合
                        this.postDelayed(this, 2500L)//停留文本2.5秒
                    }
                    this.postInvalidate()
                }
                3/*横向滚动过长的文本*/ -> {

                    // Only content wider than the view scrolls; phase 3 then repeats every 10 ms
                    // until the offset passes one full loop.
                    if (this.viewWidth < this.textWidth + this.currentBitmap.width) {
                        this.scrollOffset += this.marqueeVelocity
                    }

                    var scrolledPast: Boolean
                    if (this.viewWidth < this.textWidth + this.currentBitmap.width
                            && this.scrollOffset >= this.currentBitmap.width + this.textWidth.toInt() + this.gapWidth) {
                        scrolledPast = true
                    } else {
                        scrolledPast = false
                    }

                    if (scrolledPast || this.viewWidth > this.textWidth + this.currentBitmap.width) {
                        val nextWarning = this.warningHintBean.getNextWarning(this.currentWarning)
                        // When the bean returns the same warning again, the line stays and
                        // scrolling restarts from 0 after 2.5 s instead of sliding out.
                        if (nextWarning != null && nextWarning == this.currentWarning) {
                            this.scrollOffset = 0
                        } else {
                            this.phase = 4
                        }

                        this.postDelayed(this, 2500L)
                    } else {
                        this.postDelayed(this, 10L)
                    }

                    this.postInvalidate()
                }
                4/*停留文本之后继续上移文本*/ -> {
                    this.yOffset -= this.marqueeVelocity
                    this.postDelayed(this, 10L)
                    this.postInvalidate()
                    // Slides out until the baseline is above -12; from 28 at velocity 2 this takes
                    // 21 steps, and the run already posted then executes phase 1.
                    if (this.yOffset < -12.0f) {
                        this.phase = 1//切入 第一回合
                    }
                }
            }
        }
    }


    /**
     * 冰冻警告
     * @param on Boolean
     */
    fun setFreezeWarningOn(on: Boolean) {
        //冰冻
        this.warningHintBean.isFreezeWarning = (on)
        // While the view is visible, the new flag takes effect only when the loop next asks the
        // bean for a warning; while it is hidden, display starts from the bean's first warning.
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }
    }

    /**
     * 二氧化碳浓度高警告
     * @param on Boolean
     */
    fun setHighCo2WarningOn(on: Boolean) {
        //二氧化碳浓度高警告
        this.warningHintBean.isHighCo2Warning = (on)
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }
    }

    /**
     * 湿度高警告
     * @param on Boolean
     */
    fun setHighHumidityWarningOn(on: Boolean) {
        //湿度高警告
        this.warningHintBean.isHighHumidityWarning = (on)
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }
    }

    /**
     * 高温警告
     * @param on Boolean
     */
    fun setHighTempWarningOn(on: Boolean) {
        //温度高警告
        this.warningHintBean.isHighTempWarning = (on)
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }
    }

    /**
     * 湿度低警告
     * @param on Boolean
     */
    fun setLowHumidityWarningOn(on: Boolean) {
        //湿度低警告
        this.warningHintBean.isLowHumidityWarning = (on)
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }
    }

    /**
     * 低温警告
     * @param on Boolean
     */
    fun setLowTempWarningOn(on: Boolean) {
        //低温警告
        this.warningHintBean.isLowTempWarning = (on)
        if (this.visibility == View.GONE) {
            this.currentWarning = this.warningHintBean.getNextWarning(null)
            if (this.currentWarning != null) {
                this.visibility = View.VISIBLE
                this.startMarquee()
            }
        }

    }


    /**
     * Only resets the bean; the current warning keeps showing until the loop next asks the bean.
     */
    fun resetWarnings() {
        this.warningHintBean.reset()
    }


}
