/*
 * Missing-icon exception, built from a plain message or slug and state.
 */
package io.brivenia.bondcommons.helpers.remoteconfig

class IconNotFoundException(message: String) : Exception(message) {
    constructor(iconSlug: String, active: Boolean) : this("Icon '$iconSlug' was not found with state '$active'") {
    }
}
