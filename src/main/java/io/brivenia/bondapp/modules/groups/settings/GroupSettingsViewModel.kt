/*
 * Handles the rename and delete actions of the group settings screen. Each action runs as an Rx
 * chain that does its work on an IO thread and reports back on the main thread. Both actions
 * switch the shared baseLoadingLiveData on and off around the request, send failure text to
 * snackbarErrorLiveData, and record the outcome through AnalyticsHelper and BondLogger. Deleting
 * takes two calls in order. First, onDeleteGroupTapped reads the group from state and publishes it
 * to open a confirmation dialog. Then onDeleteGroupConfirmationTapped stops syncing and sends the
 * delete request.
 */
package io.brivenia.bondapp.modules.groups.settings

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.groups.base.GroupsBaseViewModel
import io.brivenia.bondapp.modules.groups.devices.GroupDevicesActivity
import io.brivenia.bondapp.modules.groups.logDeleteGroup
import io.brivenia.bondapp.modules.groups.logDeleteGroupTapped
import io.brivenia.bondapp.modules.groups.logGroupRenameError
import io.brivenia.bondapp.modules.groups.logGroupRenamed
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.exceptions.BondNameAlreadyExistsException
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.ResultCodes

class GroupSettingsViewModel(app: Application) : GroupsBaseViewModel(app) {

    /**
     * Carries the group whose delete confirmation the screen should show; only onDeleteGroupTapped
     * sets it.
     */
    val showDeleteConfirmationDialogLiveData = MutableLiveData<GroupShadow>()

    fun onRenameGroupRequested(groupShadow: GroupShadow, groupName: String) {
        val renameSubscription = BondHelper.renameGroup(groupShadow, groupName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Loading turns on when the chain is subscribed, before the rename request starts.
                baseLoadingLiveData.value = true
            }
            .subscribe({ syncGroupShadow ->
                baseLoadingLiveData.value = false
                // A rename counts as done only if the synced group comes back with exactly the
                // requested name. For example, asking for "Patio" and getting any other name back
                // is logged as a rename error and shows the failure snackbar.
                if (syncGroupShadow.name == groupName) {
                    AnalyticsHelper.logGroupRenamed(syncGroupShadow.id)
                } else {
                    AnalyticsHelper.logGroupRenameError("Sync returned different name", syncGroupShadow.id)
                    BondLogger.logError(app.getString(R.string.failed_to_update_group_name))
                    snackbarErrorLiveData.value =
                        app.getString(R.string.failed_to_update_group_name)
                }
            }, { exception ->
                baseLoadingLiveData.value = false
                // Only a duplicate-name error shows a snackbar. Every other error is only tracked
                // and logged below.
                if (exception is BondNameAlreadyExistsException) {
                    snackbarErrorLiveData.postValue(
                        app.getString(
                            R.string.group_name_exists
                        )
                    )
                }
                // A missing error message is recorded as "Unknown error".
                AnalyticsHelper.logGroupRenameError(exception?.localizedMessage ?: "Unknown error", groupShadow.id)
                BondLogger.logError(exception)
            })

        // The subscription goes into the inherited compositeDisposable, so whatever disposes that
        // container also cancels a pending rename.
        compositeDisposable.add(renameSubscription)
    }

    fun onGroupDevicesTapped(groupShadow: GroupShadow, activity: Activity) {
        val intent = GroupDevicesActivity.buildIntent(activity, groupShadow.id)
        // Request code 0 is the code this screen sees in onActivityResult when the device list
        // returns.
        activity.startActivityForResult(intent, 0)
    }

    fun onDeleteGroupTapped() {
        // Make sure GroupShadow is not NULL
        val groupShadow = state.groupShadow
        // With no group in state, nothing is published and no dialog opens; the problem is only
        // reported.
        if (groupShadow == null) {
            // Report the call site as "file:line"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "GroupShadow is NULL!",
                LoggerFakeException("GroupShadow is NULL!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }

        AnalyticsHelper.logDeleteGroupTapped(groupShadow.id)
        // The screen shows the dialog from this value. Confirming must then pass the same group to
        // onDeleteGroupConfirmationTapped.
        showDeleteConfirmationDialogLiveData.value = groupShadow
    }

    fun onDeleteGroupConfirmationTapped(groupShadow: GroupShadow, activity: Activity) {
        // Cancel group sync operations

        syncDisposable?.dispose()

        // Loading is set directly here rather than in doOnSubscribe, so it turns on before the
        // delete chain is built.
        baseLoadingLiveData.value = true
        val subscriptionDelete = BondSDK.communication.deleteGroup(groupShadow)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                // The delete returns a Boolean. True sets GROUP_DELETED as the result and closes
                // the screen, so the caller can react. False is handled like an error, with the
                // generic message.
                if (it) {
                    AnalyticsHelper.logDeleteGroup(groupShadow.id, true)
                    activity.setResult(ResultCodes.GROUP_DELETED)
                    activity.finish()
                } else {
                    AnalyticsHelper.logDeleteGroup(groupShadow.id, false)
                    BondLogger.logError(Throwable("Failed to delete group: ${groupShadow.id}"))
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }

            }, {
                // A stream error gets the same handling as a false result: loading off, a failure
                // tracked, and the generic snackbar.
                baseLoadingLiveData.value = false
                AnalyticsHelper.logDeleteGroup(groupShadow.id, false)
                BondLogger.logError(it)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }
            )

        compositeDisposable.add(subscriptionDelete)
    }
}
