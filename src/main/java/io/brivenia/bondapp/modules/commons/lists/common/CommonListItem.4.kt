package io.brivenia.bondapp.modules.commons.lists.common

import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.ImageLoadable

/**
 * Each subclass passes its own distinct viewType number.
 */
sealed class CommonListItem(val viewType: Int) {

    abstract fun isSameAs(other: CommonListItem): Boolean

    abstract fun isContentSameAs(other: CommonListItem): Boolean

    data class Info(
        val title: CharSequence,
        val value: CharSequence?,
        val titleIconSource: ImageSource? = null,
        val valueIconSource: ImageSource? = null,
        val isEnabled: Boolean = true,
        val description: CharSequence? = null,
        val linkStyle: Boolean = false,
        var onLongPress: (() -> Unit)? = null,
        var onTapped: (() -> Unit)? = null,
    ) : CommonListItem(1) {
        /**
         * Identity is the title text, so two Info rows with the same title are treated as one
         * item.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Info && (
                this === other || title.toString() == other.title.toString())

        /**
         * Texts compare by toString, so a change only in span styling counts as equal content. The
         * tap and long-press callbacks are left out, so replacing only them is not a change.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean = other is Info &&
                title.toString() == other.title.toString() &&
                value.toString() == other.value.toString() &&
                titleIconSource == other.titleIconSource &&
                valueIconSource == other.valueIconSource &&
                isEnabled == other.isEnabled &&
                linkStyle == other.linkStyle &&
                description.toString() == other.description.toString()
    }

    class Loading : CommonListItem(9) {
        /**
         * Any two Loading items match, even though Loading has no data-class equality.
         */
        override fun isSameAs(other: CommonListItem) = other is Loading

        override fun isContentSameAs(other: CommonListItem) = other is Loading
    }

    data class ImageHeader(
        val title: CharSequence,
        val subtitle: CharSequence,
        val imageSource: ImageSource,
    ) : CommonListItem(25) {
        /**
         * Identity checks every field, so any change yields a new item rather than an update of
         * the old one.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is ImageHeader && (
                this === other || title.toString() == other.title.toString() &&
                        subtitle.toString() == other.subtitle.toString() &&
                        imageSource == other.imageSource)

        override fun isContentSameAs(other: CommonListItem): Boolean = other is ImageHeader &&
                title.toString() == other.title.toString() &&
                subtitle.toString() == other.subtitle.toString() &&
                imageSource == other.imageSource
    }

    data class Logo(val imageLoadable: ImageLoadable) :
        CommonListItem(16) {
        override fun isSameAs(other: CommonListItem): Boolean = other is Logo && (
                this === other || imageLoadable == other.imageLoadable)

        override fun isContentSameAs(other: CommonListItem): Boolean = other is Logo &&
                imageLoadable == other.imageLoadable
    }

    data class ImageListItem(val imageSource: ImageSource) : CommonListItem(26) {
        override fun isSameAs(other: CommonListItem): Boolean = other is ImageListItem && (
                this === other || imageSource == other.imageSource)

        override fun isContentSameAs(other: CommonListItem): Boolean = other is ImageListItem &&
                imageSource == other.imageSource
    }
}
