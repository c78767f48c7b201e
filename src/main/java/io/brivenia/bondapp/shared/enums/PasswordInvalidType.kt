/*
 * Each password validation failure supplies its own string resource for the message shown.
 */
package io.brivenia.bondapp.shared.enums

import io.brivenia.bondapp.R

/**
 * Enum class to represent password validation statuses
 */
enum class PasswordInvalidType {
    SHORTER_THAN_EIGHT {
        override val descriptionTextRes: Int
            get() = R.string.password_too_short
    },
    MUST_NOT_BE_EMPTY {
        override val descriptionTextRes: Int
            get() = R.string.password_not_empty
    },
    STARTS_OR_ENDS_WITH_WHITESPACE {
        override val descriptionTextRes: Int
            get() = R.string.password_cant_start_or_end_with_spaces
    };

    /**
     * Every entry must override this.
     */
    abstract val descriptionTextRes: Int
}
