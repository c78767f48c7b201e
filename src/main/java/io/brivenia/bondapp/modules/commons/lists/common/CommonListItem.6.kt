package io.brivenia.bondapp.modules.commons.lists.common

import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.pokos.ImageSource

/**
 * Each subclass passes a fixed viewType to this constructor, and the three values here are
 * distinct.
 */
sealed class CommonListItem(val viewType: Int) {
    data class Routing(
        val title: String,
        val value: CharSequence?,
        val identifier: String,
        val isEnabled: Boolean = true,
        val secondaryValue: CharSequence? = null,
        val badgeStyle: BadgeStyle? = null,
        val iconSource: ImageSource? = null,
        val iconCallback: (() -> Unit)? = null,
        val callback: () -> Unit
    ) : CommonListItem(2) {
        /**
         * Any other Routing counts as the same item. Whether the row changed is decided only by
         * isContentSameAs.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            return other is Routing
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Routing) return false
            return title == other.title
                    && identifier == other.identifier
                    && value.toString() == other.value.toString()
                    && isEnabled == other.isEnabled
                    && badgeStyle == other.badgeStyle
                    && secondaryValue.toString() == other.secondaryValue.toString()
                    && callback == other.callback
                    && iconSource == other.iconSource
                    && iconCallback == other.iconCallback
        }

        /**
         * This is stricter than isContentSameAs: CharSequence fields are compared with equals, not
         * by their text.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Routing) return false

            if (title != other.title) return false
            if (value != other.value) return false
            if (identifier != other.identifier) return false
            if (isEnabled != other.isEnabled) return false
            if (secondaryValue != other.secondaryValue) return false
            if (badgeStyle != other.badgeStyle) return false
            if (iconSource != other.iconSource) return false
            if (iconCallback != other.iconCallback) return false
            if (callback != other.callback) return false

            return true
        }

        /**
         * This hashes the same fields as equals, so equal items always get equal hashes.
         */
        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + (value?.hashCode() ?: 0)
            result = 31 * result + identifier.hashCode()
            result = 31 * result + isEnabled.hashCode()
            result = 31 * result + (secondaryValue?.hashCode() ?: 0)
            result = 31 * result + (badgeStyle?.hashCode() ?: 0)
            result = 31 * result + (iconSource?.hashCode() ?: 0)
            result = 31 * result + (iconCallback?.hashCode() ?: 0)
            result = 31 * result + callback.hashCode()
            return result
        }

    }

    data class SectionTitle(
        val title: CharSequence,
        val iconImage: ImageSource? = null
    ) : CommonListItem(11) {
        /**
         * Two section titles with the same text are treated as one item, even if their icons
         * differ.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitle) return false
            return this === other || this.title.toString() == other.title.toString()
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitle) return false
            return this.title.toString() == other.title.toString() && this.iconImage == other.iconImage
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionTitle) return false

            if (title != other.title) return false
            if (iconImage != other.iconImage) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + (iconImage?.hashCode() ?: 0)
            return result
        }

    }

    data class SectionTitleButton(
        val title: String,
        val buttonText: String,
        val onButtonClicked: () -> Unit
    ) : CommonListItem(15) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitleButton) return false
            // The title alone identifies the header. A change to buttonText or a new click lambda
            // counts as a content change.
            return (this === other) || this.title == other.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitleButton) return false
            return this.title == other.title
                    && this.buttonText == other.buttonText
                    && this.onButtonClicked == other.onButtonClicked
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionTitleButton) return false

            if (title != other.title) return false
            if (buttonText != other.buttonText) return false
            if (onButtonClicked != other.onButtonClicked) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + buttonText.hashCode()
            result = 31 * result + onButtonClicked.hashCode()
            return result
        }

    }

}
