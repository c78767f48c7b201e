/*
 * Shows a momentary remote button as an icon inside a circular progress ring, with a pulsing aura
 * while it is active. setup binds a RemoteMomentaryButton, picks its first icon and builds the
 * ring's tint lists. The private button setter then subscribes to the button's loading and state
 * streams on the main thread. State changes go through viewStateChanged, which swaps the icon and
 * flips the ring's activated flag to pick the tint. While the state is ACTIVE, the icon is a
 * "stop" icon and the aura scales in and out without end.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieComposition
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.BondMomentaryButtonViewBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.shared.enums.ColorStates
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.ColorStateHelper
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.showComposition
import io.brivenia.bondcommons.extensions.showCompositionAsync
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger

class RemoteControlMomentaryButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Setting a button copies its state and loading flag at once, then observeChanges replaces any
     * earlier subscriptions with ones for this button.
     */
    private var remoteMomentaryButton: RemoteMomentaryButton? = null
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
     * Public, but setup always overwrites it with the bound button's color before building the
     * tint lists.
     */
    var activatedColorResource: Int = R.color.remote_control_active_color
    var state: RemoteControlState? = null
        set(value) {
            // Equal values return early, so repeated emissions neither reload the icon nor restart
            // the aura animation.
            if (field == value) return
            field = value
            this.viewStateChanged()
        }
    var isLoading: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // When loading starts, the ring is also filled to max. When loading ends, only the
            // indeterminate flag is cleared, so the ring stays full.
            binding.progressBar.isIndeterminate = value
            if (value) {
                binding.progressBar.progress = binding.progressBar.max
            }
        }

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Declared before the drawable properties and the init block, because their setters write to
     * binding and need it to exist.
     */
    val binding: BondMomentaryButtonViewBinding = BondMomentaryButtonViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var iconDisposable: Disposable? = null

    /**
     * The initializer stores the drawable without running the setter; the progress bar only
     * receives a drawable when init assigns it through the setter.
     */
    private var indeterminateProgressDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.button_indeterminate_progress_circle)
        set(value) {
            field = value
            binding.progressBar.indeterminateDrawable = value
        }

    private var progressDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.button_progress_circle)
        set(value) {
            field = value
            binding.progressBar.progressDrawable = value

            // Below hack makes sure drawable changes instantly
            binding.progressBar.progress = binding.progressBar.progress + 1
            binding.progressBar.progress = binding.progressBar.progress - 1
        }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RemoteControlMomentaryButton, 0, 0)

        // Styled attribute 1 feeds the determinate drawable and attribute 0 the indeterminate one.
        // When an attribute is missing, the default resource is used instead.
        this.progressDrawable = typedArray.getDrawable(1) ?: ContextCompat.getDrawable(context, R.drawable.button_progress_circle)
        this.indeterminateProgressDrawable = typedArray.getDrawable(0) ?: ContextCompat.getDrawable(context, R.drawable.button_indeterminate_progress_circle)

        typedArray.recycle()
    }

    fun setup(remoteButton: RemoteMomentaryButton) {
        this.remoteMomentaryButton = remoteButton

        // Skipped when already ACTIVE so that the "stop" icon is not replaced. An INACTIVE state
        // set earlier would not redraw through the setter, because equal values return early.
        if (this.state != RemoteControlState.ACTIVE) {
            this.showIcon(remoteButton.iconName, remoteButton.inactiveIconComposition)
        }

        this.activatedColorResource = remoteButton.activatedColorResource
        val activeAndDeactivatedColorStates = arrayOf(
                ContextCompat.getColor(context, this.activatedColorResource),
                ContextCompat.getColor(context, R.color.remote_control_inactive_color)
        )
        // Both tint lists map ACTIVATED to the button's color and DEACTIVATED to the inactive
        // color. viewStateChanged then only toggles isActivated to switch between them.
        binding.progressBar.progressTintList = ColorStateHelper.colorStateListFrom(
                listOf(ColorStates.ACTIVATED, ColorStates.DEACTIVATED),
                listOf(*activeAndDeactivatedColorStates)
        )
        binding.progressBar.indeterminateTintList = ColorStateHelper.colorStateListFrom(
                listOf(ColorStates.ACTIVATED, ColorStates.DEACTIVATED),
                listOf(*activeAndDeactivatedColorStates)
        )
    }

    private fun observeChanges() {
        // Clearing first means that only the latest bound button can drive this view.
        this.compositeDisposable.clear()
        val remoteMomentaryButton = remoteMomentaryButton ?: return

        val disposable1 = remoteMomentaryButton.isLoadingBehaviorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ isLoading -> this.isLoading = isLoading }, { throwable -> BondLogger.logError(throwable) })

        val disposable2 = remoteMomentaryButton.buttonStateBehaviorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ buttonState -> this.state = buttonState }, { throwable -> BondLogger.logError(throwable) })

        this.compositeDisposable.addAll(disposable1, disposable2)
    }

    private fun viewStateChanged() {
        when (state) {
            RemoteControlState.ACTIVE -> {
                // The same slug is used for the cache lookup with the active flag, and the fetched
                // composition is the fallback.
                this.showIcon("stop", IconHelper.fetchLottieIconComposition("stop", true))
                binding.progressBar.isActivated = true
                binding.auraImageView.visible()
                this.startAuraAnimation()
            }
            RemoteControlState.INACTIVE -> {
                this.showIcon(this.remoteMomentaryButton?.iconName, this.remoteMomentaryButton?.inactiveIconComposition)
                binding.progressBar.isActivated = false
                // Clearing the animation before hiding stops the endless pulse from running on an
                // invisible view.
                binding.auraImageView.clearAnimation()
                binding.auraImageView.invisible()
            }
            null -> Unit
        }
    }

    private fun showIcon(iconSlug: String?, iconCompositionProvider: Single<LottieComposition>?) {
        // Reads the current state, so during setup with a null state the inactive cached variant
        // is looked up.
        val isActive = this.state == RemoteControlState.ACTIVE

        // Check if custom icon can be found locally.
        this.iconDisposable?.dispose()
        if (iconSlug != null) {
            val cachedIcon = IconHelper.getCachedLottieIconComposition(iconSlug, isActive)
            // A cached icon is shown at once and skips the asynchronous provider entirely.
            if (cachedIcon != null) {
                binding.buttonAnimationView.showComposition(cachedIcon)
                return
            }
        }

        // If custom icon not found, show default icon
        if (iconCompositionProvider != null) {
            // The disposable is kept so the next call can cancel this load before it finishes.
            this.iconDisposable = binding.buttonAnimationView.showCompositionAsync(iconCompositionProvider)
        }
    }

    private fun startAuraAnimation() {
        // Scales from 1 to 1.5 about the view's centre, which is the 0.5 pivot relative to itself.
        val scaleAnimation = ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.repeatMode = Animation.REVERSE
        scaleAnimation.repeatCount = Animation.INFINITE
        scaleAnimation.interpolator = AccelerateDecelerateInterpolator()
        // With REVERSE and INFINITE repeats, each grow or shrink takes 800 ms, so one full pulse
        // lasts 1600 ms.
        scaleAnimation.duration = 800
        binding.auraImageView.startAnimation(scaleAnimation)
    }
}
