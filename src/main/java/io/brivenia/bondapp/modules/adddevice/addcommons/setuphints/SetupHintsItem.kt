/*
 * Holds one setup hint card's title, description text and the image shown beside them.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuphints

import io.brivenia.bondapp.shared.pokos.ImageSource

data class SetupHintsItem(val title: String,
                          val description: String,
                          val imageSource: ImageSource)
