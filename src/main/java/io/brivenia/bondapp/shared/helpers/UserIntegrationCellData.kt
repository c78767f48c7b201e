/*
 * Holds one user integration together with an image source, an info string and two flags, where
 * the hidden flag defaults to false.
 */
package io.brivenia.bondapp.shared.helpers

import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.UserIntegration

data class UserIntegrationCellData(
    val userIntegration: UserIntegration,
    val isLocalIntegration: Boolean,
    val imageSource: ImageSource,
    val info: String,
    val isHiddenInOthers: Boolean = false)
