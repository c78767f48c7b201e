/*
 * Models each row kind of a shared RecyclerView list as a subclass of CommonListItem that carries
 * its data, its callbacks and a fixed viewType number. DIFF_CALLBACK gives DiffUtil two answers.
 * Whether two items are the same row is decided by class alone, except for GenericItem, which asks
 * isSameAs. Whether a row must be rebound is decided by each subclass's isContentSameAs.
 * getViewHolder turns a viewType back into its holder, so the number a subclass passes to the
 * constructor must match a branch there. Subclasses differ on whether their callbacks count as
 * content, so replacing a lambda rebinds some rows and not others.
 */
package io.brivenia.bondapp.modules.commons.lists.common

import androidx.recyclerview.widget.DiffUtil
import io.brivenia.bondapp.shared.pokos.ImageSource
import android.view.ViewGroup
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ActionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.BetaTagViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.BulletInstructionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CheckableViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ChoiceViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ColorWarningViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ConnectionStatusViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ExpandableHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.GenericItemViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HintViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageCardViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.InfoViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.LoadingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.LogoViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MapViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MultilineRoutingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MultilineWithBadgeViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.RoutingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SectionTitleButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SectionTitleViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SelectableViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SelectableWithActionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SpaceViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ThumbnailViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ToggleViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.UsageHistoryViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.WarningBannerViewHolder
import io.brivenia.bondapp.modules.commons.lists.skeds.viewholders.SchedulesViewHolder
import brivenia.io.bondcommons.enums.OnlineStatus
import android.view.View
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondcommons.helpers.ImageLoadable
import io.brivenia.bondapp.shared.views.BadgeContent
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.extensions.isContentSameAs
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem

/**
 * Subclasses decide item identity and content equality for list diffing; viewType is fixed per
 * subclass.
 *
 * viewType picks the holder in getViewHolder. Each subclass passes a fixed number that must match
 * its branch there, for example Choice passes 29 and gets a ChoiceViewHolder.
 */
abstract class CommonListItem(val viewType: Int) {

    /**
     * Answers whether other stands for the same row as this one. Each subclass casts safely and
     * returns false for any other class. DIFF_CALLBACK calls it only when the old item's viewType
     * is 27. For every other type, areItemsTheSame decides by class alone.
     */
    abstract fun isSameAs(other: CommonListItem): Boolean

    /**
     * Answers whether the row shows the same thing, so DiffUtil can skip rebinding it.
     * DIFF_CALLBACK reaches it only after checking that both items have the same runtime class.
     */
    abstract fun isContentSameAs(other: CommonListItem): Boolean

    /**
     * Gives every item of one subclass the same hash. The data subclasses generate or declare
     * their own hashCode, so only the plain classes Beta and Loading keep this one. Their equals
     * stays reference equality, so equal instances always share this hash.
     */
    override fun hashCode(): Int = viewType

    companion object {
        /**
         * View type numbers, one per row kind, from 0 to 32 with no gaps. Each value must stay
         * unique because getViewHolder maps each number to exactly one holder. Many subclasses
         * pass the bare number instead of the constant (Hint passes 4), so renumbering here does
         * not update them.
         */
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

        /**
         * DiffUtil callback for lists of CommonListItem. Both methods compare runtime classes
         * written as (a != b).not(), which means the same as a == b on the KClass objects.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CommonListItem>() {
            // Rows match by class alone, unless the old item's viewType is 27 (GenericItem), where
            // isSameAs compares ids. An old Routing and a new Routing therefore always count as
            // the same row, whatever their identifiers, and only their contents are checked. Two
            // GenericItem rows with ids "a" and "b" stay distinct rows.
            override fun areItemsTheSame(oldItem: CommonListItem, newItem: CommonListItem): Boolean =
                if (oldItem.viewType == 27) {
                    // The new item's type is not checked here. GenericItem.isSameAs casts it and
                    // returns false for any other class.
                    oldItem.isSameAs(newItem)
                } else {
                    (oldItem::class != newItem::class).not()
                }

            // The class test runs first, so isContentSameAs always receives a partner of its own
            // class. A false result makes DiffUtil report a change, and the row is rebound.
            override fun areContentsTheSame(oldItem: CommonListItem, newItem: CommonListItem): Boolean =
                (oldItem::class != newItem::class).not() && oldItem.isContentSameAs(newItem)
        }

        // Creates the view holder for an item's view type, or null for an unknown type.
        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? = when (viewType) {
            // Branches are not in numeric order. Order does not matter, because each of the
            // numbers 0 to 32 appears exactly once. Adding a view type means adding a constant, a
            // branch here and a subclass that passes the same number.
            0 -> HeaderViewHolder(parent)
            2 -> RoutingViewHolder(parent)
            30 -> MultilineRoutingViewHolder(parent)
            31 -> MultilineWithBadgeViewHolder(parent)
            1 -> InfoViewHolder(parent)
            6 -> MapViewHolder(parent)
            3 -> ToggleViewHolder(parent)
            4 -> HintViewHolder(parent)
            5 -> SelectableViewHolder(parent)
            32 -> SelectableWithActionViewHolder(parent)
            7 -> ButtonViewHolder(parent)
            8 -> UsageHistoryViewHolder(parent)
            9 -> LoadingViewHolder(parent)
            10 -> BetaTagViewHolder(parent)
            11 -> SectionTitleViewHolder(parent)
            15 -> SectionTitleButtonViewHolder(parent)
            12 -> ThumbnailViewHolder(parent)
            13 -> ExpandableHeaderViewHolder(parent)
            14 -> CheckableViewHolder(parent)
            16 -> LogoViewHolder(parent)
            17 -> ColorWarningViewHolder(parent)
            18 -> ImageCardViewHolder(parent)
            19 -> ActionViewHolder(parent)
            20 -> BulletInstructionViewHolder(parent)
            21 -> SliderViewHolder(parent)
            28 -> SchedulesViewHolder(parent)
            24 -> WarningBannerViewHolder(parent)
            22 -> SpaceViewHolder(parent)
            25 -> ImageHeaderViewHolder(parent)
            // ImageViewHolder is the only holder here built with an extra argument, true.
            26 -> ImageViewHolder(parent, true)
            29 -> ChoiceViewHolder(parent)
            // Type 27 is also the one DIFF_CALLBACK singles out in areItemsTheSame.
            27 -> GenericItemViewHolder(parent)
            23 -> ConnectionStatusViewHolder(parent)
            else -> null
        }

    }

    /**
     * Row with a title, an image, an identifier and an optional tap handler. onTapped is a var and
     * part of the generated equals. If one instance sits in both the old and new list, reassigning
     * onTapped cannot show up as a difference.
     */
    data class Action(
        val title: String,
        val imageSource: ImageSource,
        val identifier: String,
        var onTapped: (() -> Unit)? = null
    ): CommonListItem(ACTION) {
        /**
         * Any Action matches any other Action. The identifier only matters in isContentSameAs.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Action

        /**
         * Compares all four fields. onTapped is compared with ==, so passing a handler that does
         * not equal the old one marks the contents as changed and the row is rebound.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            // The safe cast shadows the parameter and returns false for any other class. Most
            // subclasses below open with the same step.
            val other = other as? Action ?: return false
            return this.title == other.title
                    && this.imageSource == other.imageSource
                    && this.identifier == other.identifier
                    && this.onTapped == other.onTapped
        }

    }

    /**
     * Stateless marker row. As a plain class, it keeps the viewType hash and reference equals.
     */
    class Beta() : CommonListItem(BETA) {

        /**
         * Every Beta matches every other Beta in both checks, so a diff never rebinds a Beta row.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Beta

        override fun isContentSameAs(other: CommonListItem): Boolean = other is Beta

    }

    data class BulletInstruction(
        val bullet: String,
        val instructions: String
    ) : CommonListItem(BULLET_INSTRUCTION) {
        /**
         * Uses the generated data-class equals over bullet and instructions. Identity and content
         * therefore hinge on the same two texts, and changing either one makes it a different row
         * wherever isSameAs is consulted.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val other = other as? BulletInstruction ?: return false
            return this == other
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? BulletInstruction ?: return false
            return this.bullet == other.bullet && this.instructions == other.instructions
        }

    }

    /**
     * callback is left out of both diff methods. Replacing only the callback does not make a diff
     * rebind the row, although the generated equals does include it.
     */
    data class Button(
        val title: String,
        val style: Int,
        val callback: () -> Unit
    ) : CommonListItem(BUTTON) {
        /**
         * The this === other shortcut only saves work, because the field test gives the same
         * result. Identity and content use the same fields, title and style.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (this === other) return true
            val other = other as? Button ?: return false
            return this.title == other.title && this.style == other.style
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val other = other as? Button ?: return false
            return this.title == other.title && this.style == other.style
        }
    }

    /**
     * title and subtitle are CharSequence. Comparing them through toString lets a String and a
     * styled sequence with the same characters match.
     */
    data class Checkable(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val isChecked: Boolean,
        val imageSource: ImageSource? = null,
        val isEnabled: Boolean = true,
        val clickListener: () -> Unit
    ) : CommonListItem(CHECKABLE) {
        /**
         * Identity is the title text plus the subtitle text. toString on a null subtitle yields
         * "null", so two items without a subtitle match each other.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (this === other) {
                return true
            }
            val otherCheckable = other as? Checkable ?: return false
            return this.title.toString() == otherCheckable.title.toString()
                    && this.subtitle.toString() == otherCheckable.subtitle.toString()
        }

        /**
         * Content adds the check state, the enabled flag and the image to the title. The subtitle
         * here is compared with CharSequence equals, not as text. clickListener is not compared.
         */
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

    /**
     * Row offering a list of options chosen by index. onOptionSelected takes part in neither
     * comparison.
     */
    data class Choice(
        val title: String,
        val options: List<String>,
        val selectedIndex: Int?,
        val identifier: String,
        val onOptionSelected: (Int) -> Unit
    ) : CommonListItem(29) {

        /**
         * Identity is the identifier alone, so a Choice whose title or options change is still the
         * same row.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val choice = other as? Choice ?: return false
            return identifier == choice.identifier
        }

        /**
         * options are compared as lists, element by element, so order matters. Example: with the
         * same identifier, title and options, an old selectedIndex of 1 against a new one of 2
         * gives false and the row rebinds. A new onOptionSelected alone gives true.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val choice = other as? Choice ?: return false
            return identifier == choice.identifier && title == choice.title &&
                options == choice.options &&
                selectedIndex == choice.selectedIndex
        }
    }

    data class ColorWarning(val message: String) : CommonListItem(17) {

        /**
         * Identity and content both reduce to message equality. The reference shortcut never
         * changes the result.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val warning = other as? ColorWarning ?: return false
            return this === other || message == warning.message
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val warning = other as? ColorWarning ?: return false
            return message == warning.message
        }
    }

    data class ConnectionStatus(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val value: String? = null,
        val isLoading: Boolean = false,
        val onlineStatus: OnlineStatus? = null
    ) : CommonListItem(23) {

        /**
         * Identity is the title text alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val status = other as? ConnectionStatus ?: return false
            return this === status || title.toString() == status.title.toString()
        }

        /**
         * subtitle goes through toString, so null and the text "null" compare equal. value and
         * onlineStatus use plain equality. Example: with the same title, isLoading true against
         * false gives false and the row rebinds.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val status = other as? ConnectionStatus ?: return false
            return title.toString() == status.title.toString() &&
                subtitle.toString() == status.subtitle.toString() &&
                value == status.value && isLoading == status.isLoading &&
                onlineStatus == status.onlineStatus
        }
    }

    data class Header(
        val title: CharSequence,
        val alignment: Int? = null,
        val bold: Boolean = false,
        val linkCallback: (() -> Unit)? = null
    ) : CommonListItem(0) {

        /**
         * Identity is the title text only. alignment and bold are content, not identity.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val header = other as? Header ?: return false
            return this === other || this.title.toString() == header.title.toString()
        }

        /**
         * linkCallback is compared with ==, so a different function object changes the contents
         * even when all the text stays the same.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val header = other as? Header ?: return false
            return this.title.toString() == header.title.toString() && this.linkCallback == header.linkCallback
                    && this.alignment == header.alignment && this.bold == header.bold
        }
    }

    /**
     * description, heightToWidth and the var onTapped are not compared by isContentSameAs.
     * Changing only those does not make a diff rebind the row.
     */
    data class ImageCard(
        val title: String,
        val imageSource: ImageSource,
        val darkMode: Boolean,
        val description: String? = null,
        val heightToWidth: Double? = null,
        var onTapped: (() -> Unit)? = null
    ) : CommonListItem(18) {

        /**
         * Identity is the title alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val card = other as? ImageCard ?: return false
            return this === other || this.title == card.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val card = other as? ImageCard ?: return false
            return this.title == card.title && this.imageSource == card.imageSource
                    && this.darkMode == card.darkMode
        }
    }

    data class Hint(val text: String) : CommonListItem(4) {

        /**
         * Identity and content both compare text.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val hint = other as? Hint ?: return false

            return this === other || this.text == hint.text
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val hint = other as? Hint ?: return false
            return text == hint.text
        }
    }

    /**
     * Wraps an arbitrary View under a String id. This is the only type whose identity
     * DIFF_CALLBACK checks through isSameAs, so the id decides whether two rows are the same.
     */
    data class GenericItem(
        val id: String,
        val content: View
    ) : CommonListItem(27) {

        /**
         * this === other already implies equal ids, so the shortcut does not change the result.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val item = other as? GenericItem ?: return false

            return this === other || this.id == item.id
        }

        /**
         * Two items with equal ids but different View objects count as unchanged when their tags
         * are equal, including when both tags are null.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val item = other as? GenericItem ?: return false
            // Views are compared through their tags rather than by identity
            return id == item.id && content.tag == item.content.tag
        }
    }

    /**
     * error is an optional BondSupportError that takes part in the content check. callback
     * receives a Boolean and is not compared.
     */
    data class ExpandableHeader(
        val title: String,
        val subtitle: String? = null,
        val isExpanded: Boolean,
        val error: BondSupportError? = null,
        val callback: (Boolean) -> Unit
    ) : CommonListItem(13) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val header = other as? ExpandableHeader ?: return false
            // Identity is the title alone, so a changed subtitle or error keeps the same row.
            return this === other || this.title == header.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val header = other as? ExpandableHeader ?: return false
            // isExpanded is compared, so a new instance with the opposite expansion state rebinds
            // the row.
            return this.title == header.title && this.subtitle == header.subtitle
                    && this.isExpanded == header.isExpanded && this.error == header.error
        }
    }

    /**
     * Label and value row with two mutable callbacks, onLongPress and onTapped. isContentSameAs
     * compares neither of them.
     */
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
         * The is check smart-casts other inside the same expression. Identity is the title text.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Info && (
                this === other || title.toString() == other.title.toString())

        /**
         * value and description are nullable and compared through toString. Null therefore equals
         * the text "null", and a String equals a styled sequence with the same characters.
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

    /**
     * Plain class with no data. Any Loading matches any other in both checks, and it keeps the
     * viewType hash and reference equals.
     */
    class Loading : CommonListItem(9) {
        override fun isSameAs(other: CommonListItem) = other is Loading

        override fun isContentSameAs(other: CommonListItem) = other is Loading
    }

    data class ImageHeader(
        val title: CharSequence,
        val subtitle: CharSequence,
        val imageSource: ImageSource,
    ) : CommonListItem(25) {
        /**
         * && binds tighter than ||, so this reads this === other || (title, subtitle and image all
         * equal). Identity therefore needs all three fields to match, exactly as isContentSameAs
         * does.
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
        /**
         * Identity and content both compare imageLoadable with ==.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is Logo && (
                this === other || imageLoadable == other.imageLoadable)

        override fun isContentSameAs(other: CommonListItem): Boolean = other is Logo &&
                imageLoadable == other.imageLoadable
    }

    data class ImageListItem(val imageSource: ImageSource) : CommonListItem(26) {
        /**
         * Identity and content both compare imageSource with ==.
         */
        override fun isSameAs(other: CommonListItem): Boolean = other is ImageListItem && (
                this === other || imageSource == other.imageSource)

        override fun isContentSameAs(other: CommonListItem): Boolean = other is ImageListItem &&
                imageSource == other.imageSource
    }

    // Data class for map-related items
    data class Map(
        val latitude: Double,
        val longitude: Double,
        val circleRadius: Double? = null,
        val hint: String? = null,
        val zoom: Float = 9f,
        val onTapped: (() -> Unit)? = null
    ) : CommonListItem(6) {
        /**
         * A radius constant kept with the item. circleRadius itself defaults to null, not to this
         * value.
         */
        companion object {
            const val defaultRadius = 20000.0
        }

        /**
         * Identity compares the same five fields as isContentSameAs and leaves out onTapped.
         * Moving the coordinates or changing zoom makes it a different row wherever isSameAs is
         * consulted.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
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

            // Example: the same coordinates, radius and hint with zoom 9f against 10f gives false,
            // and the row rebinds. onTapped is not compared.
            return this.latitude == mapListItem.latitude
                    && this.longitude == mapListItem.longitude
                    && this.circleRadius == mapListItem.circleRadius
                    && this.zoom == mapListItem.zoom
                    && this.hint == mapListItem.hint

        }
    }

    data class MultilineRouting(
        val title: String,
        val subtitle: String?,
        val tertiary: String?,
        val identifier: String,
        val badge: BadgeContent? = null,
        val callback: (() -> Unit)? = null
    ): CommonListItem(30) {
        /**
         * Identity is the identifier alone. Title, subtitle and badge can change while the row
         * stays the same.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val diffable = other as? MultilineRouting ?: return false
            return this === other || (this.identifier == diffable.identifier)
        }

        /**
         * Compares every field, callback included, so a new callback that does not equal the old
         * one makes the row rebind.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val routing = other as? MultilineRouting ?: return false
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
        /**
         * Identity is the identifier alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            val diffable = other as? MultilineWithBadge ?: return false
            return this === other || (this.identifier == diffable.identifier)
        }

        /**
         * subtitle is compared with ?.toString(), so null only equals null here, unlike the plain
         * toString other rows use. subtitleColorRes and callback are compared, but onHoldCallback
         * is not.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            val item = other as? MultilineWithBadge ?: return false

            return this.title == item.title
                    && this.badge == item.badge
                    && this.subtitle?.toString() == item.subtitle?.toString()
                    && this.subtitleColorRes == item.subtitleColorRes
                    && this.identifier == item.identifier
                    && this.callback == item.callback
        }
    }

    /**
     * Tappable row with a title, a value and an optional icon. It declares equals and hashCode
     * itself, so the data class does not generate them.
     */
    data class Routing(
        val title: CharSequence,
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
         * Any Routing matches any other Routing. The identifier is only checked in
         * isContentSameAs.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            return other is Routing
        }

        /**
         * CharSequence fields are compared as text. callback and iconCallback use ==, so a handler
         * object that does not equal the old one marks the row as changed.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Routing) return false
            return title.toString() == other.title.toString()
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
         * Checks the same nine fields, but compares the CharSequence fields with their own equals
         * rather than as text. A String and a styled sequence with the same characters are unequal
         * here yet equal in isContentSameAs.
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
         * Folds the same fields equals uses into a 31-multiplier hash, with nulls adding 0, so
         * equal items always hash equally. Int overflow wraps silently.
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
         * Identity is the title text.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitle) return false
            return this === other || this.title.toString() == other.title.toString()
        }

        /**
         * Content adds iconImage to the title text.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitle) return false
            return this.title.toString() == other.title.toString() && this.iconImage == other.iconImage
        }

        /**
         * Uses the same fields as isContentSameAs, but the title goes through CharSequence equals
         * rather than toString.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionTitle) return false

            if (title != other.title) return false
            if (iconImage != other.iconImage) return false

            return true
        }

        /**
         * Hashes the two fields equals checks, with a null iconImage adding 0.
         */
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
        /**
         * Identity is the title alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitleButton) return false
            return (this === other) || this.title == other.title
        }

        /**
         * onButtonClicked is compared with ==, so a new handler that does not equal the old one
         * rebinds the row.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SectionTitleButton) return false
            return this.title == other.title
                    && this.buttonText == other.buttonText
                    && this.onButtonClicked == other.onButtonClicked
        }

        /**
         * Checks all three fields, the callback included, exactly as the generated data-class
         * equals would.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SectionTitleButton) return false

            if (title != other.title) return false
            if (buttonText != other.buttonText) return false
            if (onButtonClicked != other.onButtonClicked) return false

            return true
        }

        /**
         * Combines the three fields equals checks, so equal items share a hash.
         */
        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + buttonText.hashCode()
            result = 31 * result + onButtonClicked.hashCode()
            return result
        }

    }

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

        /**
         * && binds tighter than ||, so identity is reference equality or matching title and
         * subtitle text. A null subtitle compares as "null".
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Selectable) return false
            return this === other || title.toString() == other.title.toString() && subtitle.toString() == other.subtitle.toString()
        }

        /**
         * subtitle uses CharSequence equals, not text. clickListener is not compared.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Selectable) return false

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

        /**
         * Identity is uniqueID alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SelectableWithAction) return false
            return this === other || uniqueID == other.uniqueID
        }

        /**
         * Neither onActionClicked nor clickListener is compared, so replacing only the handlers
         * does not make a diff rebind the row.
         */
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

        /**
         * Identity is the title alone.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Slider) return false
            return this === other || title == other.title
        }

        /**
         * value, a var, and callback are not compared. Two sliders that differ only in value count
         * as unchanged, and DiffUtil does not rebind the row. Example: step 5 against step 10
         * gives false.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Slider) return false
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

        /**
         * Any Space matches any other. Only height decides content, so a height of 16 against 24
         * rebinds the row.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            return other is Space
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is Space && height == other.height
        }
    }

    /**
     * 0x000C is 12, THUMBNAIL, which getViewHolder maps to ThumbnailViewHolder.
     */
    data class Thumbnail(
        val title: String,
        val description: CharSequence?,
        val imageSource: ImageSource?,
        val identifier: String? = null,
        val onTapCallback: (() -> Unit)? = null,
        val onHoldCallback: (() -> Unit)? = null,
        val isEnabled: Boolean = true,
        val value: CharSequence? = null
    ) : CommonListItem(viewType = 0x000C) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Thumbnail) return false
            // Identity is the title alone. The optional identifier only takes part in the content
            // check.
            return this === other || this.title == other.title
        }

        /**
         * description and value use CharSequence equals, not text comparison. Both callbacks are
         * left out.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Thumbnail) return false
            return (this.title == other.title
                    && this.description == other.description
                    && this.imageSource == other.imageSource
                    && this.identifier == other.identifier
                    && this.value == other.value
                    && this.isEnabled == other.isEnabled)
        }
    }

    /**
     * 0x0003 is 3, TOGGLE. state is a var, so if one instance is both the old and the new item,
     * flipping state cannot show up as a difference.
     */
    data class Toggle(
        val title: String,
        val description: String?,
        var state: Boolean,
        val listener: Listener,
        val iconImage: ImageSource? = null,
        val cellListener: (() -> Unit)? = null
    ) : CommonListItem(viewType = 0x0003) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Toggle) return false
            return this === other || this.title == other.title
        }

        /**
         * listener is a plain class without its own equals, so it compares by reference. A new
         * Listener instance marks the contents as changed even when its handlers are the same.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Toggle) return false
            return (this.title == other.title
                    && this.description == other.description
                    && this.state == other.state
                    && this.listener == other.listener
                    && this.iconImage == other.iconImage
                    && this.cellListener == other.cellListener)
        }

        /**
         * Groups the cell tap, long-tap and switch handlers. Only onToggleChanged is required.
         */
        class Listener(
            val onCellTapped: (() -> Unit)? = null,
            val onCellLongTapped: (() -> Unit)? = null,
            val onToggleChanged: (Boolean) -> Unit
        )
    }

    /**
     * 0x0008 is 8, USAGE_HISTORY.
     */
    data class UsageHistory(
        val usageHistoryItem: UsageHistoryItem,
        val isSingleDevice: Boolean
    ) : CommonListItem(viewType = 0x0008) {

        /**
         * Identity and content use the same test, the isContentSameAs extension on the wrapped
         * UsageHistoryItem. isSingleDevice takes part in neither.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is UsageHistory) return false
            return this === other || this.usageHistoryItem.isContentSameAs(other.usageHistoryItem)
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is UsageHistory) return false
            return this.usageHistoryItem.isContentSameAs(other.usageHistoryItem)
        }
    }

    /**
     * 0x0018 is 24 (1 × 16 + 8), WARNING_BANNER, which getViewHolder maps to
     * WarningBannerViewHolder. color is nullable.
     */
    data class WarningBanner(
        val message: String,
        val color: Int? = null,
    ) : CommonListItem(viewType = 0x0018) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is WarningBanner) return false
            return this === other || this.message == other.message
        }

        /**
         * Only message counts, so changing color alone does not make a diff rebind the row.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is WarningBanner) return false
            return (this.message == other.message)
        }
    }
}
