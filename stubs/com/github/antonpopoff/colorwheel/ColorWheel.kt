// Stand-in for com.github.antonpopoff.colorwheel.ColorWheel (colorwheel, not on Maven Central): a
// view holding the picked colour; setRgb sets it and tells the listener. It draws nothing.
package com.github.antonpopoff.colorwheel

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ColorWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var colorChangeListener: ((Int) -> Unit)? = null

    fun setRgb(rgb: Int) {
        colorChangeListener?.invoke(rgb)
    }

    fun setColorChangeListener(listener: ((Int) -> Unit)?) {
        colorChangeListener = listener
    }
}
