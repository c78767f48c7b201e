/*
 * A FrameLayout that inflates a thumb view holding a progress bar and mirrors a remote cell's
 * loading flag onto that bar. The init block reads styled attributes for the two progress
 * drawables and a border flag. setup assigns a RemoteColorTemperatureSlider as remoteCell, which
 * seeds isLoading and subscribes on the main thread to the cell's loading subject, then tints the
 * bar with the slider's color. compositeDisposable holds that one subscription and is cleared each
 * time remoteCell is reassigned. isLoading switches the bar between an indeterminate spinner and a
 * full determinate ring, and hides it when loading ends on a borderless thumb.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.BondRemoteColorTemperatureThumbViewBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorTemperatureSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger

class RemoteColorTemperatureThumb @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle) {

    /**
     * Comes from the showBorder attribute and defaults to true; when false, the bar is hidden
     * whenever the thumb is not loading.
     */
    private var showBorder = true

    /**
     * Holds at most the single loading subscription; observeChanges clears it before subscribing
     * again.
     */
    private val compositeDisposable = CompositeDisposable()

    val binding: BondRemoteColorTemperatureThumbViewBinding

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
            // Assigning the current value does nothing, so repeated emissions of the same flag
            // leave the bar alone.
            if (field != value) {
                field = value
                binding.progressBar.isIndeterminate = field
                if (field) {
                    // Show Progress Bar
                    binding.progressBar.visibility = View.VISIBLE
                    // Filling the bar to max means that when loading ends on a bordered thumb, the
                    // bar stays visible as a full ring.
                    binding.progressBar.progress = binding.progressBar.max
                }
                // With a border shown, the bar keeps its VISIBLE state after loading stops.
                if (!field && !showBorder) {
                    // No Border hide progress
                    binding.progressBar.visibility = View.INVISIBLE
                }
            }
        }

    var remoteCell: RemoteControlCell? = null
        set(value) {
            field = value
            value?.let {
                // Seeds the flag before subscribing; a null cell leaves isLoading unchanged, but
                // observeChanges still drops the old subscription.
                isLoading = it.isLoading
            }
            observeChanges()
        }

    /**
     * ------------------------------------------------------------
     * region: init
     * ------------------------------------------------------------
     */

    init {
        // Inflation must come first because the drawable setters assigned below write to
        // binding.progressBar; the property initializers above set the backing fields directly and
        // do not run those setters.
        binding = BondRemoteColorTemperatureThumbViewBinding.inflate(LayoutInflater.from(context), this, true)

        // No default style attribute or resource is given, so only XML attributes and theme values
        // apply; the array is recycled after the three reads.
        val fields = context.obtainStyledAttributes(attrs, R.styleable.RemoteColorTemperatureThumb, 0, 0)

        // Custom drawable if set, otherwise the default one
        progressDrawable =
            fields.getDrawable(R.styleable.RemoteColorTemperatureThumb_progressDrawable)
                ?: ContextCompat.getDrawable(context, (R.drawable.button_progress_circle))

        // Custom drawable if set, otherwise the default one
        indeterminateProgressDrawable =
            fields.getDrawable(R.styleable.RemoteColorTemperatureThumb_indeterminateProgressDrawable)
                ?: ContextCompat.getDrawable(context, (R.drawable.button_indeterminate_progress_circle))

        showBorder = fields.getBoolean(R.styleable.RemoteColorTemperatureThumb_showBorder, true)

        fields.recycle()
    }

    /**
     * ------------------------------------------------------------
     * region: User Interaction
     * ------------------------------------------------------------
     */

    fun setup(remoteControl: RemoteColorTemperatureSlider) {
        // Assigning remoteCell runs observeChanges, replacing any previous subscription.
        remoteCell = remoteControl

        // The isLoading setter only hides the bar when the flag changes to false, so a cell that
        // was never loading needs this explicit hide.
        if (!showBorder && !isLoading) {
            binding.progressBar.visibility = View.INVISIBLE

        }

        // Configure color
        binding.progressBar.progressTintList =
            ColorStateList.valueOf((context.getColor(remoteControl.activatedColorResource)))

        // Both tints resolve the slider's color resource through the context, so the spinner and
        // the determinate ring share one color.
        binding.progressBar.indeterminateTintList =
            ColorStateList.valueOf((context.getColor(remoteControl.activatedColorResource)))
    }

    fun setColor(color: Int) {
        // Sets only the background tint; the progress and indeterminate tints come from setup.
        binding.progressBar.backgroundTintList = ColorStateList.valueOf(color)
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

        // In case the remoteCell is null, return
        val localRemote = remoteCell ?: return

        // Each emitted loading value is applied on the main thread.
        val loadingObservable = localRemote.isLoadingBehaviorSubject
            // Since this triggers UI changes, we'll use the MainThread to run all changes
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    isLoading = it
                }, {
                    // An error ends this subscription, so the loading flag stops updating until
                    // remoteCell is assigned again.
                    BondLogger.logError(it)
                }
            )
        compositeDisposable.add(loadingObservable)
    }

}
