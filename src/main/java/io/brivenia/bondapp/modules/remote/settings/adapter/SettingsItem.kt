/*
 * Defines the rows of a settings list as a sealed hierarchy, each tagged with a view-type constant
 * and answering two comparisons: isSameAs for whether two items are the same row, and
 * isContentSameAs for whether its shown data differs. getViewHolder maps a view type back to a
 * holder. Callbacks and listeners are left out of every content comparison, so a new lambda alone
 * never reads as changed content.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter

import android.view.ViewGroup

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.viewholders.BluelightViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.viewholders.BrandViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.viewholders.BrightnessViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.viewholders.ConnectionStatusViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.viewholders.FirmwareVersionViewHolder
import io.brivenia.bondapp.shared.enums.BondStatus
import io.brivenia.bondapp.shared.enums.UpgradableStatus

import brivenia.io.bondcommons.dataclasses.BrandAssetsProfile

sealed class SettingsItem(viewType: Int) : CommonListItem(viewType) {

	data class Firmware(val title: String, val value: String, val status: UpgradableStatus, val callback: () -> Unit) : SettingsItem(FIRMWARE) {

		/**
		 * Firmware rows match by reference or by title, so two items with different titles count
		 * as different rows.
		 */
		override fun isSameAs(other: CommonListItem): Boolean = other is Firmware && (this === other || this.title == other.title)

		override fun isContentSameAs(other: CommonListItem): Boolean =
			other is Firmware && title == other.title && value == other.value && status == other.status

	}

	data class Brand(val brandAssetsProfile: BrandAssetsProfile?, val callback: () -> Unit): SettingsItem(BRAND){
		/**
		 * Any two Brand items count as the same row; a changed profile, including null to
		 * non-null, is a content change.
		 */
		override fun isSameAs(other: CommonListItem): Boolean = other is Brand

		override fun isContentSameAs(other: CommonListItem): Boolean =
			other is Brand && this.brandAssetsProfile == other.brandAssetsProfile
	}

	data class Brightness(var value: Int?, val lowBrightnessRes: Int, val highBrightnessRes: Int, val minValue: Int, val maxValue: Int, val listener: Listener) :
		SettingsItem(BRIGHTNESS) {
		class Listener(val onValueChanged: (value: Int) -> Unit)

		override fun isSameAs(other: CommonListItem): Boolean {
			return other is Brightness
		}

		/**
		 * minValue, maxValue and listener are not compared, so a range change from 0..100 to 0..50
		 * alone reads as unchanged content.
		 */
		override fun isContentSameAs(other: CommonListItem): Boolean {
			return other is Brightness && value == other.value
					&& lowBrightnessRes == other.lowBrightnessRes
					&& highBrightnessRes == other.highBrightnessRes
		}
	}

	data class Bluelight(var value: Int?, val listener: Listener) : SettingsItem(BLUELIGHT) {
		/**
		 * Unlike the Brightness listener, this callback takes Int?, so a null level can be passed
		 * on.
		 */
		class Listener(val onValueChanged: (value: Int?) -> Unit)

		override fun isSameAs(other: CommonListItem): Boolean = other is Bluelight

		override fun isContentSameAs(other: CommonListItem): Boolean = other is Bluelight && value == other.value
	}

	data class ConnectionStatus(val status: BondStatus) : SettingsItem(BOND_STATUS) {
		override fun isSameAs(other: CommonListItem): Boolean = other is ConnectionStatus

		override fun isContentSameAs(other: CommonListItem): Boolean =
			other is ConnectionStatus && status == other.status
	}

	companion object {

		/**
		 * A view type also handled by CommonListItem.getViewHolder would get the common holder,
		 * since that lookup runs first.
		 */
		const val FIRMWARE = 107
		const val BOND_STATUS = 108
		const val BRIGHTNESS = 106
		const val BRAND = 105
		const val BLUELIGHT = 109

		/**
		 * Returns null when neither lookup knows the view type, for example 110.
		 */
		fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? =
			CommonListItem.getViewHolder(parent, viewType) ?: when (viewType) {
				FIRMWARE -> FirmwareVersionViewHolder(parent)
				BOND_STATUS -> ConnectionStatusViewHolder(parent)
				BRIGHTNESS -> BrightnessViewHolder(parent)
				BRAND -> BrandViewHolder(parent)
				BLUELIGHT -> BluelightViewHolder(parent)
				else -> null
			}
	}
}
