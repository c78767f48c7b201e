/*
 * Turns incoming link strings into Intents for app screens: accepting an invite, showing a
 * business card, starting a device setup through the QR checker or chooser screens, or viewing the
 * link externally. handleUniversalLink is the entry point. It tries, in order, an invite token, a
 * business-card email, the help path and then host-based routing in handleBondHomeURL, and
 * otherwise falls back to a handler that logs the link and may return an external view Intent.
 * Host checks lowercase the host and accept the two fixed hosts or any of their subdomains.
 * analyticsDescription gives a reduced form of a link for error logs, and one in-memory invite
 * token can be parked and later consumed or cleared.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Intent
import androidx.core.net.toUri
import io.brivenia.bondapp.modules.account.dealer.mybusinesscard.MyBusinessCardActivity
import io.brivenia.bondapp.modules.account.dealer.mydealersinfo.MyDealersInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker.QrCodeCheckerActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.homes.receiveinvite.ReceiveInviteActivity
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import java.util.Locale
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondsdk.BondSDK

/**
 * As a Kotlin object this is a process-wide singleton, so the parked invite token is shared by
 * every caller.
 */
object DeepLinkHelper {

    private const val FULL_HOST = "app-links.example"
    private const val SHORTENED_HOST = "short-links.example"

    /**
     * An invite token parked until it is consumed. In-memory only.
     */
    private var pendingInviteToken: String? = null

    /**
     * Overwrites any token already parked; only the latest one is kept.
     */
    fun parkPendingInviteToken(token: String) {
        pendingInviteToken = token
    }

    /** Returns and clears the parked invite token, or null if none. */
    fun consumePendingInviteToken(): String? {
        // The token is read before clearing, so a second consume returns null. A blank token is
        // cleared too and reported as null.
        val token = pendingInviteToken
        clearPendingInviteToken()
        return token?.takeIf { it.isNotBlank() }
    }

    /** Discards the parked invite token without claiming it. */
    fun clearPendingInviteToken() {
        pendingInviteToken = null
    }

    // Query keys and paths that may appear in the analytics description of a link.
    private val ANALYTICS_ALLOWED_QUERY_KEYS = setOf("q", "brand", "model", "tech")
    private val ANALYTICS_ALLOWED_PATHS = setOf("/app", "/sidekick", "/business-card", "/help")
    private const val NON_URL_MARKER = "(non-url)"

    /**
     * A rendering of [link] safe to send to analytics: scheme and host, plus path and
     * allowed query params for known in-app paths. Unparseable or host-less links
     * collapse to "(non-url)".
     */
    fun analyticsDescription(link: String): String {
        // toUri is wrapped in runCatching so that a parse exception yields the marker instead of
        // propagating.
        val uri = runCatching { link.toUri() }.getOrNull() ?: return NON_URL_MARKER
        // Links without a host, such as relative paths or "mailto:" forms, also collapse to the
        // marker.
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return NON_URL_MARKER

        // Scheme and host only.
        val authority = (uri.scheme?.let { "$it://" } ?: "//") + host

        // Invite links carry a token, so only the authority is recorded.
        if (getInviteToken(link) != null) return authority

        // A shortened URL whose last path segment is a known device serial is a
        // quick-setup link; record only the authority.
        val lastSegment = uri.pathSegments?.lastOrNull()
        // Uses the same test as the short-link branch of handleBondHomeURL, so quick-setup serials
        // and their pin query never reach the description.
        if (isShortenedUrl(link) && lastSegment != null && BondType.fromSerial(lastSegment) != null) {
            return authority
        }

        // Path and allowlisted query params are kept only for the allowed in-app paths.
        val path = (uri.path ?: "").trimEnd('/')
        // Trailing slashes are trimmed first, so "/app/" matches "/app". Any link not on a home
        // host stops at the authority, even if its path is allowlisted.
        if (!isBondHomeUrl(link) || path !in ANALYTICS_ALLOWED_PATHS) {
            return authority
        }
        val kept = uri.queryParameterNames
            .filter { it.lowercase() in ANALYTICS_ALLOWED_QUERY_KEYS }
            .sorted()
            .mapNotNull { key -> uri.getQueryParameter(key)?.let { "$key=$it" } }
        return authority + path + if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
    }

    fun getInviteToken(url: String): String? {
        val uri = url.toUri()
        return when {
            // In-app path-style deep link: bondapp://invite/{token}
            uri.scheme == "bondapp" && uri.host == "invite" ->
                uri.pathSegments.firstOrNull()?.takeIf { it.isNotBlank() }
                    ?: uri.getQueryParameter("token")?.takeIf { it.isNotBlank() }

            // Universal link: /i/{token}
            isBondHomeUrl(url) ->
                uri.pathSegments.takeIf { it.size >= 2 && it[0] == "i" }?.get(1)?.takeIf { it.isNotBlank() }

            else -> null
        }
    }

    // True for the app's own link host or the shortened-link host, including subdomains.
    fun isBondHomeUrl(url: String): Boolean =
        isHostOrSubdomain(url, FULL_HOST) || isShortenedUrl(url)

    private fun isShortenedUrl(url: String): Boolean {
        return isHostOrSubdomain(url, SHORTENED_HOST)
    }

    private fun isHostOrSubdomain(url: String, domain: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the device locale. A URL with no host
        // is never a match.
        val host = url.toUri().host?.lowercase(Locale.ROOT) ?: return false
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * The path must be exactly "/business-card/" with the trailing slash. The result is the raw
     * "email" query value, which is null if that value is absent.
     */
    fun getBusinessCard(url: String): String? {
        if (isBondHomeUrl(url)) {
            val uri = url.toUri()
            if (uri.path == "/business-card/") {
                BondLogger.logDebug("On path /business-card/")
                return uri.getQueryParameter("email")
            }
        }
        return null
    }

    /**
     * Order matters. Invite and business-card links are checked before host routing, and whatever
     * their handlers return, including null, is returned directly without the unsupported
     * fallback.
     */
    fun handleUniversalLink(activity: BaseActivity, url: String, openUnsupported: Boolean, bondID: String? = null): Intent? {
        fun handleUnsupported(): Intent? {
            BondLogger.logDebug("Unsupported URL: $url")
            // The debug log carries the full URL, while the error log only gets the reduced
            // analytics form.
            BondLogger.logError("Unsupported URL: ${analyticsDescription(url)}")
            return if (openUnsupported) openExternalLink(url) else null
        }

        getInviteToken(url)?.let { token ->
            return ReceiveInviteActivity.buildIntent(activity, token)
        }
        getBusinessCard(url)?.let { email ->
            return handleBusinessCard(activity, email)
        }
        // A null from both the help check and host routing leads to the outer unsupported handler.
        val ret = handleHelpUrl(url) ?: handleBondHomeURL(activity, url, openUnsupported, bondID)

        // With openUnsupported false, an unmatched link yields null; otherwise it yields an
        // ACTION_VIEW Intent for the same URL.
        return ret ?: handleUnsupported()
    }

    private fun handleHelpUrl(url: String): Intent? {
        // Only the exact path "/help" matches. Such links always open externally, regardless of
        // openUnsupported.
        if (isBondHomeUrl(url) && url.toUri().path == "/help") {
            BondLogger.logDebug("On path /help")
            return openExternalLink(url) // Not handled in-app → open externally
        } else {
            return null
        }
    }

    private fun handleBondHomeURL(activity: BaseActivity, url: String, openUnsupported: Boolean, bondID: String?): Intent? {
        fun handleUnsupported(): Intent? {
            BondLogger.logDebug("Unsupported URL: $url")
            BondLogger.logError("Unsupported URL: ${analyticsDescription(url)}")
            return if (openUnsupported) openExternalLink(url) else null
        }

        val uri = url.toUri()

        // Returning null here lets handleUniversalLink apply its own fallback for hosts outside
        // the app.
        if (!isBondHomeUrl(url)) return null

        val serialNumber = uri.pathSegments?.lastOrNull()
        if (isShortenedUrl(url) && serialNumber != null && BondType.fromSerial(serialNumber) != null) {
            val pin = uri.getQueryParameter("pin")
            // The pin is logged as "***" when present and as "null" when absent, never as its
            // value.
            BondLogger.logDebug("Got Shortened serial number: $serialNumber, pin: ${pin?.let { "***" }}")
            return handleSetupBySerialNumber(activity, serialNumber, pin, { handleUnsupported() }, bondID)
        }

        when {
            // Both forms are listed because the path is compared exactly here, without trimming.
            uri.path in listOf("/app", "/app/") -> {
                BondLogger.logDebug("On path /app")

                when {
                    // Bridge sleeve reading
                    uri.getQueryParameter("q") == "bridge_sleeve" -> {
                        BondLogger.logDebug("On path /bridge-sleeve")
                        return handleSleeveReading(activity)
                    }

                    // Open an existing device
                    uri.getQueryParameter("q") == "open_device" -> {
                        // "bondid" is mandatory for opening a device; without it the link is
                        // unsupported.
                        val bondId = uri.getQueryParameter("bondid") ?: return handleUnsupported()

                        // Without deviceid, only SBB links are accepted, using deviceID=1
                        var deviceId = uri.getQueryParameter("deviceid")
                        // A missing "deviceid" is filled with "1" only when the bond ID's type is
                        // SBB. Any other type, or a serial that fromSerial does not recognise, is
                        // unsupported.
                        if (deviceId == null) {
                            when (BondType.fromSerial(bondId)?.isSBB ?: false) {
                                true -> { deviceId = "1" }
                                false -> { return handleUnsupported() }
                            }
                        }

                        return handleOpenDevice(activity, bondId, deviceId)
                    }

                    else -> {
                        // The brand is only used by the technology fallback below; serial-based
                        // setups ignore it.
                        val brandID = uri.getQueryParameter("brand")
                        BondLogger.logDebug(
                            "Got brand: ${brandID ?: "None"}"
                        )
                        // Accept either "bondid" or "id".
                        val serial = uri.getQueryParameter("bondid")
                            ?: uri.getQueryParameter("id")
                            ?: return when (val techID = uri.getQueryParameter("tech")) {
                                // With neither "bondid" nor "id", a "tech" value starts the remote
                                // chooser flow, and only a link missing all three is unsupported.
                                null -> handleUnsupported()
                                else -> handleMotorTechnologySetup(activity, techID, null, brandID)
                            }

                        BondLogger.logDebug("Got bondID: $serial")
                        val pin = uri.getQueryParameter("pin")
                        BondLogger.logDebug("Got pin: ${pin?.let { "***" }}")
                        // The bondID passed on is the caller's parameter, not the serial from the
                        // query; only the sidekick-family types use it.
                        return handleSetupBySerialNumber(activity, serial, pin, { handleUnsupported() }, bondID)
                    }
                }
            }
            // Unlike "/app", only the exact path "/sidekick" matches. The "id" parameter is
            // required, while "m" and "rev" are optional.
            uri.path == "/sidekick" -> {
               BondLogger.logDebug("On path /sidekick")
                return uri.getQueryParameter("id")?.let { sidekickID ->
                    BondLogger.logDebug("Got sidekickID: $sidekickID")
                    handleSidekickSetup(
                        activity = activity,
                        sidekickID = sidekickID,
                        model = uri.getQueryParameter("m"),
                        revision = uri.getQueryParameter("rev"),
                        bondID = bondID
                    )
                } ?: handleUnsupported()
            } else -> {
                return handleUnsupported()
            }
        }
    }

    private fun handleSetupBySerialNumber(activity: BaseActivity, serialNumber: String, pinNumber: String?, handleUnsupported: () -> Intent?, bondID: String?): Intent? {
        // Routes by the device type decoded from the serial, and an unrecognised serial (null) is
        // unsupported. LUTRON_PICO serials are also sent to the unsupported handler.
        return when (BondType.fromSerial(serialNumber)) {
            BondType.BRIDGE_SNOWBIRD, BondType.BRIDGE_ZERMATT -> {
                return handleBridgeSetup(activity, serialNumber, pinNumber, null)
            }
            BondType.BRIDGE_PRO -> {
                return handleBridgeProSetup(activity, serialNumber, pinNumber, null)
            }
            BondType.TRANSFORMER -> {
                return handleTransformerSetup(activity, serialNumber, pinNumber)
            }
            BondType.LUTRON_PICO -> return handleUnsupported()
            BondType.SIDEKICK, BondType.WEATHER_SENSOR, BondType.MATE -> {
                return handleSidekickSetup(activity, serialNumber, null, null, bondID, pinNumber)
            }
            BondType.DONGLE -> {
                // Takes the first remote-config entry whose regex matches the whole serial, in the
                // map's iteration order. If no entry matches, the technology ID is an empty
                // string.
                val techID = RemoteConfigsHelper.getIdTechsRelationship()
                    .entries.firstNotNullOfOrNull { (regex, tech) ->
                        if (regex.toRegex().matches(serialNumber)) tech else null
                    } ?: ""

                // Dongle setups always preset the shades device type and pass no brand.
                return handleMotorTechnologySetup(activity, techID, DeviceType.SHADES, null)
            }
            BondType.SBB_LIGHTS,
            BondType.SBB_CEILING_FAN, BondType.SBB_HEATER, BondType.SBB_PLUG,
            BondType.FIREFLY_AURA, BondType.FIREFLY_PIXEL
                -> {
                return handleSBBSetup(activity, serialNumber, pinNumber, null)
            }
            null -> {
                return handleUnsupported()
            }
        }
    }

    /**
     * Every call produces the REMOTE chooser flow, with the back button shown as close.
     */
    private fun handleMotorTechnologySetup(activity: BaseActivity, techID: String?, deviceType: DeviceType? = null, brandID: String? = null): Intent {
        BondLogger.logDebug("Device Technology setup - Got tech: ${techID}, brand: ${brandID ?: "None"}")

        return AddChooseBondActivity.buildIntent(
            context = activity,
            addFlowData = DeviceAddFlowData(
                addDeviceType = AddDeviceType.REMOTE,
                deviceType = deviceType,
                technologyID = techID,
                brandID = brandID
            ),
            showBackAsClose = true
        )
    }

    private fun handleBridgeSetup(activity: BaseActivity, bondID: String, pinNumber: String?, brand: String?): Intent? {
        BondLogger.logDebug("Bond Bridge setup - Got id: $bondID, pin: ${pinNumber?.let { "***" }}, brand: $brand")
        return QrCodeCheckerActivity.buildIntent(activity, DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE, bondID = bondID, pinNumber = pinNumber))
    }

    private fun handleBridgeProSetup(activity: BaseActivity, bondID: String, pinNumber: String?, brand: String?): Intent? {
        BondLogger.logDebug("Bond Bridge Pro setup - Got id: $bondID, pin: ${pinNumber?.let { "***" }}, brand: $brand")
        return QrCodeCheckerActivity.buildIntent(activity, DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE_PRO, bondID = bondID, pinNumber = pinNumber))
    }

    private fun handleTransformerSetup(activity: BaseActivity, bondID: String, pinNumber: String?): Intent? {
        BondLogger.logDebug("Transformer setup - Got id: $bondID, pin: ${pinNumber?.let { "***" }}")
        return QrCodeCheckerActivity.buildIntent(activity, DeviceAddFlowData(addDeviceType = AddDeviceType.TRANSFORMER, bondID = bondID, pinNumber = pinNumber))
    }

    private fun handleSBBSetup(activity: BaseActivity, bondID: String, pinNumber: String?, brand: String?): Intent? {
        BondLogger.logDebug("SBB setup - Got id: $bondID, pin: ${pinNumber?.let { "***" }}, brand: $brand")
        // The device type is derived from the SBB bond ID itself rather than passed in.
        return QrCodeCheckerActivity.buildIntent(activity, DeviceAddFlowData(addDeviceType = AddDeviceType.SBB, deviceType = DeviceType.fromSBBBondID(bondID), bondID = bondID, pinNumber = pinNumber))
    }

    private fun handleSidekickSetup(activity: BaseActivity, sidekickID: String, model: String? = null, revision: String? = null, bondID: String? = null, pinNumber: String? = null): Intent {
        BondLogger.logDebug("Sidekick setup - Got id: $sidekickID, model: $model, rev: $revision, bondID: $bondID, pin: ${pinNumber?.let { "***" }}")

        // When SidekickType.fromBondID returns null, the type defaults to SHADES.
        return QrCodeCheckerActivity.buildIntent(activity,
            DeviceAddFlowData(
                addDeviceType = AddDeviceType.SIDEKICK,
                sidekickID = sidekickID,
                pinNumber = pinNumber,
                sidekickType = SidekickType.fromBondID(sidekickID) ?: SidekickType.SHADES
            ).apply {
                // bondID is only assigned when the caller supplied one; otherwise
                // DeviceAddFlowData keeps its own value.
                bondID?.let { this.bondID = it }
            }
        )
    }

    private fun handleSleeveReading(activity: BaseActivity): Intent {
        // Uses a default DeviceAddFlowData, so the QR checker starts with no prefilled type or
        // IDs.
        return QrCodeCheckerActivity.buildIntent(
            context = activity,
            flowData = DeviceAddFlowData()
        )
    }

    private fun handleOpenDevice(activity: BaseActivity, bondID: String, deviceID: String): Intent {
        BondLogger.logDebug("Open device - bondID: $bondID, deviceID: $deviceID")
        // Reuses the QR checker with the REMOTE add type, carrying both IDs.
        return QrCodeCheckerActivity.buildIntent(activity, DeviceAddFlowData(addDeviceType = AddDeviceType.REMOTE, bondID = bondID, deviceID = deviceID))
    }

    private fun handleBusinessCard(activity: BaseActivity, email: String): Intent? {
        // With the feature off this returns null, and handleUniversalLink passes that null on
        // without an external fallback.
        if (!FeatureFlagsHelper.isBusinessCardAvailable) {
            return null
        }
        // The user counts as logged in only with a business account. The own-card screen needs an
        // exact, case-sensitive email match; everything else, including a logged-out user, gets
        // the dealer-info screen for that email.
        val isLoggedIn = BondSDK.backend.businessAccount != null
        val myEmail = BondSDK.backend.userEmail
        if (isLoggedIn && myEmail == email) {
            return MyBusinessCardActivity.buildIntent(activity)
        }
        return MyDealersInfoActivity.buildIntent(activity, email)
    }

    private fun openExternalLink(externalLink: String): Intent? {
        // No package or component is set, so the system picks the handler. This always returns an
        // Intent even though the return type is nullable.
        return Intent(Intent.ACTION_VIEW, externalLink.toUri())
    }
}
