/*
 * Bundles an alert's title, body, button label and button action.
 */
package io.brivenia.bondapp.modules.dashboard

data class DashboardAlertMessage(
    val title: String,
    val body: String,
    val buttonTitle: String,
    val listener: () -> Unit
)
