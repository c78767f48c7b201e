/*
 * Shows one dashboard warning banner and forwards its button tap, with the notification, to
 * DashboardClickListener.onWarningBannerButtonTapped. The secondary constructor inflates the
 * binding by reflection. setup binds a WarningBanner cell and reports any other cell type as an
 * error. unbind clears the banner content and its button listener, so a recycled holder keeps no
 * reference to the old notification.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.databinding.ItemDashboardWarningBannerBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener

import java.lang.reflect.InvocationTargetException

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class DashboardWarningBannerViewHolder(
    val binding: ItemDashboardWarningBannerBinding,
    val listener: DashboardClickListener
) : CommonBaseViewHolder(binding.root) {

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    constructor(parent: ViewGroup, listener: DashboardClickListener) :
            this(inflateBinding(parent), listener)

    /**
     * A wrong cell type is reported and returns early, leaving whatever the banner last showed.
     */
    override fun setup(listItem: CommonListItem) {
        if (listItem !is DashboardListCell.WarningBanner) {
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                // file and line of the reporting call
                Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
            )
            return
        }

        // The click lambda captures this notification, so a tap reports the item bound by the
        // latest setup call.
        val warningNotification = listItem.warningNotification
        binding.warningBanner.setup(warningNotification)
        binding.warningBanner.setButtonOnClickListener {
            listener.onWarningBannerButtonTapped(warningNotification)
        }
    }

    override fun unbind() {
        // Null clears the banner; removing the listener drops the lambda that still holds the old
        // notification.
        binding.warningBanner.setup(null)
        binding.warningBanner.setButtonOnClickListener(null)
    }

    companion object {
        private fun inflateBinding(parent: ViewGroup): ItemDashboardWarningBannerBinding {
            // Same reflective lookup of the static inflate(LayoutInflater, ViewGroup, boolean) as
            // the bond card; the binding is inflated against the parent but not attached to it.
            val inflateMethod = ItemDashboardWarningBannerBinding::class.java.getMethod(
                "inflate",
                *arrayOf(
                    LayoutInflater::class.java,
                    ViewGroup::class.java,
                    java.lang.Boolean.TYPE
                )
            )
            return inflateMethod.invoke(
                null,
                *arrayOf<Any>(LayoutInflater.from(parent.context), parent, false)
            ) as ItemDashboardWarningBannerBinding
        }
    }
}
