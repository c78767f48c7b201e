/*
 * Builds warning notifications in two ways: by copying a service status message, or from string
 * resources, which needs a Context. buildNotificationIfNeeded filters status messages by
 * visibility and a version check, then delegates to fromServiceStatusMessage.
 */
package io.brivenia.bondapp.shared.pokos

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.ServiceStatusMessage
import brivenia.io.bondcommons.extensions.compareVersionWith

data class WarningNotification(
    val visible: Boolean?,
    val title: String?,
    val message: String?,
    val button: WarningButton?
) {

    companion object {

        /**
         * A WarningButton is always created, even when the message has no button; in that case all
         * of its fields are null.
         */
        fun fromServiceStatusMessage(serviceStatusMessage: ServiceStatusMessage): WarningNotification {

            return WarningNotification(
                    serviceStatusMessage.visible,
                    serviceStatusMessage.title,
                    serviceStatusMessage.message,
                    WarningButton(
                            serviceStatusMessage.button?.visible,
                            serviceStatusMessage.button?.title,
                            serviceStatusMessage.button?.link
                    )
            )
        }

        /**
         * Always visible; its button has a title but no link.
         */
        fun buildManageIntegrationsWarning(context: Context): WarningNotification {
            return WarningNotification(
                    true,
                    context.getString(R.string.action_required),
                    context.getString(R.string.integration_requires_attention),
                    WarningButton(true, context.getString(R.string.show_me), null)
            )
        }

        /**
         * Returns a notification only when visible is true and comparing the fixed version string
         * with appVersion gives a negative result; otherwise it returns null.
         */
        fun buildNotificationIfNeeded(serviceStatusMessage: ServiceStatusMessage): WarningNotification? {
            // A message without an app version always applies
            val updateNeeded = serviceStatusMessage.run {
                (appVersion?.let { "2.65.0-master1".compareVersionWith(it) } ?: -1) < 0
            }

            // visible is nullable, so null counts the same as false here.
            if (serviceStatusMessage.visible == true && updateNeeded) {
                return fromServiceStatusMessage(serviceStatusMessage)
            }

            return null
        }
    }
}
