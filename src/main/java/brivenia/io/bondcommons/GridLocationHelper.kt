package brivenia.io.bondcommons

object GridLocationHelper {
    // Converts a latitude and longitude to a grid string.
    fun locationToGrid(latitude: Double, longitude: Double): String {
        val latGrid = 10.0
        val lonGrid = 20.0

        // Shifts the values into the non-negative ranges 0..180 and 0..360, so each division
        // indexes up from 'A' or '0'.
        val latitude = latitude + 90
        val longitude = longitude + 180

        // Maidenhead-style fields, squares and subsquares. Example: (0.0, 0.0) shifts to 90 and
        // 180, giving "JJ00aa".
        return listOf(
            Char(65 + (longitude / (lonGrid)).toInt()),
            Char(65 + (latitude / (latGrid)).toInt()),
            Char(48 + (longitude % (lonGrid) /2).toInt()),
            Char(48 + (latitude % (latGrid)).toInt()),
            Char(97 + (longitude * 12 % 24).toInt()),
            Char(97 + (latitude * 24 % 24).toInt())
        ).joinToString("")
    }

    // Converts a grid to a latitude and longitude.
    fun gridToLocation(grid: String): Pair<Double, Double> {
        // At least four characters are required; shorter input throws.
        var longitude = -180.0 + (grid[0].code - 65) * 20
        var latitude = -90.0 + (grid[1].code - 65) * 10

        longitude += (grid[2].code - 48) * 2
        latitude += grid[3].code - 48

        // The added 0.5 puts the point at the subsquare's center, which is 1/12° of longitude by
        // 1/24° of latitude.
        return if (grid.length >= 6) {
            longitude += (grid[4].code - 97 + 0.5) * 2 / 24
            latitude += (grid[5].code - 97 + 0.5) * 1 / 24

            // The pair holds latitude first.
            Pair(latitude, longitude)
        } else {
            // If no precision is provided, use center of square
            Pair(latitude + 0.5, longitude + 1.0)
        }
    }
}
