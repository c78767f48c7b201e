package brivenia.io.bondcommons.dataclasses

enum class ControllerType(val value: Int) {
    BUTTON(1),
    SLIDER(2);

    companion object {
        /**
         * Built once from all entries. An unknown int, such as 0, returns null.
         */
        private val map = entries.associateBy { it.value }

        /**
         * Create ControllerType from int value.
         *
         * @param type Integer value
         * @return ControllerType enum or null if invalid
         */
        fun fromInt(type: Int): ControllerType? {
            return map[type]
        }
    }
}
