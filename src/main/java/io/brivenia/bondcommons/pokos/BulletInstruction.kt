package io.brivenia.bondcommons.pokos

import java.io.Serializable

/**
 * Represents a UI instruction item containing a bullet symbol or identifier
 * and the corresponding instruction text to be displayed or processed.
 */
data class BulletInstruction (
    val bullet: String,
    val instructions: String
) : Serializable
