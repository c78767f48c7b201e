/*
 * A FrameLayout button that shows a Lottie icon over a progress ring and keeps both in step with a
 * RemoteButton model. setup unbinds any previous model, copies the model's activated color and
 * assigns remoteButton. That seeds state and isLoading and subscribes on the main thread to the
 * model's loading and state subjects; setup then builds activated and deactivated tint lists for
 * the ring. Every state change runs viewStateChanged, which sets the ring's activated flag to pick
 * its tint and swaps in the active or inactive icon, taken from IconHelper's cache or loaded
 * asynchronously. unbind disposes the icon load and subscriptions and nulls the model and state.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.BondRemoteButtonViewBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.ColorStates
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.ColorStateHelper
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondcommons.extensions.changeLayersColor
import io.brivenia.bondcommons.extensions.removeColorFilter
import io.brivenia.bondcommons.extensions.showComposition
import io.brivenia.bondcommons.extensions.showCompositionAsync
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger

class RemoteControlButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle) {

    private var showBorder = true

    private val compositeDisposable = CompositeDisposable()

    /**
     * The pending asynchronous icon load; it is disposed before each new render and in unbind, so
     * a composition for an earlier state cannot land after a newer one.
     */
    private var iconDisposable: Disposable? = null

    /**
     * Only the cached path passes this frame to showComposition; the asynchronous path is called
     * without it.
     */
    private var compositionFrame: Int? = null

    val binding: BondRemoteButtonViewBinding
    /**
     * setup overwrites this from the model; viewStateChanged uses it to tint the animation layers
     * when updateAnimationColor is on.
     */
    @ColorRes
    var activatedColorResource: Int = R.color.remote_control_active_color

    // Defaults
    private var indeterminateProgressDrawable: Drawable? =
        ContextCompat.getDrawable(context, (R.drawable.button_indeterminate_progress_circle))
        set(value) {
            field = value
            binding.progressBar.indeterminateDrawable = value
        }

    private var progressDrawable: Drawable? =
        ContextCompat.getDrawable(context, (R.drawable.button_progress_circle))
        set(value) {
            field = value
            binding.progressBar.progressDrawable = value
            // Update to force refresh of the drawable
            binding.progressBar.progress = binding.progressBar.progress + 1
            binding.progressBar.progress = binding.progressBar.progress - 1
        }

    var isLoading: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                binding.progressBar.isIndeterminate = field
                if (field) {
                    // Show Progress Bar
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = binding.progressBar.max
                }
                if (!field && !showBorder) {
                    // No Border hide progress
                    binding.progressBar.visibility = View.INVISIBLE
                }
            }
        }

    var remoteButton: RemoteButton? = null
        set(value) {
            field = value

            // Setting state first renders only if the state actually changed.
            field?.buttonState?.let {
                state = it
            }

            value?.let {
                isLoading = it.isLoading
            }
            // Called unconditionally so the icon reflects the new model even when its state equals
            // the previous one, a case the state setter skips.
            viewStateChanged()
            // Also runs for null, which just clears the subscriptions.
            observeChanges()
        }

    var state: RemoteControlState? = null
        set(value) {
            // Equal states skip re-rendering, which is why the remoteButton setter calls
            // viewStateChanged itself.
            if (field == value) return
            field = value
            viewStateChanged()
        }

    /**
     * When false, an icon is loaded only while the animation view has no composition; the layer
     * tint is then skipped too.
     */
    var updateAnimationOnStateChange = true

    /**
     * Honoured only when the icon update in viewStateChanged runs.
     */
    var updateAnimationColor = false

    val animationView: LottieAnimationView
        get() = binding.buttonAnimationView

    /**
     * ------------------------------------------------------------
     * region: init
     * ------------------------------------------------------------
     */

    init {
        binding = BondRemoteButtonViewBinding.inflate(LayoutInflater.from(context), this, true)

        val fields = context.obtainStyledAttributes(attrs, R.styleable.RemoteControlButton, 0, 0)

        // Custom drawable if set, otherwise the default one
        progressDrawable =
            fields.getDrawable(R.styleable.RemoteControlButton_progressDrawable)
                ?: ContextCompat.getDrawable(context, (R.drawable.button_progress_circle))

        // Custom drawable if set, otherwise the default one
        indeterminateProgressDrawable =
            fields.getDrawable(R.styleable.RemoteControlButton_indeterminateProgressDrawable)
                ?: ContextCompat.getDrawable(context, (R.drawable.button_indeterminate_progress_circle))

        showBorder = fields.getBoolean(R.styleable.RemoteControlButton_showBorder, true)

        fields.recycle()
    }

    /**
     * ------------------------------------------------------------
     * region: User Interaction
     * ------------------------------------------------------------
     */

    fun setup(remoteButton: RemoteButton) {
        // Drops the previous model's subscriptions and icon load so a reused view does not keep
        // reacting to the old button.
        unbind()

        // Must come before assigning remoteButton, because that assignment renders and may tint
        // layers with this resource.
        activatedColorResource = remoteButton.activatedColorResource

        this.remoteButton = remoteButton

        // Defaults
        val activateColor = ContextCompat.getColor(context, activatedColorResource)
        val deactivateColor = ContextCompat.getColor(context, R.color.remote_control_inactive_color)

        // The isLoading setter hides the bar only on a change to false, so a model that is not
        // loading needs this explicit hide.
        if (!showBorder && !isLoading) {
            binding.progressBar.visibility = View.INVISIBLE
        }

        // Configure color
        binding.progressBar.progressTintList = ColorStateHelper
            .colorStateListFrom(
                listOf(ColorStates.ACTIVATED, ColorStates.DEACTIVATED),
                listOf(activateColor, deactivateColor)
            )

        // Both lists pair ColorStates.ACTIVATED with the model's color and DEACTIVATED with the
        // inactive color; progressBar.isActivated, set in viewStateChanged, determines which one
        // shows.
        binding.progressBar.indeterminateTintList = ColorStateHelper
            .colorStateListFrom(
                listOf(ColorStates.ACTIVATED, ColorStates.DEACTIVATED),
                listOf(activateColor, deactivateColor)
            )

    }

    fun unbind() {
        iconDisposable?.dispose()
        compositeDisposable.clear()
        // The setter clears the subscriptions through observeChanges and re-renders with no model.
        remoteButton = null
        // A null state counts as inactive in viewStateChanged.
        state = null
    }

    fun refreshState(newState: HashMap<String, Any>) {
        // Does nothing when no model is bound.
        remoteButton?.refreshState(newState)
    }

    fun setCompositionFrame(frame: Int) {
        compositionFrame = frame
        // Stored so that later cached compositions open on this frame as well.
        binding.buttonAnimationView.setFrame(frame)
    }

    /**
     * ------------------------------------------------------------
     * region: Reactive Framework
     * Logic to support Models changes
     * ------------------------------------------------------------
     */

    private fun observeChanges() {
        // Reset the disposables/subscriptions
        compositeDisposable.clear()

        // In case the remoteButton is null, return
        val localRemote = remoteButton ?: return

        val loadingObservable = localRemote.isLoadingBehaviorSubject
            // Since this triggers UI changes, we'll use the MainThread to run all changes
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    isLoading = it
                }, {
                    BondLogger.logError(it)
                }
            )

        // Each state emission goes through the state setter, so only a real change triggers a
        // render.
        val stateObservable = localRemote.buttonStateBehaviorSubject
            // Since this triggers UI changes, we'll use the MainThread to run all changes
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    state = it
                }, {
                    BondLogger.logError(it)
                }
            )
        // Both subscriptions share one container, so a single clear in observeChanges or unbind
        // drops them together.
        compositeDisposable.addAll(loadingObservable, stateObservable)
    }

    // -- End Reactive Framework Area --------------------------------------------------------------------------------

    /**
     * ------------------------------------------------------------
     * region: Private Area
     * ------------------------------------------------------------
     */

    private fun viewStateChanged() {
        // A null state or any state other than ACTIVE renders as inactive.
        val active = state == RemoteControlState.ACTIVE

        // Clear previous Subscription
        iconDisposable?.dispose()

        // Set before the update check, so the ring's tint follows the state even when the icon is
        // left unchanged.
        binding.progressBar.isActivated = active

        val iconCompositionSingle = if (active) {
            remoteButton?.activeIconComposition
        } else {
            remoteButton?.inactiveIconComposition
        }

        // With updateAnimationOnStateChange off, this still loads an icon once, for a view that
        // has no composition yet.
        if (this.updateAnimationOnStateChange || binding.buttonAnimationView.composition == null) {

            // The cache is keyed by icon name and active flag; a model without an iconName always
            // goes to the asynchronous path.
            val cachedIconComposition = remoteButton?.iconName?.let { iconName ->
                IconHelper.getCachedLottieIconComposition(iconName, active)
            }

            // Use the cached composition if available, otherwise load it asynchronously
            if (cachedIconComposition != null) {
                binding.buttonAnimationView.showComposition(cachedIconComposition, frame = compositionFrame)
            } else {
                iconCompositionSingle?.let {
                    // Runs only when the model supplies a composition for this state; otherwise
                    // the current composition stays on screen.
                    iconDisposable = binding.buttonAnimationView.showCompositionAsync(it)
                }
            }

            // Optionally tint the animation layers with the activated color
            if (this.updateAnimationColor) {
                if (active) {
                    // Receives the color resource id, the same value copied from the model in
                    // setup.
                    binding.buttonAnimationView.changeLayersColor(this.activatedColorResource)
                } else {
                    binding.buttonAnimationView.removeColorFilter()
                }
            }

            // Change progress bar color
            binding.progressBar.isActivated = active
        }
    }

    // -- End Private Area -------------------------------------------------------------------------------------------

}
