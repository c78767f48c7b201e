/*
 * Supplies the options and the navigation for choosing who a key link triggers. getInitialItems
 * reads the stored bonds without syncing and emits one DEVICE option. That option is enabled only
 * when at least one bond has devices. On failure it reports the error and posts a generic snackbar
 * message. showNextScreen records the chosen type in keyLinkData, then opens either group
 * selection or device-type selection.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.who

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.actortypes.device.type.SelectDeviceTypeToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.actortypes.group.SelectGroupToKeyLinkActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectWhoToKeyLinkViewModel(app: Application) : AddKeyLinkBaseViewModel<BondActor.Type>(app) {

	/**
	 * Example: bonds A with no devices and B with two devices give an enabled option. An empty
	 * bond list makes any() false, so the option is disabled.
	 */
	override fun getInitialItems(): Maybe<List<SelectableItem<BondActor.Type>>> =
		BondHelper.getAllBonds(false, BondHelper.SyncType.DONT_SYNC).map {
			// Devices can only be chosen when at least one bond has devices
			listOf(SelectableItem(BondActor.Type.DEVICE, isEnabled = it.any { bond -> bond.devices.isNotEmpty() }))
		}
			.doOnError {
				// The first frame of a fresh Throwable points at this lambda, which gives the file
				// and line where the error was reported.
				val element = Throwable().stackTrace[0]
				BondLogger.reportError(
					"Error getting SelectWhoToKeyLink initial items",
					LoggerFakeException("Error getting SelectWhoToKeyLink initial items"),
					"${element.fileName}:${element.lineNumber}"
				)
				// doOnError only adds this side effect. The error still reaches the subscriber.
				snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
			}

	override fun showNextScreen(item: BondActor.Type, activity: Activity) {
		AnalyticsHelper.logContinueTapped(item.toString())
		// The actor type is set before the intent is built, so the next screen receives the choice
		// inside keyLinkData.
		keyLinkData.actorType = item
		// Any type other than GROUP, including DEVICE, leads to device-type selection. Both
		// branches use request code 0.
		if (item == BondActor.Type.GROUP)
			activity.startActivityForResult(SelectGroupToKeyLinkActivity.buildIntent(activity, keyLinkData), 0)
		else
			activity.startActivityForResult(SelectDeviceTypeToKeyLinkActivity.buildIntent(activity, keyLinkData), 0)
	}

}
