/*
 * Shows one remote-control button as a chip with a Lottie icon, a name label and a progress
 * indicator, styled for the active or inactive state. Setting remoteButton copies its current
 * values, then subscribes to its loading and state streams so that later changes reach the
 * isLoading and state setters on the main thread. A state change runs viewStateChanged, which
 * swaps the icon through showIcon and then restyles the label and progress color.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.BondRemoteChipButtonViewBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondcommons.extensions.showComposition
import io.brivenia.bondcommons.extensions.showCompositionAsync
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger

class RemoteControlChipButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A non-null button applies its state and loading flag at once, before any stream value
     * arrives; null only drops the old subscriptions and keeps the current look.
     */
    var remoteButton: RemoteButton? = null
        set(value) {
            field = value

            value?.buttonState?.let {
                this.state = it
            }

            value?.let {
                this.isLoading = it.isLoading
            }

            this.observeChanges()
        }

    /**
     * Uses the shared active color while no button is set, so ACTIVE styling always has a color.
     */
    private val activatedColorResource: Int
        get() = this.remoteButton?.activatedColorResource ?: R.color.remote_control_active_color

    var state: RemoteControlState? = null
        set(value) {
            // Equal values return early, so repeated emissions of the same state do not reload the
            // icon.
            if (field == value) return
            field = value
            this.viewStateChanged()
        }
    var isLoading: Boolean = false
        set(value) {
            // Only a real change starts or stops the animation, so repeated `true` values do not
            // restart it.
            if (field == value) return
            field = value
            if (value) {
                binding.progress.startAnimation()
            } else {
                binding.progress.stopAnimation()
            }
        }

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    val binding: BondRemoteChipButtonViewBinding = BondRemoteChipButtonViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var iconDisposable: Disposable? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RemoteControlChipButton, 0, 0)

        typedArray.recycle()
    }

    fun setup(remoteButton: RemoteButton) {
        this.remoteButton = remoteButton
        // Resets the chip to INACTIVE straight after the assignment, and any state the button's
        // stream emits afterwards replaces it.
        this.state = RemoteControlState.INACTIVE
        // Called directly because the state setter returns early when the state was already
        // INACTIVE, which would leave the icon unloaded.
        this.showIcon()
        binding.buttonTextView.setText(remoteButton.name)
    }

    private fun observeChanges() {
        // Clearing first drops the previous button's subscriptions, so only the current button can
        // change this view.
        this.compositeDisposable.clear()
        val remoteButton = remoteButton ?: return

        val disposable1 = remoteButton.isLoadingBehaviorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isLoading -> this.isLoading = isLoading }, { throwable -> BondLogger.logError(throwable) })

        val disposable2 = remoteButton.buttonStateBehaviorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ buttonState -> this.state = buttonState }, { throwable -> BondLogger.logError(throwable) })

        this.compositeDisposable.addAll(disposable1, disposable2)
    }

    private fun viewStateChanged() {
        // The icon is refreshed for every state, including null, which showIcon treats as
        // inactive.
        this.showIcon()
        when (state) {
            RemoteControlState.ACTIVE -> {
                binding.buttonTextView.setTypeface(null, Typeface.BOLD)
                binding.buttonTextView.setTextColor(ContextCompat.getColor(context, R.color.black))
                binding.progress.progressColor = ContextCompat.getColor(context, this.activatedColorResource)
            }
            RemoteControlState.INACTIVE -> {
                binding.buttonTextView.setTypeface(null, Typeface.NORMAL)
                binding.buttonTextView.setTextColor(ContextCompat.getColor(context, R.color.blue_grey))
                binding.progress.progressColor = ContextCompat.getColor(context, R.color.remote_control_inactive_color)
            }
            null -> Unit
        }
    }

    private fun showIcon() {
        // isActive selects both the cached variant and the fallback provider.
        val isActive = this.state == RemoteControlState.ACTIVE

        // Get the active or inactive composition
        this.iconDisposable?.dispose()
        val compositionProvider = if (isActive) this.remoteButton?.activeIconComposition else this.remoteButton?.inactiveIconComposition

        // Check if custom icon can be found locally.
        val iconName = this.remoteButton?.iconName
        if (iconName != null) {
            // A cached icon for this name and active flag wins over the button's own compositions
            // and is shown without waiting.
            val cachedIcon = IconHelper.getCachedLottieIconComposition(iconName, isActive)
            if (cachedIcon != null) {
                binding.buttonAnimationView.showComposition(cachedIcon)
                return
            }
        }

        // If custom icon not found, show default icon
        if (compositionProvider != null) {
            // If there is neither a cached icon nor a provider, the icon already shown stays in
            // place.
            this.iconDisposable = binding.buttonAnimationView.showCompositionAsync(compositionProvider)
        }
    }
}
