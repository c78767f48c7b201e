/*
 * Fixed web addresses; BUSINESS_CARD_EMAIL_URL ends in an empty email query parameter, so the
 * address is appended after it.
 */
package io.brivenia.bondapp.shared.constants

object URLConstants {
    const val BUSINESS_CARD_EMAIL_URL = "https://vendor.example/business-card/?email="
    const val BRIDGE_PRO_URL = "https://vendor.example/product/bridge-pro/"
    const val SIDEKICK_MANUAL_URL = "https://vendor.example/sidekick-manual/"
    const val PRIVACY_POLICY_URL = "https://vendor.example/privacy-policy/"
}
