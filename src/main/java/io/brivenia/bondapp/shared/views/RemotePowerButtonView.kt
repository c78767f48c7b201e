package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import io.brivenia.bondapp.databinding.ViewRemotePowerButtonBinding

class RemotePowerButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    val binding = ViewRemotePowerButtonBinding.inflate(LayoutInflater.from(context), this, true)

    fun startAnimatingPowerButton() {
        // Scales the aura from 1x to 2.25x around its centre. REVERSE with INFINITE grows then
        // shrinks, each leg taking 800 ms, so one full pulse lasts 1.6 s and repeats until
        // cleared.
        val animation = ScaleAnimation(
                1f, 2.25f, // Start and end values for the X axis scaling
                1f, 2.25f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, .5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, .5f) // Pivot point of Y scaling

        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.duration = 800

        binding.powerAuraImageView.startAnimation(animation)
    }

    fun stopAnimatingPowerButton() {
        // The pulse repeats forever, so it only stops when it is cleared here.
        binding.powerAuraImageView.clearAnimation()
    }
}
