/*
 * Lists the setup failures the add-device flow can report, each with the label sent to analytics;
 * isCommissionError groups the two commission failures so callers can treat them alike.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuperror

enum class SetupErrorType(val errorAnalyticsName: String) {
    NO_CONNECTION_ERROR("No Connection Error"),
    CHECK_ON_ACCOUNT_WIFI_ERROR("Check On Account over Wifi Error"),
    CHECK_ON_ACCOUNT_ERROR("Check On Account Error"),
    SYNC_ERROR("Sync Error"),
    SIDEKICK_TIMEOUT("Sidekick Timeout"),
    SIDEKICK_ALREADY_LINKED("Sidekick Already Linked"),
    COMMISSION_TIMEOUT("Commission Timeout"),
    COMMISSION_ERROR("Commission Error"),
    UNKNOWN("Unknown");

    fun isCommissionError(): Boolean {
        return this == SetupErrorType.COMMISSION_TIMEOUT || this == SetupErrorType.COMMISSION_ERROR
    }
}
