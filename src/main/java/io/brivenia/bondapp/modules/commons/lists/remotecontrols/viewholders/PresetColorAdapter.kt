/*
 * Item count and colors come from the holder's presetColors; each row is a plain View sized in
 * code and painted as a filled circle with a silver outline. A tap pushes the chosen color into
 * the holder's picker view and reports it as HSV through the holder's listener.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.shared.pokos.HSV
import kotlin.math.min

/**
 * The row of preset color dots under a color picker. Tapping a dot moves the picker to that color
 * and sends it to the holder's listener at once.
 */
class PresetColorAdapter(
    private val holder: RemoteControlColorPickerViewHolder,
    private val remoteColorPicker: RemoteColorPicker,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<PresetColorAdapter.ColorViewHolder>() {

    class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val density = parent.resources.displayMetrics.density
        val margin = (6 * density).toInt()
        // Dots are at most 32dp, and smaller when the row is too narrow to hold all of them.
        val available = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
        /**
         * For example, at density 2 with 600px of width and 10 colors, margin is 12px and fitting
         * is 600/10 - 24 = 36px, so dots are 36px instead of 64px; before the list has a width,
         * only the 32dp cap applies.
         */
        val fitting = if (available > 0) available / itemCount - 2 * margin else Int.MAX_VALUE
        /**
         * coerceAtLeast sets a 16dp floor that wins over fitting, so a narrow row never gets dots
         * smaller than that.
         */
        val size = min((32 * density).toInt(), fitting).coerceAtLeast((16 * density).toInt())

        val view = View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) }
        }
        return ColorViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ColorViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val color = ContextCompat.getColor(context, holder.presetColors[position])
        viewHolder.itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            // The stroke is one dp cut to whole pixels, which is 0 below density 1.
            setStroke((context.resources.displayMetrics.density).toInt(), ContextCompat.getColor(context, R.color.silver))
        }
        viewHolder.itemView.setOnClickListener {
            holder.binding.colorPickerView.setRgb(color)
            holder.listener?.onColorPickerChanged(remoteColorPicker, HSV.fromRGB(color))
        }
    }

    override fun getItemCount(): Int = holder.presetColors.size
}
