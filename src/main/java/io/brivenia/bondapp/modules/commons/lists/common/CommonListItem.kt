package io.brivenia.bondapp.modules.commons.lists.common

import androidx.recyclerview.widget.DiffUtil
import io.brivenia.bondapp.shared.pokos.ImageSource

/**
 * Subclasses decide item identity and content equality for list diffing; viewType is fixed per
 * subclass.
 */
abstract class CommonListItem(val viewType: Int) {

    abstract fun isSameAs(other: CommonListItem): Boolean
    abstract fun isContentSameAs(other: CommonListItem): Boolean

    /**
     * Data subclasses generate their own hashCode from their properties, so this viewType-based
     * hash only reaches Beta.
     */
    override fun hashCode(): Int = viewType

    /**
     * Each value is a distinct RecyclerView view type and also the base hash, so values must stay
     * unique.
     */
    companion object {
        const val HEADER = 0
        const val INFO = 1
        const val ROUTING = 2
        const val TOGGLE = 3
        const val HINT = 4
        const val SELECTABLE = 5
        const val MAP = 6
        const val BUTTON = 7
        const val USAGE_HISTORY = 8
        const val LOADING = 9
        const val BETA = 10

        const val SECTION_TITLE = 11
        const val THUMBNAIL = 12
        const val EXPANDABLE_HEADER = 13
        const val CHECKABLE = 14
        const val SECTION_TITLE_BUTTON = 15
        const val LOGO = 16
        const val COLOR_WARNING = 17
        const val IMAGE_CARD = 18
        const val ACTION = 19
        const val BULLET_INSTRUCTION = 20
        const val SLIDER = 21
        const val SPACE = 22

        const val CONNECTION_STATUS = 23
        const val WARNING_BANNER = 24
        const val IMAGE_HEADER = 25
        const val IMAGE = 26
        const val GENERIC_ITEM = 27

        const val SCHEDULE = 28
        const val CHOICE = 29
        const val MULTILINE_ROUTING = 30
        const val MULTILINE_WITH_BADGE = 31
        const val SELECTABLE_WITH_ACTION = 32

        // Delegates item identity and content comparison to the items themselves
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CommonListItem>() {
            override fun areItemsTheSame(old: CommonListItem, item: CommonListItem): Boolean = old.isSameAs(item)
            override fun areContentsTheSame(old: CommonListItem, item: CommonListItem): Boolean = old.isContentSameAs(item)
        }

    }

    data class Action(
        val title: String,
        val imageSource: ImageSource,
        val identifier: String,
        var onTapped: (() -> Unit)? = null
    ): CommonListItem(ACTION) {
        /**
         * Any two Action items count as the same item regardless of their fields, so the diff can
         * only update one in place, never move it.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Action

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? Action ?: return false
            return this.title == other.title
                    && this.imageSource == other.imageSource
                    && this.identifier == other.identifier
                    && this.onTapped == other.onTapped
        }

    }

    class Beta() : CommonListItem(BETA) {

        override fun isSameAs(other: CommonListItem): Boolean = other is Beta

        override fun isContentSameAs(other: CommonListItem): Boolean = other is Beta

    }

    data class BulletInstruction(
        val bullet: String,
        val instructions: String
    ) : CommonListItem(BULLET_INSTRUCTION) {
        override fun isSameAs(other: CommonListItem): Boolean {
            val other = other as? BulletInstruction ?: return false
            // Identity here uses data-class equality over both fields, so a changed instruction
            // counts as a different item.
            return this == other
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? BulletInstruction ?: return false
            return this.bullet == other.bullet && this.instructions == other.instructions
        }

    }

    data class Button(
        val title: String,
        val style: Int,
        val callback: () -> Unit
    ) : CommonListItem(BUTTON) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (this === other) return true
            val other = other as? Button ?: return false
            // callback is left out of both checks, so a new callback with the same title and style
            // is neither a new item nor changed content.
            return this.title == other.title && this.style == other.style
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? Button ?: return false
            return this.title == other.title && this.style == other.style
        }
    }

    data class Checkable(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val isChecked: Boolean,
        val imageSource: ImageSource? = null,
        val isEnabled: Boolean = true,
        val clickListener: () -> Unit
    ) : CommonListItem(CHECKABLE) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (this === other) {
                return true
            }
            val otherCheckable = other as? Checkable ?: return false
            // Titles compare by their text via toString, so styled and plain CharSequences with
            // the same characters match.
            return this.title.toString() == otherCheckable.title.toString()
                    && this.subtitle.toString() == otherCheckable.subtitle.toString()
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? Checkable ?: return false
            return this.title.toString() == other.title.toString()
                    && this.subtitle != null
                    && this.subtitle == other.subtitle
                    && this.isChecked == other.isChecked
                    && this.isEnabled == other.isEnabled
                    && this.imageSource == other.imageSource
        }

    }

}
