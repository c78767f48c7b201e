/*
 * Row kinds for the device search list, each with a numeric view-type code; fromInt gives null for
 * unknown codes.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

enum class SearchDeviceType(val value: Int) {
    TITLE(1),
    NEARBY_DEVICE(2),
    NO_DEVICE_FOUND(3),
    FOOTER_TEXT(4)
    ;

    companion object {
        private val map = SearchDeviceType.values().associateBy(SearchDeviceType::value)

        fun fromInt(type: Int): SearchDeviceType? {
            return map[type]
        }
    }
}
