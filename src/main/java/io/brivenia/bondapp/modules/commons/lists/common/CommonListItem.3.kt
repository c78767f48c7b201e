package io.brivenia.bondapp.modules.commons.lists.common

import android.view.View
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.pokos.ImageSource

/**
 * Each subclass passes its own fixed viewType, which keeps the kinds of entries apart. isSameAs
 * decides whether two entries are the same item. isContentSameAs decides whether that item's shown
 * content has changed.
 */
sealed class CommonListItem(val viewType: Int) {

    abstract fun isSameAs(other: CommonListItem): Boolean

    abstract fun isContentSameAs(other: CommonListItem): Boolean

    data class Header(
        val title: CharSequence,
        val alignment: Int? = null,
        val bold: Boolean = false,
        val linkCallback: (() -> Unit)? = null
    ) : CommonListItem(0) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val header = other as? Header ?: return false
            // CharSequence equality does not compare text, so both titles go through toString().
            // Styled titles with the same text match.
            return this === other || this.title.toString() == header.title.toString()
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val header = other as? Header ?: return false
            // Lambdas compare by reference, so passing a freshly created callback counts as a
            // content change.
            return this.title.toString() == header.title.toString() && this.linkCallback == header.linkCallback
                    && this.alignment == header.alignment && this.bold == header.bold
        }
    }

    data class ImageCard(
        val title: String,
        val imageSource: ImageSource,
        val darkMode: Boolean,
        val description: String? = null,
        val heightToWidth: Double? = null,
        var onTapped: (() -> Unit)? = null
    ) : CommonListItem(18) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val card = other as? ImageCard ?: return false
            // The title is the identity key, so two cards with the same title count as the same
            // item.
            return this === other || this.title == card.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val card = other as? ImageCard ?: return false
            // description, heightToWidth and onTapped are not compared, so changing only those
            // does not count as a content change.
            return this.title == card.title && this.imageSource == card.imageSource
                    && this.darkMode == card.darkMode
        }
    }

    data class Hint(val text: String) : CommonListItem(4) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val hint = other as? Hint ?: return false

            return this === other || this.text == hint.text
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val hint = other as? Hint ?: return false
            return text == hint.text
        }
    }

    data class GenericItem(
        val id: String,
        val content: View
    ) : CommonListItem(27) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val item = other as? GenericItem ?: return false

            return this === other || this.id == item.id
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val item = other as? GenericItem ?: return false
            // Views are compared through their tags rather than by identity
            return id == item.id && content.tag == item.content.tag
        }
    }

    data class ExpandableHeader(
        val title: String,
        val subtitle: String? = null,
        val isExpanded: Boolean,
        val error: BondSupportError? = null,
        val callback: (Boolean) -> Unit
    ) : CommonListItem(13) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val header = other as? ExpandableHeader ?: return false
            return this === other || this.title == header.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val header = other as? ExpandableHeader ?: return false
            // The callback is not compared, so replacing it alone does not count as a change.
            return this.title == header.title && this.subtitle == header.subtitle
                    && this.isExpanded == header.isExpanded && this.error == header.error
        }
    }
}
