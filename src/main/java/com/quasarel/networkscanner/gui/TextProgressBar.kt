package com.quasarel.networkscanner.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

class TextProgressBar : ProgressBar {
    private var paint: Paint? = null
    /**
     * The setter and onDraw are both synchronized on this bar, so the text cannot change in the
     * middle of a draw.
     */
    var text = ""
        @Synchronized
        set(text) {
            field = text
            // Needed or else the text won't be rendered
            invalidate()
        }
    private var textBounds: Rect? = null

    /**
     * Instantiates a progress bar with text drawn in the center of the bar.
     */
    constructor(context: Context) : super(context) {
        setUpProgressBar()
    }

    /**
     * Instantiates a progress bar with text drawn in the center of the bar.
     */
    constructor(
            context: Context,
            attrs: AttributeSet,
    ) : super(context, attrs) {
        setUpProgressBar()
    }

    /**
     * Instantiates a progress bar with text drawn in the center of the bar.
     */
    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyleAttr: Int,
    ) : super(
            context, attrs,
            defStyleAttr
    ) {
        setUpProgressBar()
    }

    /**
     * Every constructor calls this, so paint and textBounds are non-null afterwards; the !! uses
     * depend on that.
     */
    private fun setUpProgressBar() {
        textBounds = Rect()
        paint = Paint()
        paint!!.color = Color.WHITE
        paint!!.isAntiAlias = true
        paint!!.textAlign = Paint.Align.CENTER
    }

    /**
     * Draw the text in the center of the progress bar.
     *
     * @see android.widget.ProgressBar.onDraw
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw the text to the center of the progress bar
        paint!!.getTextBounds(text, 0, text.length, textBounds)
        // Both the text size and the baseline are 90% of the bar height. For example, a 40px-high
        // bar gets 36px text drawn at y=36, and x is the midpoint because textAlign is CENTER.
        paint!!.textSize = (height * 0.9).toFloat()
        val x = (width / 2).toFloat()
        val y = (height * 0.9).toFloat()
        canvas.drawText(text, x, y, paint!!)
    }

    fun setTextColor(color: Int) {
        paint!!.color = color

        // Needed or else the text won't be rendered
        invalidate()
    }
}
