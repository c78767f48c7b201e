/*
 * Finds where a home name goes past a limit counted in Unicode code points. It returns the UTF-16
 * index where the excess begins, or null when the text fits. The raw cut is moved earlier so that
 * it doesn't split a grapheme cluster.
 */
package io.brivenia.bondapp.modules.homes.createhome

object HomeNameCodePointCap {

    fun overflowStart(text: CharSequence, max: Int): Int? {
        if (Character.codePointCount(text, 0, text.length) <= max) return null
        return backOffClusterSplit(text, Character.offsetByCodePoints(text, 0, max))
    }

    // Moves the cut back so it doesn't land inside a ZWJ sequence, before a variation selector or a combining mark.
    private fun backOffClusterSplit(text: CharSequence, cut: Int): Int {
        var i = cut
        // The loop stops at index 0 or at the end of the text, where no split is possible.
        while (i in 1 until text.length) {
            val next = Character.codePointAt(text, i)
            val prev = Character.codePointBefore(text, i)
            // The check prev == ZWJ also catches a cut placed just after a joiner.
            val splitsCluster = next == ZWJ ||
                prev == ZWJ ||
                next == VARIATION_SELECTOR_16 ||
                Character.getType(next) in MARK_TYPES
            if (!splitsCluster) break
            // Steps back one whole code point, which is two chars for a surrogate pair, so the cut
            // never lands inside a pair.
            i -= Character.charCount(prev)
        }
        return i
    }

    private const val ZWJ = 0x200D
    private const val VARIATION_SELECTOR_16 = 0xFE0F

    private val MARK_TYPES = setOf(
        Character.NON_SPACING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt()
    )
}
