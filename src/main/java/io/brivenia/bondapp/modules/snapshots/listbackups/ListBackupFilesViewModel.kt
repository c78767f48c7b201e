package io.brivenia.bondapp.modules.snapshots.listbackups

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.snapshots.logCreateBackupError
import io.brivenia.bondapp.modules.snapshots.logCreateBackupSuccess
import io.brivenia.bondapp.modules.snapshots.logCreateBackupTapped
import io.brivenia.bondapp.modules.snapshots.logRestoreBackupError
import io.brivenia.bondapp.modules.snapshots.logRestoreBackupSuccess
import io.brivenia.bondapp.modules.snapshots.logRestoreBackupTapped
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.helpers.BondSnapshotHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondSnapshot
import brivenia.io.bondcommons.exceptions.BondNotOnLocalNetworkException
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ListBackupFilesViewModel(app: Application) : BaseViewModel(app) {

    var contentLiveData = MutableLiveData<BackupListContent>()
    /**
     * Set only by setupWithIntent when the "bond_id" extra is present; every later method reads
     * it.
     */
    private lateinit var bondID: String
    private lateinit var helper: BondSnapshotHelper

    fun setupWithIntent ( intent : Intent?, context : Context ) {
        val bondID : String? = intent?.getStringExtra("bond_id")
        if ( bondID != null ) {
            this.bondID = bondID
            this.helper = BondSnapshotHelper(context)
        } else {
            BondLogger.reportError(LoggerFakeException("BondID is NULL!"))
            // The screen is asked to close and bondID stays unset, so no data or backup method may
            // run after this.
            closeScreenLiveData.value = true
        }
    }

    /**
     * Requires setupWithIntent to have stored a bond ID; otherwise reading the lateinit bondID
     * throws. Snapshots come out newest first (ascending sort then reversed), and filter and
     * groupBy keep that order inside each group.
     */
    fun refreshData ( activity: Activity ) {
        // First, get all the snapshots
        val snapshots = BondSnapshotHelper.getExistingSnapshots(activity).sortedBy { it.timestamp }.reversed()

        // Separate snapshots for the current Bond, and other compatible bonds
        val currentBondSnapshots = snapshots.filter { it.bondID == bondID }
        // The current bond is excluded, so its snapshots appear only in currentBondSnapshots.
        // Other bonds are kept only when the helper reports them compatible.
        val otherCompatibleSnapshots =
            snapshots.filter { it.bondID != bondID }
                .filter {
                    // The snapshot's bond is passed first and the current bond second.
                    BondSnapshotHelper.checkIfBondsAreCompatible(it.bondID, bondID)
                }

        // Group compatible snapshots by bond ID
        var groupedSnapshots =
            otherCompatibleSnapshots.groupBy { it.bondID }

        // Determine if there are any compatible backups
        val hasAnyCompatibleBackup = groupedSnapshots.isNotEmpty()

        // Now the fun part: We want to transform the groupedSnapshots prior to displaying it with
        // friendly names. To do this, we will first fetch all the user bonds
        BondSDK.database.fetchAll()
            // Index them by bondID and map it to a map bondID->friendlyname.
            // Friendly name defined as "displayName (bondID)" if available, otherwise default to BondID
            .map { userBonds ->
                userBonds.associateBy { it.bondID }.mapValues {
                    val displayName = it.value.displayName
                    val friendlyNamePart1: String?
                    friendlyNamePart1 = if ( displayName == it.value.bondID ) null else displayName
                    // Example: displayName "Kitchen" for bond "AB12" gives "Kitchen (AB12)". When
                    // displayName equals the bond ID, the label is just "AB12", so the ID never
                    // appears twice.
                    friendlyNamePart1?.let { name -> "$name (${it.value.bondID})" } ?: it.value.bondID
                }
            }
            // Run on a worker thread because we're doing transformations
            .subscribeOn(Schedulers.io())
            // Observe on mainThread because we're updating UI
            .observeOn(AndroidSchedulers.mainThread())
            // Subscribe for success / error
            .subscribe({
                // Get a friendly name, if available
                val bond1FriendlyName = it[bondID] ?: bondID
                // And for other bond IDs
                groupedSnapshots = groupedSnapshots.mapKeys { entry ->
                    it[entry.key] ?: entry.key
                }
                // Now we post to the liveData
                contentLiveData.value = BackupListContent(
                    thisBondTitle = bond1FriendlyName,
                    thisBondSnapshots = currentBondSnapshots,
                    otherBondSnapshots = groupedSnapshots,
                    showOtherBondsSection = hasAnyCompatibleBackup
                )
                // And review the loading state
                baseLoadingLiveData.value = false
            }, {
                // On error, we simply just display the bondID
                BondLogger.logError(it)
                // On failure the groups are still keyed by raw bond IDs, because the key remapping
                // runs only in the success branch.
                contentLiveData.value = BackupListContent(
                    thisBondTitle = bondID,
                    thisBondSnapshots = currentBondSnapshots,
                    otherBondSnapshots = groupedSnapshots,
                    showOtherBondsSection = hasAnyCompatibleBackup
                )
                // And review the loading state
                baseLoadingLiveData.value = false
            })
            // Add to disposables
            .let { compositeDisposable.add(it) }
    }

    /**
     * Each tap adds another subscription; all of them are disposed together through
     * compositeDisposable.
     */
    fun onCreateBackupTapped ( activity: Activity ) {
        // Show a loader
        baseLoadingLiveData.value = true

        // Log tap
        AnalyticsHelper.logCreateBackupTapped(bondID)

        // Make a backup
        helper.startBackup( bondID )
            // Run on worker thread because we're doing IO stuff
            .subscribeOn(Schedulers.io())
            // Observe on main thread because we're accessing UI elements
            .observeOn( AndroidSchedulers.mainThread() )
            // Subscribe to handle success / error
            .subscribe({ state ->
                BondLogger.logDebug(state.toString())
                // States not listed here are only logged and leave the UI as it is.
                when ( state ) {
                    // Still ongoing, show a loader
                    is BondSnapshotHelper.State.BackingUp ->
                        baseLoadingLiveData.value = true
                    // Success, refresh the list
                    is BondSnapshotHelper.State.BackupDone -> {
                        // Success is logged before the refresh, so it is recorded even if
                        // reloading the list fails.
                        AnalyticsHelper.logCreateBackupSuccess(bondID)
                        // The loader stays on here; refreshData clears it once the list is
                        // rebuilt, on success or error.
                        refreshData(activity)
                    }
                    // Error, show a snackbar
                    is BondSnapshotHelper.State.Error -> {
                        AnalyticsHelper.logCreateBackupError(bondID, state.error)
                        BondLogger.logError(state.error)
                        // Errors end the flow here with no refresh, so the loader must be cleared
                        // directly.
                        baseLoadingLiveData.value = false
                        // A BackupException shows its own message, or the local network text when
                        // that message is null. Every other error gets the local network text.
                        snackbarErrorLiveData.value = when ( state.error ) {
                            // Backup exception, display the message. Default to the local network error
                            is BondSnapshotHelper.BackupException ->
                                state.error.message ?: app.getString(R.string.error_make_sure_local_network)
                            // Local network error, show the "Make sure you're on wifi" error
                            is BondNotOnLocalNetworkException ->
                                app.getString(R.string.error_make_sure_local_network)
                            // Default to showing the "Make sure you're on wifi" error
                            else -> app.getString(R.string.error_make_sure_local_network)
                        }
                    }
                    else -> {}
                }
            }, {
                // Hide loader
                baseLoadingLiveData.value = false
                // And post default error message
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                // And log error
                BondLogger.reportError(it)
            })
            // Manage disposables
            .let { compositeDisposable.add(it) }
    }

    /**
     * snapshot.bondID may belong to another compatible bond; that backup is restored onto the
     * current bondID. Analytics records both IDs. No backup is taken before restoring.
     */
    fun onRestoreBackupConfirmed ( activity: Activity, snapshot: BondSnapshot ) {
        // Show a loader
        baseLoadingLiveData.value = true

        // Log
        AnalyticsHelper.logRestoreBackupTapped(snapshot.bondID, bondID)

        // Restore!
        helper.startRestore( bondID, snapshot, rebootAfter = true  )
            // Run on worker thread because we're doing IO stuff
            .subscribeOn(Schedulers.io())
            // Observe on main thread because we're accessing UI elements
            .observeOn( AndroidSchedulers.mainThread() )
            // Subscribe to handle success / error
            .subscribe({ state ->
                BondLogger.logDebug(state.toString())
                when ( state ) {
                    // Still ongoing, show a loader
                    is BondSnapshotHelper.State.Restoring ->
                        baseLoadingLiveData.value = true
                    // Success, tell the user and refresh the list
                    is BondSnapshotHelper.State.RestoreDone -> {
                        // Log
                        AnalyticsHelper.logRestoreBackupSuccess(snapshot.bondID, bondID)
                        snackbarMessageLiveData.value = "Restore done!"
                        // Refresh data
                        refreshData(activity)
                    }
                    // Error, show a snackbar
                    is BondSnapshotHelper.State.Error -> {
                        AnalyticsHelper.logRestoreBackupError(snapshot.bondID, bondID, state.error)
                        BondLogger.logError(state.error)
                        baseLoadingLiveData.value = false
                        // Only a RestoreBackupException shows its own message; all other errors
                        // fall back to the local network text.
                        snackbarErrorLiveData.value = when ( state.error ) {
                            // Restore exception, display the message. Default to the local network error
                            is BondSnapshotHelper.RestoreBackupException ->
                                state.error.message ?: app.getString(R.string.error_make_sure_local_network)
                            // Local network error, show the "Make sure you're on wifi" error
                            is BondNotOnLocalNetworkException ->
                                app.getString(R.string.error_make_sure_local_network)
                            // Default to showing the "Make sure you're on wifi" error
                            else -> app.getString(R.string.error_make_sure_local_network)
                        }
                    }
                    else -> {}
                }
            }, {
                // Hide loader
                baseLoadingLiveData.value = false
                // And post default error message
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                // And log error
                BondLogger.reportError(it)
            })
            // Manage disposables
            .let { compositeDisposable.add(it) }
    }

    /**
     * The finally block refreshes on success, on a false return and on an exception alike, and
     * that refresh is what clears the loader.
     */
    fun deleteSnapshot ( activity: Activity, snapshot: BondSnapshot ) {
        // Show loader
        baseLoadingLiveData.value = true

        // Try to delete, display error
        try {
            // File.delete reports most failures by returning false rather than throwing, so both
            // paths are handled.
            if ( !snapshot.file.delete() ) {
                // Unknown error deleting the file
                BondLogger.reportError(LoggerFakeException("Unknown error deleting backup file"))
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }
        } catch ( t: Throwable ) {
            // Exception deleting the file
            BondLogger.reportError(t)
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        } finally {
            // Either way we're finished here. Refresh data.
            refreshData(activity)
        }
    }

}
