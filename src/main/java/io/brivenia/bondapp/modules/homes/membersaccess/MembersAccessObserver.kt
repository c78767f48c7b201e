package io.brivenia.bondapp.modules.homes.membersaccess

import androidx.lifecycle.Observer

/**
 * Observer implementation for LiveData with named function.
 */
internal class MembersAccessObserver(
    private val function: (Any?) -> Unit,
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    // Observers wrapping the same function are equal.
    override fun equals(other: Any?): Boolean =
        other is MembersAccessObserver && function == other.function

    /**
     * The hash comes from the wrapped function, so it agrees with equals for equal wrappers.
     */
    override fun hashCode(): Int = function.hashCode()
}
