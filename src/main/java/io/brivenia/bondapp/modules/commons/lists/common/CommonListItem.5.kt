package io.brivenia.bondapp.modules.commons.lists.common

import io.brivenia.bondapp.shared.views.BadgeContent

/**
 * Sealed class representing items in a common list.
 */
sealed class CommonListItem(val viewType: Int) {

    // Data class for map-related items
    data class Map(
        val latitude: Double,
        val longitude: Double,
        val circleRadius: Double? = null,
        val hint: String? = null,
        val zoom: Float = 9f,
        val onTapped: (() -> Unit)? = null
    ) : CommonListItem(6) {
        companion object {
            const val defaultRadius = 20000.0
        }

        /**
         * Identity checks every field except onTapped, the same checks as isContentSameAs. Moving
         * or rezooming the map therefore makes it a different item, never the same item with new
         * content.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            // An item of another subclass is never the same item.
            val mapListItem = other as? Map ?: return false
            return if (this === other) true else {
                this.latitude == mapListItem.latitude
                        && this.longitude == mapListItem.longitude
                        && this.circleRadius == mapListItem.circleRadius
                        && this.zoom == mapListItem.zoom
                        && this.hint == mapListItem.hint
            }
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val mapListItem = other as? Map ?: return false

            return this.latitude == mapListItem.latitude
                    && this.longitude == mapListItem.longitude
                    && this.circleRadius == mapListItem.circleRadius
                    && this.zoom == mapListItem.zoom
                    && this.hint == mapListItem.hint

        }
    }

    /**
     * The viewType values (6, 30, 31) must stay distinct across subclasses.
     */
    data class MultilineRouting(
        val title: String,
        val subtitle: String?,
        val tertiary: String?,
        val identifier: String,
        val badge: BadgeContent? = null,
        val callback: (() -> Unit)? = null
    ): CommonListItem(30) {
        override fun isSameAs(other: CommonListItem): Boolean {
            val diffable = other as? MultilineRouting ?: return false
            // Identity rests on the identifier alone, so an item whose text changes counts as the
            // same item with new content.
            return this === other || (this.identifier == diffable.identifier)
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val routing = other as? MultilineRouting ?: return false
            // Callbacks compare by reference, so a lambda rebuilt on each refresh makes the item
            // differ in content even when its text is unchanged.
            return this.title == routing.title
                    && this.subtitle == routing.subtitle
                    && this.tertiary == routing.tertiary
                    && this.identifier == routing.identifier
                    && this.badge == routing.badge
                    && this.callback == routing.callback
        }
    }

    data class MultilineWithBadge(
        val title: String,
        val badge: BadgeContent?,
        val subtitle: CharSequence?,
        val subtitleColorRes: Int,
        val identifier: String,
        val onHoldCallback: (() -> Unit)? = null,
        val callback: (() -> Unit)? = null,
    ): CommonListItem(31) {
        override fun isSameAs(other: CommonListItem): Boolean {
            val diffable = other as? MultilineWithBadge ?: return false
            return this === other || (this.identifier == diffable.identifier)
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val item = other as? MultilineWithBadge ?: return false

            // Subtitles are compared as plain text, so a change only in styling spans does not
            // count as a content change. onHoldCallback is not compared at all.
            return this.title == item.title
                    && this.badge == item.badge
                    && this.subtitle?.toString() == item.subtitle?.toString()
                    && this.subtitleColorRes == item.subtitleColorRes
                    && this.identifier == item.identifier
                    && this.callback == item.callback
        }
    }
}
