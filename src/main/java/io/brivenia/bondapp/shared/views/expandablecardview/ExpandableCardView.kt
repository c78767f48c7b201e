/*
 * A collapsible card: tapping the header flips the expanded state, shows either the item grid or a
 * spacer, rotates the arrow and logs the new state. The view is always inflated expanded, so
 * `setup` must be called to set the title, the grid and, if asked, the collapsed starting state.
 */
package io.brivenia.bondapp.shared.views.expandablecardview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager

import io.brivenia.bondapp.databinding.ViewExpandableCardBinding
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper

class ExpandableCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    val binding: ViewExpandableCardBinding =
        ViewExpandableCardBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Starts true to match the inflated layout, where the list is shown; only
     * `onExpandStatusChanged` changes it afterwards.
     */
    private var isExpanded: Boolean = true

    init {
        binding.headerLayout.setOnClickListener {
            onExpandStatusChanged()
        }
    }

    fun setup(titleRes: Int, items: List<ExpandableCardItem>, isExpanded: Boolean = true) {
        // Collapsing from the initial true state goes through the normal toggle, so it also logs
        // an analytics event and animates the arrow.
        if (!isExpanded) {
            onExpandStatusChanged()
        }
        // Six columns; each item's span is its width in columns, so span 3 is half a row and span
        // 6 a full row. `items` must cover every adapter position.
        val gridLayoutManager = GridLayoutManager(context, 6).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = items[position].span
            }
        }
        binding.titleTextView.text = context.getString(titleRes)
        binding.expandableRecyclerView.setLayoutManager(gridLayoutManager)
        binding.expandableRecyclerView.setAdapter(ExpandableCardAdapter(items))
    }

    private fun onExpandStatusChanged() {
        isExpanded = !isExpanded
        AnalyticsHelper.logExpandableCardArrowTapped(isExpanded)
        binding.expandableRecyclerView.setVisibility(if (isExpanded) View.VISIBLE else View.GONE)
        binding.spacerView.setVisibility(if (isExpanded) View.GONE else View.VISIBLE)
        // Rotation is relative: collapsing adds 180 and expanding subtracts 180, so two taps
        // return the arrow to its starting angle.
        val rotation = if (isExpanded) -180F else 180F
        binding.arrowImageView
            .animate()
            .rotationBy(rotation)
            .setDuration(300)
            .start()
    }

}
