/*
 * Exception for a missing icon, naming the slug and active state.
 */
package io.brivenia.bondapp.shared.remoteconfig

class IconNotFoundException(message: String): Exception(message) {

    constructor(iconSlug: String?, active: Boolean): this("Icon '${iconSlug}' was not found with state '${active}'")
}
