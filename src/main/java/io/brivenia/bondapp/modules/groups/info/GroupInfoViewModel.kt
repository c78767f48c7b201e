/*
 * Backs a group info screen: it takes the group id and name from the launching intent, shows the
 * name at once, then subscribes to the group's shadow to load the group and its current name. The
 * loaded group is shared state that rename and exit both depend on. setupWithIntent must run
 * first, because groupID is lateinit and is read by loading, rename and delete. Progress, errors,
 * the name and screen closing all reach the screen through LiveData.
 */
package io.brivenia.bondapp.modules.groups.info

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.modules.groups.logDeleteGroup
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

class GroupInfoViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Assigned only when the intent carries "group_id". If setupWithIntent returned early, any
     * later read throws UninitializedPropertyAccessException.
     */
    private lateinit var groupID: String
    /**
     * Stays null until the shadow subscription delivers a group. Until then, rename is refused and
     * exit skips the delete.
     */
    private var group: GroupShadow? = null
    private lateinit var groupName: String

    val groupNameLiveData = MutableLiveData<String>()

    /**
     * A missing extra closes the screen and reports the error with the file and line of the
     * Throwable created here, and loadGroup never starts. The id is checked before the name, so
     * when both are missing only the id is reported.
     */
    fun setupWithIntent(intent: Intent?) {
        val id = intent?.getStringExtra("group_id")
        if (id == null) {
            onCleared()
            closeScreenLiveData.value = true
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "groupID is null onCreate!!", LoggerFakeException("groupID is null onCreate!!"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        } else {
            groupID = id
        }

        val name = intent?.getStringExtra("group_name")
        if (name == null) {
            onCleared()
            closeScreenLiveData.value = true
            val caller = Throwable().stackTrace[0]
            BondLogger.reportError(
                "group name is null onCreate!!", LoggerFakeException("group name is null onCreate!!"),
                "${caller.fileName}:${caller.lineNumber}"
            )
            return
        } else {
            groupName = name
            // Shows the intent's name before loading finishes, so the screen is never blank while
            // waiting.
            groupNameLiveData.value = groupName
        }

        loadGroup()
    }

    /**
     * The loading flag is set before subscribing and cleared on both success and error, so the
     * spinner cannot stay on after this call ends.
     */
    private fun loadGroup() {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondHelper.getAndObserveGroupShadow(groupID, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    group = it
                    // A null group or a nameless one keeps the name already shown and only reports
                    // the problem.
                    it?.name?.let { name ->
                        groupName = name
                        groupNameLiveData.value = name
                    } ?: run {
                        BondLogger.reportError(
                            "No name for group", LoggerFakeException("No name for group"),
                            "${Throwable().stackTrace[0].run { "$fileName:$lineNumber" }}"
                        )
                    }

                    baseLoadingLiveData.value = false
                }, {
                    BondLogger.logError(it)
                    // A load failure leaves group null, so a later rename shows the unknown-error
                    // snackbar.
                    snackbarErrorLiveData.value = app.getString(R.string.error_communicating_with_device)
                    baseLoadingLiveData.value = false
                })
        )
    }

    fun onContinueButtonTapped(activity: Activity) {
        // Opens the success screen with request code 0. Handling its result is left to the
        // activity.
        activity.startActivityForResult(
            SuccessActivity.buildIntent(
                activity, app.getString(R.string.create_group),
                app.getString(R.string.success_exclamation),
                app.getString(R.string.group_add_success_content),
                true
            ), 0
        )
    }

    /**
     * The parameter shadows the field, so the field is written through this.groupName. The
     * unqualified groupName below is the requested name.
     */
    fun onGroupNameChange(groupName: String) {
        group?.also { group ->
            compositeDisposable.add(
                BondHelper.renameGroup(group, groupName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        baseLoadingLiveData.value = true
                    }.doAfterTerminate {
                        baseLoadingLiveData.value = false
                    }
                    .subscribe({
                        baseLoadingLiveData.value = false
                        it?.name?.also { name ->
                            this.groupName = name
                            groupNameLiveData.value = name
                        }
                        // Checks the returned name against the requested one. For a request of
                        // "Kitchen" that syncs back as "Kitchen 2", the screen shows "Kitchen 2",
                        // yet a rename error is logged and the failure snackbar appears.
                        if (it.name == groupName)
                            AnalyticsHelper.logGroupRenamed(groupID)
                        else {
                            AnalyticsHelper.logGroupRenameError("Sync returned different name", groupID)
                            BondLogger.logError(app.getString(R.string.failed_to_update_group_name))
                            snackbarErrorLiveData.value = app.getString(R.string.failed_to_update_group_name)
                        }
                    }, {
                        baseLoadingLiveData.value = false
                        // Only a name clash produces a user-facing message. Any other failure is
                        // just logged, and both are sent to analytics.
                        if (it is BondNameAlreadyExistsException)
                            snackbarErrorLiveData.postValue(app.getString(R.string.group_name_exists))
                        else
                            BondLogger.logError(app.getString(R.string.failed_to_update_group_name))
                        AnalyticsHelper.logGroupRenameError(it?.localizedMessage ?: "Unknown error", groupID)
                        BondLogger.logError(it)
                    })
            )
        } ?: run {
            // Reached when the group has not loaded yet, for example while loading or after a load
            // error.
            BondLogger.reportError(
                "Attempt to rename group of a null group", LoggerFakeException("Attempt to rename group of a null group"),
                "${Throwable().stackTrace[0].run { "$fileName:$lineNumber" }}"
            )
            snackbarErrorLiveData.postValue(app.getString(R.string.unknown_error))
        }

    }

    fun onExitConfirmation(activity: Activity) {
        baseLoadingLiveData.value = true
        // Builds the exit action first and then runs it. With no loaded group the screen simply
        // closes. Otherwise the group is deleted on the device and then synced.
        val exitFlow = when(val gr = group) {
            null -> ({ finishAndCloseFlow(activity) })
            else -> {
                { compositeDisposable.add(
                    BondSDK.communication.deleteGroup(gr)
                        .flatMap {
                            // The sync starts only after the delete emits, so a failed delete
                            // skips the sync and goes to the error handler.
                            BondHelper.syncGroupShadow(gr)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            AnalyticsHelper.logDeleteGroup(groupID, true)
                            baseLoadingLiveData.value = false
                            finishAndCloseFlow(activity)
                        }, {
                            BondLogger.logError(it)
                            AnalyticsHelper.logDeleteGroup(groupID, false)
                            baseLoadingLiveData.value = false
                            // On failure the screen stays open, so the user can retry the exit.
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        })) }
            }
        }
        exitFlow()
    }

    private fun finishAndCloseFlow(activity: Activity) {
        // Custom result code for the calling activity
        activity.setResult(ResultCodes.CLOSE_FLOW)
        activity.finish()
    }

}
