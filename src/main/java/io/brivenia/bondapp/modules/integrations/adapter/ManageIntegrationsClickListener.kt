/*
 * Callbacks raised by the integration rows, their action button (which may pass null) and the
 * troubleshooting row.
 */
package io.brivenia.bondapp.modules.integrations.adapter

import brivenia.io.bondcommons.dataclasses.UserIntegration

interface ManageIntegrationsClickListener {
    fun onIntegrationClicked(integration: UserIntegration)
    fun onIntegrationActionButtonTapped(userIntegration: UserIntegration?)
    fun onTroubleshootingClicked()
}
