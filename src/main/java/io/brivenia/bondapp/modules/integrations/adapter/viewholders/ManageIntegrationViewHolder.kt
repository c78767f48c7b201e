/*
 * Binds one UserIntegration into an inflated row layout. The row shows the name, a status text, a
 * badge, an optional action button and an icon, all derived from refreshTokenState. Each bind
 * reassigns the click handlers, so a recycled view always reports the item it currently shows. A
 * null integration is accepted: the row falls back to the disabled text, a hidden badge, no button
 * and no icon, and row taps do nothing.
 */
package io.brivenia.bondapp.modules.integrations.adapter.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemManageIntegrationBinding
import io.brivenia.bondapp.modules.integrations.adapter.ManageIntegrationsClickListener
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.IntegrationRefreshTokenState
import io.brivenia.bondapp.shared.extensions.daysToExpire
import io.brivenia.bondapp.shared.extensions.image
import io.brivenia.bondapp.shared.extensions.refreshTokenState
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

import java.lang.reflect.InvocationTargetException

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.UserIntegration
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class ManageIntegrationViewHolder(val binding: ItemManageIntegrationBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /**
     * Inflates through a reflective lookup of the binding's static inflate(LayoutInflater,
     * ViewGroup, boolean), and calls it with attachToParent false. Reflection failures are thrown
     * to the caller.
     */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    constructor(parent: ViewGroup) : this(ItemManageIntegrationBinding::class.java.getMethod(
        "inflate",
        LayoutInflater::class.java,
        ViewGroup::class.java,
        java.lang.Boolean.TYPE
    )
        .invoke(
            null,
            LayoutInflater.from(parent.context),
            parent,
            false
        ) as ItemManageIntegrationBinding)

    fun setup(userIntegration: UserIntegration?, listener: ManageIntegrationsClickListener) {
        binding.titleTextView.text = userIntegration?.name
        val context = itemView.context
        val refreshTokenState = userIntegration?.refreshTokenState
        // An integration that is null, or has no known state, reaches the else branch and shows
        // the disabled text.
        val valueText = when (refreshTokenState) {
            IntegrationRefreshTokenState.IS_VALID -> context.getString(R.string.enabled)
            IntegrationRefreshTokenState.IS_EXPIRED -> context.getString(R.string.expired)
            IntegrationRefreshTokenState.WILL_EXPIRE_SOON,
            IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY -> {
                // The day count both picks the plural form and fills it in; for example, 1 picks
                // the singular form and formats as 1.
                userIntegration?.daysToExpire?.let {
                    context.resources.getQuantityString(
                        R.plurals.will_expire_in_x_days,
                        it,
                        it
                    )
                } ?: run {
                    // When daysToExpire is null, the error is reported with a synthetic exception
                    // and the text falls back to the generic will-expire string.
                    val message = "Could not calculate how many days for refresh token to expire."
                    // Frame 0 is where this Throwable was created, so the reported file and line
                    // point into setup.
                    val element = Throwable().stackTrace[0]
                    val logger: LoggerInterface = BondLogger
                    logger.reportError(
                        message,
                        LoggerFakeException(message),
                        "${element.fileName}:${element.lineNumber}"
                    )
                    context.getString(R.string.will_expire)
                }
            }
            else -> context.getString(R.string.disabled)
        }

        val notificationBadge = binding.notificationBadge
        // Expired and soon-to-expire states show an error badge, eventual expiry shows a warning
        // badge, and every other state hides the badge.
        notificationBadge.badgeStyle = (
            when (refreshTokenState) {
                IntegrationRefreshTokenState.IS_EXPIRED,
                IntegrationRefreshTokenState.WILL_EXPIRE_SOON -> BadgeStyle.ERROR
                IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY -> BadgeStyle.WARNING
                else -> BadgeStyle.HIDDEN
            }
        )
        // The button appears for the same three states that get a badge, so a valid token never
        // offers the action.
        binding.integrationButton.visibility = when (refreshTokenState) {
            IntegrationRefreshTokenState.IS_EXPIRED,
            IntegrationRefreshTokenState.WILL_EXPIRE_SOON,
            IntegrationRefreshTokenState.WILL_EXPIRE_EVENTUALLY -> View.VISIBLE
            else -> View.GONE
        }

        // The listener may receive null when the row is bound without an integration.
        binding.integrationButton.setOnClickListener {
            listener.onIntegrationActionButtonTapped(userIntegration)
        }

        // If there is no integration or no image, the icon is hidden instead of keeping a recycled
        // image.
        userIntegration?.image?.let { imageRes ->
            binding.iconImageView.visible()
            binding.iconImageView.setImageResource(imageRes)
        } ?: binding.iconImageView.gone()

        binding.valueTextView.text = valueText

        // Taps are ignored when the row has no integration.
        itemView.setOnClickListener {
            userIntegration?.let {
                listener.onIntegrationClicked(it)
            }
        }
    }
}
