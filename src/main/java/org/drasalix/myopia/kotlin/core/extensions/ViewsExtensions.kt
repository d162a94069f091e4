/*
 * Extension helpers for Android activities, views, text views, image buttons, bitmaps and
 * snackbars. The fade and pop helpers each build a 500 ms ObjectAnimator on alpha, and the pop
 * helpers also animate translationY. They make the view visible when the animation starts, and the
 * "out" variants set it GONE when it ends. The bounce overloads all funnel into one looping
 * translationY animation. createBitmapWithBorder relies on strict drawing order: the circle mask
 * first, then the bitmap composited into it, then the ring.
 */
package org.drasalix.myopia.kotlin.core.extensions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.material.snackbar.Snackbar

import org.drasalix.myopia.R
import org.drasalix.myopia.java.utils.Utils
import org.drasalix.myopia.kotlin.presentation.home.ActivityHome

/**
 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing ActivityHome in the task, so
 * home comes forward instead of being stacked again.
 */
fun Activity.navigateToHomeOrRequestPermissions() {
    val intent = ActivityHome.newIntent(this)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Multiplying by -1 toggles the flip while keeping the magnitude, so a scale of 0.5 becomes -0.5
 * and a second call restores it.
 */
fun View.flipUD() {
    scaleY *= -1f
}

fun View.flipLR() {
    scaleX *= -1f
}

fun View.fadeIn(absolute: Boolean = false) {
    // A GONE view is reset to alpha 0 so the fade starts from invisible rather than from whatever
    // alpha it had when hidden.
    if (visibility == View.GONE) alpha = 0f
    // This local shadows the property. Without absolute, a view caught at alpha 0.4 animates from
    // 0.4 to 1 instead of jumping.
    val alpha = if (absolute) 0f else alpha
    val anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat(View.ALPHA, alpha, 1f))
    anim.duration = 500
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // Showing at start is needed because a GONE view would stay invisible while its alpha
            // rises.
            show()
        }

        override fun onAnimationEnd(animation: Animator) {
            anim.removeAllListeners()
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    })
    anim.start()
}

fun View.fadeOut(absolute: Boolean = false) {
    if (visibility == View.GONE) alpha = 0f
    val alpha = if (absolute) 1f else alpha
    val anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat(View.ALPHA, alpha, 0f))
    anim.duration = 500
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            show()
        }

        override fun onAnimationEnd(animation: Animator) {
            // Hiding after the fade removes the view from layout, so fadeIn on it later resets
            // alpha to 0 first.
            hide()
            anim.removeAllListeners()
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    })
    anim.start()
}

fun View.popUp(absolute: Boolean = false) {
    if (visibility == View.GONE) alpha = 0f
    val alpha = if (absolute) 0f else alpha
    // With a display density of 2.0, 10 dp gives 20 px, so the view slides from -20 px up to its
    // resting position while fading in.
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    val anim = ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.ALPHA, alpha, 1f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, px * -1f, 0f)
    )
    anim.duration = 500
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            show()
        }

        override fun onAnimationEnd(animation: Animator) {
            anim.removeAllListeners()
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    })
    anim.start()
}

fun View.popOut(absolute: Boolean = false) {
    if (visibility == View.GONE) alpha = 0f
    val alpha = if (absolute) 1f else alpha
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    val anim = ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.ALPHA, alpha, 0f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, px * -1f)
    )
    anim.duration = 500
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            show()
        }

        override fun onAnimationEnd(animation: Animator) {
            hide()
            anim.removeAllListeners()
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    })
    anim.start()
}

fun TextView.tintDrawableStart(color: Int) {
    // Index 0 of compoundDrawables is the left drawable. If none is set, nothing is tinted.
    val drawable = compoundDrawables[0]
    if (drawable != null) DrawableCompat.setTint(drawable, color)
}

fun TextView.setTextHoursAndMinutes(totalMinutes: Float, timeFormat: Int = 1) {
    text = Utils.formatTextHoursAndMinutes(context, totalMinutes, timeFormat)
}

fun View.bounceOnce(displayMetrics: DisplayMetrics) {
    // A repeatCount of 0 plays a single 750 ms pass, and the hide in bounce is skipped because it
    // also requires a non-zero count.
    bounce(displayMetrics, 0, 750, false)
}

fun View.bounce(displayMetrics: DisplayMetrics, hideAfter: Boolean) {
    bounce(displayMetrics, 50, 750, hideAfter)
}

fun View.bounce(displayMetrics: DisplayMetrics, repeatCount: Int = 50, duration: Int = 750, hideAfter: Boolean = true) {
    val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics)
    // The view drops from 5 dp above its position down to rest. REVERSE makes alternate passes
    // rise back up.
    val anim = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, px * -1f, 0f))
    anim.duration = duration.toLong()
    // With the default of 50, there are 51 passes of 750 ms, about 38 s in all.
    anim.repeatCount = repeatCount
    anim.repeatMode = ObjectAnimator.REVERSE
    anim.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            show()
        }

        override fun onAnimationEnd(animator: Animator) {
            anim.cancel()
            // The view is hidden only when requested and only when the animation actually
            // repeated.
            if (hideAfter && repeatCount != 0)
                hide()
        }

        override fun onAnimationCancel(animator: Animator) = Unit

        override fun onAnimationRepeat(animator: Animator) = Unit
    })
    anim.start()
}

fun ImageButton.tint(color: Int) {
    // SRC_IN keeps the image's alpha shape and paints every visible pixel in the given color.
    setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun Bitmap.createBitmapWithBorder(borderSize: Float, borderColor: Int): Bitmap {
    var squaredBitmap = this
    // The border is added on both sides, so borderSize 4 enlarges each dimension by 8 px. toInt
    // truncates, so 2.5 gives 5.
    val size = (2 * borderSize).toInt()
    val halfWidth = this.width / 2
    val halfHeight = this.height / 2
    // The radius is half the shorter side: a 100×80 bitmap gives 40, cropping to a centered
    // circle.
    val circleRadius = Math.min(halfWidth, halfHeight).toFloat()
    val output = Bitmap.createBitmap(
        squaredBitmap.width + size,
        squaredBitmap.height + size,
        Bitmap.Config.ARGB_8888
    )
    // The centre is offset by borderSize because the bitmap is drawn at that offset in the larger
    // canvas.
    val centerX = halfWidth + borderSize
    val centerY = halfHeight + borderSize
    val paint = Paint()
    val canvas = Canvas(output)

    // Transparent background
    canvas.drawARGB(0, 0, 0, 0)

    // Draw circle
    paint.isAntiAlias = true
    paint.style = Paint.Style.FILL
    canvas.drawCircle(centerX, centerY, circleRadius, paint)

    // Draw bitmap clipped to the circle
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(squaredBitmap, borderSize, borderSize, paint)

    // Draw border
    paint.xfermode = null
    // A stroke straddles its path, so half the border width overlaps the image edge and half lies
    // in the added margin.
    paint.style = Paint.Style.STROKE
    paint.color = borderColor
    paint.strokeWidth = borderSize
    canvas.drawCircle(centerX, centerY, circleRadius, paint)
    return output
}

fun Snackbar.setIcon(drawable: Drawable): Snackbar {
    // The icon is placed at the left of the message at its intrinsic size. Returning this allows
    // chaining on the Snackbar.
    val textView = view.findViewById<TextView>(R.id.snackbar_text)
    textView?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    return this
}
