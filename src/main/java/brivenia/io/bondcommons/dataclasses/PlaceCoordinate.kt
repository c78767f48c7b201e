/*
 * A plain pair of latitude and longitude doubles, with no range checks.
 */
package brivenia.io.bondcommons.dataclasses

data class PlaceCoordinate(
    val lat: Double,
    val lng: Double,
)
