/*
 * Lists the states an integration's refresh token can be in.
 */
package io.brivenia.bondapp.shared.enums

enum class IntegrationRefreshTokenState {
    IS_VALID,
    IS_EXPIRED,
    WILL_EXPIRE_SOON,
    WILL_EXPIRE_EVENTUALLY,
    DISABLED
}
