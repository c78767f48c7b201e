/*
 * A dismissible banner with an icon, a title, an action button and a close button, inflated from a
 * view-binding layout. Callers invoke setup after creation. Each argument left null keeps what the
 * layout or an earlier setup call already shows. The close button falls back to fading the banner
 * out when no close callback is given.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.databinding.ViewBottomActionBannerBinding
import io.brivenia.bondapp.shared.extensions.fadeOutAndHide

class BottomActionBanner
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : FrameLayout(
            context,
            attrs,
            defStyleAttr,
        ) {
        // Inflating with attachToRoot true adds the layout as a child of this FrameLayout.
        val binding: ViewBottomActionBannerBinding =
            ViewBottomActionBannerBinding.inflate(
                LayoutInflater.from(context),
                this,
                true,
            )

        // Can be called again. Listeners are replaced, and arguments that are null leave earlier
        // texts and images in place.
        fun setup(
            @DrawableRes iconRes: Int? = null,
            @StringRes title: Int? = null,
            @StringRes buttonTitle: Int? = null,
            positiveCallback: (() -> Unit)? = null,
            closeCallback: (() -> Unit)? = null,
        ) {
            iconRes?.let {
                binding.iconImageView.setImageResource(it)
            }
            title?.let {
                binding.titleTextView.text = context.getString(it)
            }
            // The button is set up only when a title is passed. Without one, positiveCallback is
            // ignored.
            buttonTitle?.let {
                binding.positiveButton.text = binding.positiveButton.context.getString(it)
                // A button without a callback is shown but cannot be clicked.
                binding.positiveButton.isEnabled = positiveCallback != null
                binding.positiveButton.setOnClickListener {
                    positiveCallback?.invoke()
                }
            }
            // This listener is reassigned on every call, so the latest closeCallback wins.
            binding.closeButton.setOnClickListener {
                if (closeCallback != null) {
                    closeCallback.invoke()
                } else {
                    // With no callback, the banner hides itself.
                    this.fadeOutAndHide()
                }
            }
        }
    }
