/*
 * Shows one firmware update screen state by switching the visibility, texts, icon and bar tint of
 * an inflated layout, and animates a numeric progress value onto a bar and a percentage label.
 * Assigning state runs viewStateChanged only when the new value differs, and the init block runs
 * it once for the default CheckingVersion, because a property's initial value bypasses its setter.
 * Assigning progress animates the bar and the label from whatever they currently show. No state
 * branch sets the percentage text, so during Updating the label reflects only the last progress
 * assignment.
 */
package io.brivenia.bondapp.shared.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewFirmwareStatusBinding
import io.brivenia.bondapp.shared.enums.OtaState
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class FirmwareStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Length in milliseconds of both the bar and the label animation, so the two move in step.
         */
        const val ANIMATION_DURATION = 500L
    }

    /**
     * Inflated and attached during construction. It is declared above the init block because
     * property initializers and init blocks run in declaration order, so the binding must exist
     * before viewStateChanged first runs.
     */
    val binding: ViewFirmwareStatusBinding = ViewFirmwareStatusBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    var state: OtaState = OtaState.CheckingVersion
        set(value) {
            // Skipping an equal value avoids re-running the whole view update for the same state.
            if (field == value) return
            field = value
            viewStateChanged()
        }

    /**
     * Raw progress value. The bar receives it unchanged, while the label shows it divided by 10
     * with integer division, so 755 shows as 75%.
     */
    var progress: Int = 1000
        set(value) {
            // The guard also means that a first assignment of 1000, equal to the initial value,
            // leaves the bar and the label untouched.
            if (field == value) return
            field = value
            progressChanged()
        }

    private fun progressChanged() {
        updateProgressBar(progress)
        updateProgressText(progress)
    }

    private fun updateProgressText(progress: Int) {
        // Start from the percentage currently shown (text without the trailing "%")
        val previousProgress = binding.progressTextView.text.toString().dropLast(1).toIntOrNull() ?: 0
        // Parsing the visible label lets a new animation continue from an interrupted one. An
        // empty or non-numeric label makes toIntOrNull return null, so the animation starts at 0.
        // Example: with the label at "40%" and progress set to 755, the label counts from 40 to
        // 75.
        val animator = ValueAnimator.ofInt(previousProgress, progress / 10)
        animator.duration = ANIMATION_DURATION
        animator.interpolator = AccelerateDecelerateInterpolator()
        // Each frame writes the number with a trailing %, which is the format the next call's
        // parse expects.
        animator.addUpdateListener { animation ->
            binding.progressTextView.text = "${animation.animatedValue}%"
        }
        animator.start()
    }

    private fun updateProgressBar(progress: Int) {
        // The bar is animated through its progress property by name, starting from the value it
        // shows now, so the target needs a public setProgress(int) setter.
        val animator = ObjectAnimator.ofInt(
            binding.progressBar,
            "progress",
            binding.progressBar.progress,
            progress
        )
        animator.duration = ANIMATION_DURATION
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    init {
        viewStateChanged()
    }

    private fun viewStateChanged() {
        // Because when is used as an expression here, every OtaState case must be covered.
        // DisconnectedFromConfigNetwork returns without touching any view, so whatever the
        // previous state displayed stays on screen.
        return when (state) {
            is OtaState.UpgradeAvailable, is OtaState.DowngradeAvailable -> {
                binding.titleTextView.text = context.getString(R.string.update_available)
                with(binding.progressBar) {
                    isIndeterminate = false
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.marigold))
                    clearAnimation()
                    progress = max
                }
                binding.progressImageView.setImageResource(R.drawable.ic_update_available)
                binding.progressImageView.visible()
                binding.progressTextView.gone()
                binding.titleTextView.visible()
                binding.subtitleTextView.gone()
                binding.messageTextView.gone()
            }
            is OtaState.CheckingVersion -> {
                binding.messageTextView.text = context.getString(R.string.checking_for_updates)
                with(binding.progressBar) {
                    clearAnimation()
                    isIndeterminate = true
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.azure))
                }
                binding.progressImageView.gone()
                binding.progressTextView.gone()
                binding.titleTextView.gone()
                binding.subtitleTextView.gone()
                binding.messageTextView.visible()
            }
            is OtaState.NoNeedToUpdate, is OtaState.Success -> {
                // Both matched types carry currentVersion, and the safe casts pick whichever one
                // applies. When the value is null, "--" is shown instead.
                val currentVersion = (state as? OtaState.NoNeedToUpdate)?.currentVersion
                    ?: (state as? OtaState.Success)?.currentVersion ?: "--"
                binding.titleTextView.text = context.getString(R.string.current_version_withValue, currentVersion)
                binding.subtitleTextView.text = context.getString(R.string.this_is_the_latest_version)
                with(binding.progressBar) {
                    isIndeterminate = false
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.azure))
                    progress = max
                }
                binding.progressImageView.setImageResource(R.drawable.ic_rocket)
                binding.progressImageView.visible()
                binding.progressTextView.gone()
                binding.titleTextView.visible()
                binding.subtitleTextView.visible()
                binding.messageTextView.gone()
            }
            is OtaState.Updating -> {
                // The bar's value is not set here; it keeps whatever the progress property last
                // animated it to.
                with(binding.progressBar) {
                    isIndeterminate = false
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.azure))
                }
                binding.messageTextView.text = context.getString(R.string.updating_firmware)
                binding.progressImageView.gone()
                binding.progressTextView.visible()
                binding.titleTextView.gone()
                // An explicit cast is needed because a mutable property cannot be smart cast. Only
                // local updates show the extra description line.
                if ((state as OtaState.Updating).isLocal) {
                    binding.subtitleTextView.text = context.getString(R.string.update_firmware_description_local)
                    binding.subtitleTextView.visible()
                } else {
                    binding.subtitleTextView.gone()
                }
                binding.messageTextView.visible()
            }
            is OtaState.Error -> {
                // The error's title resource is formatted with the error code as its argument.
                binding.titleTextView.text = context.getString(
                    (state as OtaState.Error).error.titleResource,
                    (state as OtaState.Error).error.code
                )
                // A non-null customMessage takes precedence over the error's description resource.
                binding.subtitleTextView.text = (state as OtaState.Error).error.customMessage
                    ?: context.getString((state as OtaState.Error).error.descriptionResource)

                with(binding.progressBar) {
                    isIndeterminate = false
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.orangey_red))
                    progress = max
                }
                binding.progressImageView.setImageResource(R.drawable.ic_red_exclamation)
                binding.progressImageView.visible()
                binding.progressTextView.gone()
                binding.titleTextView.visible()
                binding.subtitleTextView.visible()
                binding.messageTextView.gone()
            }
            is OtaState.Rebooting -> {
                // Rebooting and WaitingToReconnect set the same indeterminate azure bar and the
                // same visibility, differing only in the message text.
                binding.messageTextView.text = context.getString(R.string.rebooting_)
                with(binding.progressBar) {
                    isIndeterminate = true
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.azure))
                }
                binding.progressImageView.gone()
                binding.progressTextView.gone()
                binding.titleTextView.gone()
                binding.subtitleTextView.gone()
                binding.messageTextView.visible()
            }
            is OtaState.WaitingToReconnect -> {
                binding.messageTextView.text = context.getString(R.string.waiting_to_reconnect_)
                with(binding.progressBar) {
                    isIndeterminate = true
                    progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.azure))
                }
                binding.progressImageView.gone()
                binding.progressTextView.gone()
                binding.titleTextView.gone()
                binding.subtitleTextView.gone()
                binding.messageTextView.visible()
            }
            is OtaState.DisconnectedFromConfigNetwork -> {
                return
            }
        }
    }
}
