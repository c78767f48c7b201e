package io.brivenia.bondapp.shared.views.expandablecardview

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError

/**
 * One tile of an [ExpandableCardView]. span is out of the card's 6 grid columns.
 */
data class ExpandableCardItem(
    @StringRes val nameRes: Int,
    @DrawableRes val iconRes: Int,
    val span: Int,
    val error: BondSupportError? = null,
    val onClick: () -> Unit
)
