package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewSectionMessageBannerBinding

class SectionMessageBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    val binding = ViewSectionMessageBannerBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Fills a card banner from a type, two texts and optional action and dismiss buttons. Calling
     * it again rebinds every view, so one banner can be reused for another message.
     */
    fun setup(
            type: SectionMessageBannerType,
            title: String,
            description: String,
            actionButtonTitle: String? = null,
            showDismiss: Boolean = false,
            onActionTapped:  (() -> Unit)? = null,
            onDismissTapped:  (() -> Unit)? = null) {

        // The type gives colour and drawable resource ids, which are resolved here through the
        // view's context.
        binding.cardView.setCardBackgroundColor(context.getColor(type.getBackgroundColor()))
        binding.iconImageView.setImageResource(type.getIcon())
        binding.iconImageView.setColorFilter(context.getColor(type.getIconTintColor()))
        binding.titleTextView.text = title
        binding.descriptionTextView.text = description

        // The action button appears only when a title is passed. A title with no onActionTapped
        // gives a visible button whose taps do nothing.
        actionButtonTitle?.let {
            binding.actionButton.visibility = View.VISIBLE
            binding.actionButton.text = it
            binding.actionButton.setOnClickListener {
                onActionTapped?.invoke()
            }
        } ?: run {
            binding.actionButton.visibility = View.GONE
        }

        // A listener from an earlier call stays when showDismiss is false. The button is then
        // hidden by the visibility line below, so it can't be tapped.
        if (showDismiss) {
            binding.dismissButton.setOnClickListener {
                onDismissTapped?.invoke()
            }
        }

        binding.dismissButton.visibility = if (showDismiss) View.VISIBLE else View.GONE
    }

    /**
     * Shows a warning with no action button and no dismiss button, so the user cannot close it.
     */
    fun setupBluetoothDisabledBanner() {
        setup(SectionMessageBannerType.WARNING, context.getString(R.string.bluetooth_connection_required),
                context.getString(R.string.ensure_device_bluetooth))
    }

    companion object {
        /**
         * Builds the banner from the context alone, with no attributes, and fills it before
         * returning.
         */
        fun buildBluetoothDisabledBanner(context: Context): SectionMessageBanner {
            val banner = SectionMessageBanner(context)
            banner.setupBluetoothDisabledBanner()

            return banner
        }
    }
}
