package io.brivenia.bondapp.modules.commons.lists.common

import io.brivenia.bondapp.shared.pokos.ImageSource

sealed class CommonListItem {

    /**
     * A list item that has a title, optional subtitle, optional icon, and is selectable.
     *
     * @property title The title of the item.
     * @property subtitle The subtitle of the item.
     * @property isSelected Whether the item is selected.
     * @property imageSource The image source of the item.
     * @property isEnabled Whether the item is enabled.
     * @property clickListener The click listener of the item.
     */
    data class Selectable(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val isSelected: Boolean,
        val imageSource: ImageSource? = null,
        val isEnabled: Boolean = true,
        val clickListener: () -> Unit
    ) : CommonListItem(5) {

        override fun isSameAs(other: CommonListItem): Boolean {
            // Any other subtype returns false, so items of different kinds are never matched.
            if (other !is Selectable) return false
            // Identity is the title and subtitle text, so a String and a styled CharSequence with
            // the same characters match. Two null subtitles both become "null" and are equal.
            return this === other || title.toString() == other.title.toString() && subtitle.toString() == other.subtitle.toString()
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Selectable) return false

            // The subtitle is compared with equals rather than as text, and a null subtitle makes
            // this false, so items without a subtitle are always treated as changed. The click
            // listener is never compared.
            return title.toString() == other.title.toString() &&
                subtitle?.equals(other.subtitle) == true &&
                isSelected == other.isSelected &&
                imageSource == other.imageSource &&
                isEnabled == other.isEnabled
        }
    }

    /**
     * A list item that has a title and an action button, and is selectable.
     *
     * @property uniqueID The unique ID of the item.
     * @property title The title of the item.
     * @property isSelected Whether the item is selected.
     * @property actionTitle The title of the action button.
     * @property isEnabled Whether the item is enabled.
     * @property onActionClicked The click listener of the action button.
     * @property clickListener The click listener of the item.
     */
    data class SelectableWithAction(
        val uniqueID: String,
        val title: CharSequence,
        val isSelected: Boolean,
        val actionTitle: String,
        val isEnabled: Boolean = true,
        val onActionClicked: () -> Unit,
        val clickListener: () -> Unit
    ) : CommonListItem(32) {

        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SelectableWithAction) return false
            // Identity rests on uniqueID alone, so a new title or selection is reported as a
            // content change of the same item.
            return this === other || uniqueID == other.uniqueID
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SelectableWithAction) return false
            return uniqueID == other.uniqueID &&
                title.toString() == other.title.toString() &&
                isSelected == other.isSelected &&
                actionTitle == other.actionTitle &&
                isEnabled == other.isEnabled
        }
    }

    /**
     * A list item that has a title, optional subtitle, and a slider.
     *
     * @property title The title of the item.
     * @property minValue The min value of the slider.
     * @property maxValue The max value of the slider.
     * @property step The step of the slider.
     * @property callback The callback to update the value of the slider.
     * @property isEnabled Whether the item is enabled.
     * @property subtitle The subtitle of the item.
     * @property value The value of the slider.
     */
    data class Slider(
        val title: String,
        val minValue: Int,
        val maxValue: Int,
        val step: Int,
        val callback: (Int) -> Unit,
        var isEnabled: Boolean,
        val subtitle: String? = null,
        var value: Int? = null
    ) : CommonListItem(21) {

        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Slider) return false
            // Identity is the title, so two sliders with the same title count as one item.
            return this === other || title == other.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Slider) return false
            // The value and callback are left out, so a change in value alone is not reported as
            // changed content.
            return title == other.title &&
                minValue == other.minValue &&
                maxValue == other.maxValue &&
                step == other.step &&
                isEnabled == other.isEnabled &&
                subtitle == other.subtitle
        }
    }

    /**
     * A list item that has a fixed height to create empty space in a list.
     *
     * @property height The height of the empty space.
     */
    data class Space(val height: Int) : CommonListItem(22) {

        override fun isSameAs(other: CommonListItem): Boolean {
            // Every Space matches every other Space, and only a different height counts as changed
            // content.
            return other is Space
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is Space && height == other.height
        }
    }
}
