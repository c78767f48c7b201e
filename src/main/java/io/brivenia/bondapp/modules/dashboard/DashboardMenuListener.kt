/*
 * Click callbacks for the dashboard menu, one per entry: account info, usage history, schedules,
 * integrations, privacy policy, open source licenses and help center.
 */
package io.brivenia.bondapp.modules.dashboard

interface DashboardMenuListener {
    fun accountInfoClicked()
    fun usageHistoryClicked()
    fun schedulesClicked()
    fun manageIntegrationsClicked()
    fun privacyPolicyClicked()
    fun openSourceLicensesClicked()
    fun helpCenterClicked()
}
