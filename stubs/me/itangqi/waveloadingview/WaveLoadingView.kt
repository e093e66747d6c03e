// Stand-in for the WaveLoadingView library, which no registry serves here: a view that fills
// itself up to the progress with a wave in the wave colour; the wave moves while it is animated.
package me.itangqi.waveloadingview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import kotlin.math.PI
import kotlin.math.sin

class WaveLoadingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var waveColor: Int = Color.BLUE
        set(value) {
            field = value
            invalidate()
        }
    private var progress = 0
    private var phase = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val wave = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            phase = interpolatedTime
        }
    }.apply {
        duration = 1500
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
    }

    fun setProgressValue(progress: Int) {
        this.progress = progress
        invalidate()
    }

    /**
     * The wave runs as a view Animation, so the view's animation property shows it; the library
     * drives its wave with property animators, which that property does not report.
     */
    fun startAnimation() = startAnimation(wave)

    fun endAnimation() = wave.cancel()

    fun cancelAnimation() = clearAnimation()

    override fun onDraw(canvas: Canvas) {
        val level = height * (100 - progress) / 100f
        path.reset()
        path.moveTo(0f, height.toFloat())
        for (x in 0..width step 4) {
            path.lineTo(x.toFloat(), level + 6 * sin(2 * PI * (x.toFloat() / width + phase)).toFloat())
        }
        path.lineTo(width.toFloat(), height.toFloat())
        paint.color = waveColor
        canvas.drawPath(path, paint)
    }
}
