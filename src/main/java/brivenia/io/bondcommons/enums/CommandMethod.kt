/*
 * Numbers five request methods 0 through 4. `fromValue` returns null for any other integer.
 */
package brivenia.io.bondcommons.enums

enum class CommandMethod(val value: Int) {
    GET(0),
    POST(1),
    PUT(2),
    DELETE(3),
    PATCH(4);

    companion object {
        fun fromValue(value: Int): CommandMethod? = entries.find { it.value == value }
    }
}
