/*
 * Fills a request card from a SystemRequestData that holds resource ids for the icon, title,
 * description and button labels, and wires the button taps to the callbacks it is given.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import io.brivenia.bondapp.databinding.ViewSystemRequestBinding
import io.brivenia.bondapp.shared.pokos.SystemRequestData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

/**
 * A view showing a system request with a primary and an optional secondary button
 */
class SystemRequestView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = ViewSystemRequestBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Each call replaces both click listeners. The secondary button appears only when
     * secondaryButtonRes is set, and tapping it does nothing if no secondary callback was passed.
     */
    fun setup(data: SystemRequestData, onPrimaryButtonTapped: () -> Unit, onSecondaryButtonTapped: (() -> Unit)? = null) {
        binding.apply {
            imageView.setImageResource(data.iconRes)
            titleTextView.text = context.getString(data.titleRes)
            descriptionTextView.text = context.getString(data.descriptionRes)
            primaryButton.text = context.getString(data.primaryButtonRes)
            primaryButton.setOnClickListener { onPrimaryButtonTapped() }
            // The let block returns the listener call's Unit, which is never null, so gone runs
            // only when secondaryButtonRes is null.
            data.secondaryButtonRes?.let {
                secondaryButton.setText(it)
                secondaryButton.visible()
                secondaryButton.setOnClickListener { onSecondaryButtonTapped?.invoke() }
            } ?: secondaryButton.gone()
        }
    }
}
