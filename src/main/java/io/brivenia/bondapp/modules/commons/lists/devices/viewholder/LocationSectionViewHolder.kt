/*
 * Binds one dashboard section: a title above a flexbox of device and sidekick cards. The holder
 * sizes its own width from the parent's measured width and the item's minimum width. It recomputes
 * that width only when the provider's section count changes. setup reconciles the flexbox children
 * against the item's devices followed by its sidekicks: cards bound to the very same cell object
 * are kept and moved into place, missing cards are created, and surplus cards at the tail are
 * unbound and removed. unbind clears the title and drops every card, so the next setup builds them
 * all afresh.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.children
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemSectionBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.DashboardItemSizeProvider
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.commons.lists.devices.views.DeviceCardView
import io.brivenia.bondapp.modules.commons.lists.devices.views.SidekickCardView
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.extensions.dpToPx
import java.util.IdentityHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class LocationSectionViewHolder(
    val parent: ViewGroup,
    val binding: ItemSectionBinding,
    private val lightBackground: Boolean,
    val listener: DashboardClickListener,
    private val sizeProvider: DashboardItemSizeProvider
) : CommonBaseViewHolder(binding.root) {

    // Inflates the binding through its generated static inflate method.
    constructor(
        parent: ViewGroup,
        lightBackground: Boolean,
        listener: DashboardClickListener,
        sizeProvider: DashboardItemSizeProvider
    ) : this(
        parent,
        ItemSectionBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemSectionBinding,
        lightBackground,
        listener,
        sizeProvider
    )

    /**
     * Section count that the width was last computed for; it gates calculateCellSize and is
     * updated before the width checks, so an early return below still marks that count as handled.
     */
    var numberOfLocationSections: Int? = null
    /**
     * Cards-per-row value from the last computation; it is only read inside calculateCellSize.
     */
    private var numberOfViews = 3

    init {
        // Runs at construction, when the parent may not be measured yet; with a parent width of 0
        // and a positive minimum width, the first branch below clamps the item to width 0.
        calculateCellSize()
    }

    private fun calculateCellSize() {
        if (numberOfLocationSections != sizeProvider.numberOfLocationSections) {
            numberOfLocationSections = sizeProvider.numberOfLocationSections

            val parentWidth = parent.measuredWidth
            val minItemWidth = itemView.minimumWidth

            // A minimum width wider than the parent is clamped to the parent width, so the row
            // never overflows.
            if (minItemWidth > parentWidth) {
                itemView.minimumWidth = parentWidth
                itemView.layoutParams.width = parentWidth
                return
            }

            // Zero widths mean nothing is measured yet; returning here also keeps the division
            // below from dividing by zero.
            if (parentWidth <= 0 || minItemWidth <= 0) {
                return
            }

            // A single section takes one full-width column; otherwise this is how many whole
            // minimum-width cells fit, e.g. 1000 / 300 = 3.
            numberOfViews =
                if (numberOfLocationSections == 1) 1 else parentWidth / minItemWidth

            if (numberOfViews == 0) {
                return
            }

            // Spare width is shared out, minus the gaps between cards, e.g. 1000 - 900 = 100, 100
            // / 3 = 33, 33 - 16 * 2 = 1 with 16 px spacing, giving a new width of 301; max clamps
            // a negative share to 0.
            val widthLeft = (parentWidth - (minItemWidth * numberOfViews))
            val widthPerView = max(
                0,
                if (numberOfViews > 0) (widthLeft / numberOfViews) - (BETWEEN_ITEM_SPACING * (numberOfViews - 1)) else 0
            )

            val newWidth = minItemWidth + widthPerView
            if (itemView.layoutParams.width != newWidth) {
                itemView.layoutParams.width = newWidth
            }
        }
    }

    override fun setup(listItem: CommonListItem) {
        // Recomputed before the cards read itemView.layoutParams.width below; it is a no-op unless
        // the section count changed.
        calculateCellSize()
        setupColors()

        // A wrong item type is reported with this frame's file and line, and the flexbox is left
        // as it was.
        if (listItem !is DashboardListCell.LocationSection) {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        binding.sectionTextView.text = listItem.sectionTitle

        val flexBoxLayout = binding.flexboxLayout

        // Identity map, so a card is reused only for the same cell instance, not for an equal
        // copy.
        val existingViewsByCell = IdentityHashMap<Any, View>()
        flexBoxLayout.children.forEach { child ->
            val boundCell = child.boundCellOf()
            if (boundCell != null) {
                existingViewsByCell[boundCell] = child
            }
        }

        // Devices come first, then sidekicks; each cell's index here is its target child position.
        val desiredCells: List<Any> = listItem.devices + listItem.sidekicks
        desiredCells.forEachIndexed { index, cell ->
            var child = flexBoxLayout.getChildAt(index)
            val isMatchingView = child != null && child.boundCellOf() === cell

            if (!isMatchingView) {
                // A card bound to this cell elsewhere is moved to the index; with none, child
                // becomes null even if another card sits there, so a new card is inserted ahead of
                // it and stale cards drift to the tail.
                val reusedView = existingViewsByCell[cell]
                if (reusedView != null) {
                    flexBoxLayout.removeView(reusedView)
                    flexBoxLayout.addView(reusedView, index)
                }
                child = reusedView
            }

            if (child == null) {
                child = createCard(cell)
                flexBoxLayout.addView(child, index)
            }

            // Every kept or new card gets the item width computed above.
            when (child) {
                is DeviceCardView -> child.flexItemSetup(itemView.layoutParams.width)
                is SidekickCardView -> child.flexItemSetup(itemView.layoutParams.width)
            }
        }

        // Children past the desired count are stale; each is unbound before removal.
        while (flexBoxLayout.childCount > desiredCells.size) {
            val detached = flexBoxLayout.getChildAt(desiredCells.size)
            (detached as? DeviceCardView)?.unbind()
            (detached as? SidekickCardView)?.unbind()
            flexBoxLayout.removeViewAt(desiredCells.size)
        }
    }

    /**
     * Returns the cell object a card is bound to; other views yield null and are never reused.
     */
    private fun View.boundCellOf(): Any? = when (this) {
        is DeviceCardView -> device
        is SidekickCardView -> data
        else -> null
    }

    /**
     * An unknown cell type gets an empty placeholder View and an error report, so later indices
     * stay aligned.
     */
    private fun createCard(cell: Any): View = when (cell) {
        is DeviceCellData -> DeviceCardView(parent.context).apply {
            setupWith(cell, listener)
        }
        is SidekickCellData -> SidekickCardView(parent.context).apply {
            setupWith(cell, listener)
        }
        else -> View(parent.context).also {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Unknown section cell type!",
                LoggerFakeException("Unknown section cell type!"),
                "${element.fileName}:${element.lineNumber}"
            )
        }
    }

    override fun unbind() {
        binding.sectionTextView.text = null
        binding.flexboxLayout.children.forEach { cardView ->
            if (cardView is DeviceCardView) {
                cardView.unbind()
            }
            if (cardView is SidekickCardView) {
                cardView.unbind()
            }
        }
        binding.flexboxLayout.removeAllViews()
    }

    private fun setupColors() {
        // Dark text on light backgrounds, white text otherwise.
        val textColorId = if (lightBackground) R.color.black else R.color.white
        val textColor = ContextCompat.getColor(itemView.context, textColorId)
        binding.sectionTextView.setTextColor(textColor)
    }

    companion object {
        /**
         * 16 dp converted to whole pixels once, when the companion object is initialised.
         */
        val BETWEEN_ITEM_SPACING = 16.dpToPx().roundToInt()
    }
}
