/*
 * Immutable set of four Booleans named debug, alpha, beta and release.
 */
package io.brivenia.bondcommons.pokos

data class FeatureFlag(
    val debug: Boolean,
    val alpha: Boolean,
    val beta: Boolean,
    val release: Boolean
)
