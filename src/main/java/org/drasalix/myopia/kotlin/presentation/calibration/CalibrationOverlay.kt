/*
 * Draws the calibration camera overlay. In circle mode it paints a vertical gradient, a filled
 * circle sized from the detected face, a see-through hole and a ring around that hole. In research
 * mode it draws only an outline around the detected face. initialize supplies the mode and the
 * preview size, and onSizeChanged supplies the canvas size; whichever of the two runs second
 * computes previewScale. onFaceDetected updates the radius or the rectangle and schedules onDraw.
 */
package org.drasalix.myopia.kotlin.presentation.calibration

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.util.AttributeSet
import android.util.Size
import android.util.SizeF
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.math.sqrt

import org.drasalix.myopia.R

class CalibrationOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var canvasRect: RectF? = null
    private lateinit var hollowPaint: Paint
    private lateinit var bgPaint: Paint
    private var colorTop = 0
    private var colorBottom = 0
    private var previewSize: SizeF? = null
    private var circleRadius = 0f
    private lateinit var circlePaint: Paint
    private lateinit var strokePaint: Paint
    private var faceRect: RectF? = null
    private var previewScale: PointF? = null
    private lateinit var faceRectPaint: Paint
    private var mode = MODE_CIRCLE
    private fun init(c: Context) {
        setWillNotDraw(false)
        // A software layer gives the view its own bitmap, so hollowPaint's CLEAR mode erases to
        // transparent pixels there rather than into the window behind.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        colorTop = c.getColor(R.color.bluishGray)
        colorBottom = c.getColor(R.color.background)
        bgPaint = Paint().apply {
            style = Paint.Style.FILL
        }
        hollowPaint = Paint().apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(c, R.color.background)
            // Under CLEAR the result pixel is zero whatever the paint colour, so this colour has
            // no visible effect.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics)
            color = ContextCompat.getColor(c, R.color.primary)
        }
        circlePaint = Paint().apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(c, R.color.primaryTransparent)
        }
        faceRectPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(c, R.color.bubbleGreen)
        }
    }

    /**
     * Reads a Rect in preview coordinates under the key "detectionResultFaceRect"; a missing rect
     * returns without redrawing. postInvalidate may be called from any thread.
     */
    fun onFaceDetected(result: Bundle) {
        // Detections are dropped until initialize and onSizeChanged have both run; previewScale is
        // only set once both previewSize and the canvas size exist.
        canvasRect?.let { cRect ->
            previewSize?.let { ps ->
                previewScale?.let { scale ->
                    val rFaceRect = result.getParcelable<Rect>("detectionResultFaceRect") ?: return
                    when (mode) {
                        MODE_CIRCLE -> {
                            // The floor of 2 keeps a zero-width face from dividing by zero.
                            val faceWidth = rFaceRect.width().coerceAtLeast(2)
                            // Smaller faces give larger circles: preview short side 480 and face
                            // width 120 give 480/120 = 4, sqrt 2, times 1.2 = 2.4, drawn as 0.25 ×
                            // 2.4 = 0.6 of the view width.
                            circleRadius = sqrt((ps.width / faceWidth).toDouble()).toFloat() * 1.2f
                        }
                        // The face is turned a quarter turn and mirrored: face top/bottom become
                        // offsets from the right edge, and left/right become offsets from the
                        // bottom. With width 1080, scale.x 2.25 and top 100, the left edge is 1080
                        // − 225 = 855.
                        MODE_RESEARCH -> faceRect = RectF(
                            cRect.width() - scale.x * rFaceRect.top,
                            cRect.height() - scale.y * rFaceRect.left,
                            cRect.width() - scale.x * rFaceRect.bottom,
                            cRect.height() - scale.y * rFaceRect.right
                        )
                    }
                    postInvalidate()
                }
            }
        }
    }

    fun initialize(argSize: Size, researchMode: Boolean) {
        mode = if (researchMode) MODE_RESEARCH else MODE_CIRCLE
        // Orders the size as portrait, short side first, so Size(640, 480) becomes SizeF(480,
        // 640).
        previewSize = SizeF(
            argSize.width.coerceAtMost(argSize.height).toFloat(),
            argSize.width.coerceAtLeast(argSize.height).toFloat()
        )
        canvasRect?.let { rCR ->
            previewSize?.let { rPS ->
                previewScale = PointF(
                    rCR.width() / rPS.width.coerceAtMost(rPS.height),
                    rCR.height() / rPS.width.coerceAtLeast(rPS.height)
                )
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (mode) {
            MODE_CIRCLE -> {
                canvasRect?.let { canvas.drawRect(it, bgPaint) }
                // The radius stays 0 until the first detection in circle mode, so no filled circle
                // is drawn before it.
                if (circleRadius != 0f) {
                    canvas.drawCircle(
                        width / 2f,
                        height / 2f,
                        width * .25f * circleRadius,
                        circlePaint
                    )
                }
                // Drawing order matters: the hole clears the filled circle inside a quarter-width
                // radius, so a face circle only shows where circleRadius exceeds 1, then the ring
                // is drawn over the edge.
                canvas.drawCircle(width / 2f, height / 2f, width * .25f, hollowPaint)
                canvas.drawCircle(width / 2f, height / 2f, width * .25f, strokePaint)
            }
            MODE_RESEARCH -> {
                faceRect?.let { canvas.drawRect(it, faceRectPaint) }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        canvasRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The gradient spans the full height, so it is rebuilt for each new size.
        bgPaint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), colorTop, colorBottom, Shader.TileMode.CLAMP)
        previewSize?.let { rPS ->
            canvasRect?.let { rCR ->
                previewScale = PointF(
                    rCR.width() / rPS.width.coerceAtMost(rPS.height),
                    rCR.height() / rPS.width.coerceAtLeast(rPS.height)
                )
            }
        }
        super.onSizeChanged(w, h, oldW, oldH)
    }

    companion object {
        const val MODE_CIRCLE = 0
        const val MODE_RESEARCH = 1
    }

    /**
     * Runs after the property initializers above, so the lateinit paints are set before any size
     * or draw callback.
     */
    init {
        init(context)
    }
}
