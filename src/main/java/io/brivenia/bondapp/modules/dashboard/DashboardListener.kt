/*
 * Callbacks for a dashboard host to reload its tabs and refresh its battery status badge.
 */
package io.brivenia.bondapp.modules.dashboard

interface DashboardListener {
    fun reloadTabs()
    fun updateBatteryStatusBadge()
}
