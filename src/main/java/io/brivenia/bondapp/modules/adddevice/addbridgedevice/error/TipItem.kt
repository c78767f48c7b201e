/*
 * Holds resource ids for one tip's icon, title and subtitle.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.error

data class TipItem(
  val iconRes: Int,
  val titleRes: Int,
  val subtitleRes: Int
)
