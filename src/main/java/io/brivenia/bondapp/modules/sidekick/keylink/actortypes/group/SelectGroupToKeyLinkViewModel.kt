/*
 * Supplies the groups for the key-link selection screen and moves on once one is chosen.
 * getInitialItems turns the cached group shadows into selectable items, each wrapping a
 * GroupBondActor. If loading fails, it logs the error and posts an error message for a snackbar.
 * showNextScreen writes the chosen group into the shared keyLinkData and then opens the screen
 * that picks how to link.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.actortypes.group

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.how.SelectHowToKeyLinkActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.SelectableItem
import io.reactivex.Maybe
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SelectGroupToKeyLinkViewModel(app: Application) : AddKeyLinkBaseViewModel<GroupBondActor>(app) {

    override fun getInitialItems(): Maybe<List<SelectableItem<GroupBondActor>>> =
        BondHelper.getCachedGroupShadows()
            .map { groupShadows: List<GroupShadow> ->
                groupShadows
                    .map {
                        // Only the item is set, so the selected and enabled flags keep
                        // SelectableItem's defaults.
                        SelectableItem(item = GroupBondActor(it))
                    }
            }
            .doOnError {
                // File and line of the caller, used as the log tag
                val element = Throwable().stackTrace[0]
                // stackTrace[0] is the frame where this Throwable is created, so the tag names
                // this lambda's file and line.
                val lineNumber = "${element.fileName}:${element.lineNumber}"
                BondLogger.reportError(
                    msg = "Error getting SelectWhoToKeyLink initial items",
                    throwable = LoggerFakeException("Error getting SelectWhoToKeyLink initial items"),
                    tag = lineNumber
                )
                // doOnError does not consume the error, so the subscriber still receives it after
                // the message is posted.
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }

    override fun showNextScreen(item: GroupBondActor, activity: Activity) {
        AnalyticsHelper.logContinueTapped()
        // Both fields must be set before the intent is built, so the next screen gets them. The
        // actors list is replaced with just the chosen group.
        keyLinkData.actorType = BondActor.Type.GROUP
        keyLinkData.actors = listOf(item)
        activity.startActivityForResult(SelectHowToKeyLinkActivity.buildIntent(activity, keyLinkData), 0)
    }
}
