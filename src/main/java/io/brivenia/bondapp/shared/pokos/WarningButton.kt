/*
 * Visibility, title and link for a warning's button, each of which may be null.
 */
package io.brivenia.bondapp.shared.pokos

data class WarningButton(
    val visible: Boolean?,
    val title: String?,
    val link: String?
)
