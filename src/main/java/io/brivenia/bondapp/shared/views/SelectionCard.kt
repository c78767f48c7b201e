/*
 * Renders a tappable selection card with a title, an optional subtitle and optional left, right
 * and trailing images. Taps on the inner card view go through the click listener set in init,
 * which calls setSelected and then the callback stored by setup. setSelected records the state,
 * refreshes the left icon and repaints the background and border. Turning isCardDisabled on paints
 * gray colors and makes both taps and setSelected do nothing.
 */
package io.brivenia.bondapp.shared.views

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewSelectionCardBinding

class SelectionCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToRoot true, so the card layout becomes a child of this FrameLayout and
     * the binding fields are ready when init runs.
     */
    private val binding = ViewSelectionCardBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Receives the state after a tap; setup wraps onSelected and drops the Boolean, so a
     * toggle-off in allowsToggle mode also calls onSelected.
     */
    private var onSelectionChanged: ((Boolean) -> Unit)? = null
    private var isCardSelected: Boolean = false
    /**
     * All four stay null until setLeftIcons runs; while the icon chosen for the current state is
     * null, refreshLeftIcon leaves the left image untouched.
     */
    private var selectedLeftIconRes: Int? = null
    private var unselectedLeftIconRes: Int? = null
    private var selectedLeftTintRes: Int? = null
    private var unselectedLeftTintRes: Int? = null

    // Whether selecting the card shows a warning icon and warning border
    var warnsOnSelection: Boolean = false

    var contentTopAligned: Boolean = false
        set(value) {
            field = value
            binding.contentRow.gravity = if (value) Gravity.TOP else Gravity.CENTER_VERTICAL
        }

    // A disabled card ignores taps and selection changes
    var isCardDisabled: Boolean = false
        set(value) {
            field = value
            // Only turning it on repaints. Setting it back to false recolors nothing here, and a
            // later setSelected call repaints the background, the border and any left icon, but
            // not the text.
            if (value) applyDisabledColors()
        }

    // Whether tapping a selected card deselects it
    var allowsToggle: Boolean = false

    init {
        attrs?.let {
            // A missing attribute yields the -1 default, so only a set value of zero or more
            // replaces the subtitle's top margin; the typed array is recycled as soon as the value
            // is read.
            val a = context.obtainStyledAttributes(it, R.styleable.SelectionCard)
            val subtitleTopMargin = a.getDimensionPixelSize(R.styleable.SelectionCard_subtitleTopMargin, -1)
            a.recycle()
            if (subtitleTopMargin >= 0) {
                val params = binding.subtitleTextView.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = subtitleTopMargin
            }
        }
        // With allowsToggle, a tap flips the state and reports the new value. Without it, a tap on
        // a selected card does nothing, so only a setSelected call can clear it, as with a radio
        // option.
        binding.cardView.setOnClickListener {
            if (isCardDisabled) return@setOnClickListener
            if (allowsToggle) {
                setSelected(!isCardSelected, true)
                onSelectionChanged?.invoke(isCardSelected)
            } else {
                if (!isCardSelected) {
                    setSelected(true, true)
                    onSelectionChanged?.invoke(true)
                }
            }
        }
    }

    /**
     * setSelected never calls the callback, so applying the initial state here does not fire
     * onSelected. The subtitle is hidden when it is null or empty, and the trailing image is
     * hidden when no resource is given.
     */
    fun setup(
        title: String,
        subtitle: String? = null,
        isSelected: Boolean = false,
        trailingImageRes: Int? = null,
        onSelected: () -> Unit
    ) {
        binding.titleTextView.text = title
        binding.subtitleTextView.text = subtitle
        binding.subtitleTextView.isVisible = !subtitle.isNullOrEmpty()
        onSelectionChanged = { onSelected() }
        setSelected(isSelected, animate = false)
        if (trailingImageRes != null) {
            binding.trailingImageView.setImageResource(trailingImageRes)
            binding.trailingImageView.visibility = View.VISIBLE
        } else {
            binding.trailingImageView.visibility = View.GONE
        }
    }

    /**
     * Stores both icon sets and shows the left image at once; a null tint for a state clears the
     * color filter whenever that state is drawn.
     */
    fun setLeftIcons(
        @DrawableRes selectedIconRes: Int,
        @DrawableRes unselectedIconRes: Int,
        @ColorRes selectedTintRes: Int? = null,
        @ColorRes unselectedTintRes: Int? = null
    ) {
        this.selectedLeftIconRes = selectedIconRes
        this.unselectedLeftIconRes = unselectedIconRes
        this.selectedLeftTintRes = selectedTintRes
        this.unselectedLeftTintRes = unselectedTintRes
        binding.leftIconImageView.visibility = View.VISIBLE
        refreshLeftIcon()
    }

    fun setRightIcon(iconRes: Int, @ColorRes tintRes: Int? = null) {
        binding.rightIconImageView.setImageResource(iconRes)
        tintRes?.let {
            val color = ContextCompat.getColor(context, it)
            binding.rightIconImageView.setColorFilter(color)
        }
        binding.rightIconImageView.visibility = View.VISIBLE
    }

    private fun refreshLeftIcon() {
        // Reads isCardSelected, so setSelected updates the flag before calling this.
        val iconRes = if (isCardSelected) selectedLeftIconRes else unselectedLeftIconRes
        iconRes?.let {
            binding.leftIconImageView.setImageResource(it)
            val tintRes = if (isCardSelected) selectedLeftTintRes else unselectedLeftTintRes
            if (tintRes != null) {
                binding.leftIconImageView.setColorFilter(ContextCompat.getColor(context, tintRes))
            } else {
                binding.leftIconImageView.clearColorFilter()
            }
        }
    }

    private fun applyDisabledColors() {
        val disabledColor = ContextCompat.getColor(context, R.color.gray_500)
        binding.titleTextView.setTextColor(disabledColor)
        binding.subtitleTextView.setTextColor(disabledColor)
        binding.leftIconImageView.setColorFilter(disabledColor)

        // Reset card background and dim the border
        val disabledBg = ContextCompat.getColor(context, R.color.white)
        binding.cardView.setCardBackgroundColor(disabledBg)
        binding.cardView.strokeColor = ContextCompat.getColor(context, R.color.ghost_grey)
    }

    fun setSelected(selected: Boolean, animate: Boolean = true) {
        // A disabled card keeps its gray colors because this returns before any state or color
        // changes.
        if (isCardDisabled) return
        isCardSelected = selected
        refreshLeftIcon()
        val selectedBackgroundColor = ContextCompat.getColor(context, R.color.selection_card_active_bg)
        val unselectedBackgroundColor = ContextCompat.getColor(context, R.color.white)
        val borderSelected = ContextCompat.getColor(context, R.color.azure)
        // With warnsOnSelection, the unselected border is orangey_yellow instead of pale_lilac; a
        // selected card always gets the azure border.
        val borderUnselected = ContextCompat.getColor(
            context,
            if (warnsOnSelection) R.color.orangey_yellow else R.color.pale_lilac
        )
        val borderColor = if (selected) borderSelected else borderUnselected
        val backgroundColor = if (selected) selectedBackgroundColor else unselectedBackgroundColor

        // The warning icon is set on every call, whether selected or not, and nothing here hides
        // it again.
        if (warnsOnSelection) setRightIcon(R.drawable.ic_exclamation_triangle_outline, R.color.orangey_yellow)

        // Only selecting animates: 75 ms down to 98% scale, then 75 ms back to full size, 150 ms
        // in all. The colors below are set at once and do not fade.
        if (animate && selected) {
            val scaleDown = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(binding.cardView, "scaleX", 1f, 0.98f),
                    ObjectAnimator.ofFloat(binding.cardView, "scaleY", 1f, 0.98f)
                )
                duration = 75
            }

            val scaleUp = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(binding.cardView, "scaleX", 0.98f, 1f),
                    ObjectAnimator.ofFloat(binding.cardView, "scaleY", 0.98f, 1f)
                )
                duration = 75
            }

            AnimatorSet().apply {
                playSequentially(scaleDown, scaleUp)
                start()
            }
        }

        binding.cardView.setCardBackgroundColor(backgroundColor)
        binding.cardView.strokeColor = borderColor
    }
}
