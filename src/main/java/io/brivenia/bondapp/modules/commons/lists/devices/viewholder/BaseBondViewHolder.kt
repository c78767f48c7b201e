/*
 * Binds one dashboard bond cell to a card. setupView stores the cell data and sets click handling,
 * enablement and the device icon. It then subscribes on the main thread to the cell's loading,
 * online, upgrade-status and shadow streams. Every subscription goes into one CompositeDisposable,
 * which setupView and unbind clear, so a recycled holder stops reacting to its previous cell. The
 * loading, online and upgrade streams all feed onStateChanged, which chooses between a tinted
 * spinner and an online/offline icon based on the isLoading field. Subclasses supply the views and
 * can react to shadow updates through onShadowUpdated.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.enums.ColorStates
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.helpers.ColorStateHelper
import io.brivenia.bondapp.shared.views.NotificationBadge
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

/**
 * Holds the common bond-card views passed in by subclasses; callback receives the shadow of the
 * bound cell when the card is tapped.
 */
abstract class BaseBondViewHolder(
    parent: ViewGroup,
    val contentLayout: View,
    val cardView: CardView,
    val deviceIconImageView: ImageView,
    val bridgeLocationTextView: TextView,
    val bridgeNameTextView: TextView,
    val loadingView: ProgressBar,
    val connectedImageView: ImageView,
    val upgradeBadge: NotificationBadge,
    val callback: (BondShadow) -> Unit
) : CommonBaseViewHolder(parent) {
    /**
     * Cell currently shown; set by setupView and reset to null by unbind.
     */
    var bond: BondCellData? = null
    /**
     * Collects the stream subscriptions of the current binding; clear() disposes them but leaves
     * the container usable for the next bind.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Last debounced loading value. onStateChanged reads this field instead of taking a parameter,
     * so it must be set before that call.
     */
    private var isLoading = false

    /**
     * Same type check and routing as setup; a non-bond cell is reported and leaves the views
     * untouched.
     */
    fun bind(listItem: CommonListItem) {
        if (listItem !is DashboardListCell.BondCell) {
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                // file and line of the reporting call
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        setupView(listItem.bondCellData)
    }

    override fun setup(listItem: CommonListItem) {
        if (listItem !is DashboardListCell.BondCell) {
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                // file and line of the reporting call
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        setupView(listItem.bondCellData)
    }

    /**
     * Stops stream updates first, so no late emission repaints views that are being cleared, then
     * restores the idle state. The final onStateChanged runs with isLoading false, so it hides the
     * spinner and shows the offline icon unless the badge is visible.
     */
    override fun unbind() {
        compositeDisposable.clear()
        bond = null
        isLoading = false
        cardView.setOnClickListener(null)
        deviceIconImageView.setImageDrawable(null)
        bridgeLocationTextView.text = null
        bridgeNameTextView.text = null
        onStateChanged(isOnline = false, upgradableStatus = null)
    }

    fun setupView(bondCellData: BondCellData?) {
        this.bond = bondCellData
        // Drops subscriptions from any earlier cell before new ones are added; without this, a
        // recycled holder would take updates from two cells.
        compositeDisposable.clear()

        // The listener captures bondCellData, so a tap does nothing if it or its shadow is null.
        cardView.setOnClickListener {
            bondCellData?.bondShadow?.let {
                callback(it)
            }
        }

        // A non-null supportError disables taps and dims the content to 40% opacity; null data
        // counts as no error.
        cardView.isEnabled = bondCellData?.supportError == null
        contentLayout.alpha = if (bondCellData?.supportError != null) 0.4f else 1f

        // A null bondID falls back to BRIDGE_ZERMATT, which matches none of the listed types and
        // so gets the generic bridge icon.
        val icon: Int =
            when (bondCellData?.bondID?.let { BondType.fromSerial(it) } ?: BondType.BRIDGE_ZERMATT) {
                BondType.TRANSFORMER -> R.drawable.ic_transformer
                BondType.SBB_LIGHTS -> R.drawable.ic_light_transformer
                BondType.BRIDGE_PRO -> R.drawable.ic_bond_bridge_pro
                else -> R.drawable.ic_bond_bridge
            }

        deviceIconImageView.setImageResource(icon)

        // handle loading state in the UI
        bondCellData?.isLoadingObservable
            ?.debounce { isLoading ->
                if (!isLoading) {
                    Observable.just(0L)
                } else if (bondCellData.isOnline) {
                    // For an online bond, a true value waits one second and is dropped if another
                    // value arrives first, so loading shorter than a second shows no spinner.
                    // False values, and any value for an offline bond, pass at once. isOnline is
                    // read as each value arrives.
                    Observable.timer(1, TimeUnit.SECONDS)
                } else {
                    Observable.just(0L)
                }
            }?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ loading ->
                isLoading = loading
                // Only the loading value comes from this stream; online state and upgrade status
                // are the cell's current values.
                onStateChanged(
                    bondCellData.isOnline,
                    bondCellData.upgradableStatus
                )
            }) { throwable ->
                BondLogger.logError(throwable)
            }
            ?.let { compositeDisposable.add(it) }

        // handle onlineStatus changes
        bondCellData?.isOnlineObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { online ->
                    onStateChanged(isOnline = online, bondCellData.upgradableStatus)
                },
                { throwable ->
                    BondLogger.logError(throwable)
                })
            ?.let { compositeDisposable.add(it) }

        // handle upgradable status changes in the UI
        bondCellData?.upgradableStatusObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ status ->
                onStateChanged(bondCellData.isOnline, status)
            }) { throwable -> BondLogger.logError(throwable) }
            ?.let { compositeDisposable.add(it) }

        // Name and location follow each shadow emission; the name also becomes the card's content
        // description for accessibility.
        bondCellData?.bondShadowObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { bondShadow ->
                    val name = bondShadow.displayName
                    bridgeNameTextView.text = name
                    itemView.contentDescription = name

                    // A null displayLocation hides the location text entirely rather than leaving
                    // it blank.
                    bondShadow.displayLocation?.let {
                        bridgeLocationTextView.text = it
                        bridgeLocationTextView.visible()
                    } ?: bridgeLocationTextView.gone()

                    // Runs after the base labels are set, so overrides see them already updated.
                    onShadowUpdated(bondShadow)
                }
            ) { throwable -> BondLogger.logError(throwable) }
            ?.let { compositeDisposable.add(it) }
    }

    /**
     * Called on the main thread for every shadow emission of the current cell; the default does
     * nothing.
     */
    open fun onShadowUpdated(shadow: BondShadow) {
        // Optional to override when needing UI updates
    }

    private fun onStateChanged(
        isOnline: Boolean,
        upgradableStatus: UpgradableStatus?
    ) {
        // While loading, the spinner replaces both the connection icon and the upgrade badge. Its
        // tint checks upgrade status before online state: an offline bond with UpgradeRequired
        // spins orange-red, while an offline bond with no status spins gray.
        if (isLoading) {
            val color = when (upgradableStatus) {
                is UpgradableStatus.UpgradeAvailable -> R.color.orangey_yellow
                is UpgradableStatus.UpgradeRequired -> R.color.orangey_red
                else -> if (isOnline) R.color.dark_lime_green else R.color.gray_500
            }

            loadingView.indeterminateTintList = ColorStateHelper.colorStateListFrom(
                listOf(ColorStates.ENABLED),
                listOf(itemView.context.getColor(color))
            )

            loadingView.visible()
            connectedImageView.gone()
            upgradeBadge.gone()
        } else {
            loadingView.gone()

            // A null status leaves the badge style as it was.
            if (upgradableStatus != null) {
                upgradeBadge.badgeStyle = BadgeStyle.fromUpgradeStatus(upgradableStatus)
            }

            // The connection icon shows only while the upgrade badge is not visible; this method
            // itself only ever hides the badge.
            if (upgradeBadge.visibility != View.VISIBLE) {
                val icon: Int = if (isOnline) {
                    R.drawable.ic_online
                } else {
                    R.drawable.ic_offline
                }
                connectedImageView.setImageResource(icon)
                connectedImageView.visible()
            } else {
                connectedImageView.gone()
            }
        }
    }
}
