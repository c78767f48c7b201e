/*
 * Routes a launch to the dashboard, to a universal-link target or to login, depending on whether
 * the backend reports a signed-in user and whether the launch intent carries a recognised app
 * link. The link is checked once in onCreate and logged to analytics according to sign-in state.
 * When signed in, it becomes the next intent; when signed out, its invite token is parked before
 * login opens. An external_link extra is opened afterwards in either case.
 */
package io.brivenia.bondapp.modules.loginflow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import io.brivenia.bondapp.BondApplication
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.modules.loginflow.login.LoginActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondsdk.BondSDK

/**
 * Gatekeeper that decides whether to send the user to the dashboard or to the login screen.
 */
class SplashActivity : BaseActivity(Screens.SPLASH) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val action: String? = intent.action
        val data: Uri? = intent.data

        // A launch counts as an app link only when both action and data are present and the URL is
        // a home URL or yields an invite token, so a plain launcher start with no data gives
        // false.
        val appLinkAction = action != null && data != null
                && (DeepLinkHelper.isBondHomeUrl(data.toString())
                || DeepLinkHelper.getInviteToken(data.toString()) != null)

        val isSignedIn: Boolean = BondSDK.backend.isUserSignedIn

        // Description of the incoming universal link for analytics.
        val appLinkDescription: String? =
            if (appLinkAction) DeepLinkHelper.analyticsDescription(data.toString()) else null

        if (appLinkAction) {
            if (isSignedIn) {
                appLinkDescription?.let { AnalyticsHelper.logScanQrCodeReadFromOutside(it) }
            } else {
                appLinkDescription?.let { AnalyticsHelper.logScanQrCodeReadSignedOut(it) }
            }

            BondLogger.logDebug("App link action: $action and data: $appLinkDescription")
        }

        // The as? cast skips the login callback, rather than throwing, when the application object
        // is not a BondApplication.
        if (isSignedIn) {
            (application as? BondApplication)?.onUserLoggedIn(
                BondSDK.backend.userEmail,
                BondSDK.backend.userID,
                BondSDK.backend.accountCode
            )

            val intent = if (appLinkAction) {
                DeepLinkHelper.handleUniversalLink(this, data.toString(), true)
            } else {
                buildDashboardIntent()
            }

            startActivity(intent)
        } else {
            // Park any invite token from the link before showing the login screen.
            parkInviteToken()
            startLogin()
        }

        // Open an external link passed in the extras
        this.intent?.extras?.get("external_link")?.toString()?.let {
            // This runs after the dashboard, link or login activity has already been started, so
            // the view is launched on top of it; any extra type is accepted because it passes
            // through toString.
            openExternalLink(it)
        }
    }

    private fun parkInviteToken() {
        // Returns without parking when the launch carried no data, and a URL without an invite
        // token parks nothing either.
        val data = intent?.data?.toString() ?: return
        DeepLinkHelper.getInviteToken(data)?.let { DeepLinkHelper.parkPendingInviteToken(it) }
    }

    private fun openExternalLink(externalLink: String) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(externalLink)
        )

        startActivity(intent)
    }

    private fun buildDashboardIntent(): Intent {
        // These reads use the activity's launch intent; the local named intent below shadows it
        // only from its own declaration on. Missing extras pass through as a null email and false
        // flags.
        val businessCardEmail = intent.getStringExtra("business_card_email")
        val showBatteryStatus =
            intent.getBooleanExtra("show_battery_status", false)
        val showMessagingUnavailableAlerts =
            intent.getBooleanExtra("show_messaging", false)

        val intent = DashboardActivity.buildIntent(this).apply {
            putExtra("business_card_email", businessCardEmail)
            putExtra("show_battery_status", showBatteryStatus)
            putExtra("show_messaging", showMessagingUnavailableAlerts)
            // CLEAR_TOP removes any activities above an existing dashboard instance in the task,
            // so that instance comes to the front instead of a new one stacking.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        return intent
    }

    private fun startLogin() {
        startActivity(LoginActivity.buildIntent(this))
    }
}
