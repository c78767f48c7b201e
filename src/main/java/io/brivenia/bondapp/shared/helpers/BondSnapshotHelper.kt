/*
 * Runs a Bond's backup and restore from the phone. For a backup it starts a local upload server,
 * asks the Bond through BondSDK to send its snapshot there, then polls the backup status until a
 * received file becomes a BondSnapshot. For a restore it serves a snapshot file and polls the
 * restore status; if asked, it then reboots the Bond and waits for it to answer before syncing its
 * shadow. Progress for both paths flows through one BehaviorSubject of State. Each subscription it
 * makes goes into one CompositeDisposable, which the polling and stop methods clear. The companion
 * object manages the on-disk backup folder and decides which Bond types can take which backups.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import io.brivenia.bondserver.HttpFileServer
import io.brivenia.bondserver.HttpUploadServer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BackupResponse
import brivenia.io.bondcommons.dataclasses.BondSnapshot
import brivenia.io.bondcommons.dataclasses.RestoreBackupResponse
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.SnapshotStatus
import brivenia.io.bondcommons.exceptions.BondNotOnLocalNetworkException
import brivenia.io.bondcommons.extensions.retryAfter
import brivenia.io.bondsdk.BondSDK

/**
 * Each instance keeps its own lazily created servers, state stream and disposables, so observing
 * and stopping a running backup or restore has to go through the same instance that started it.
 */
class BondSnapshotHelper(val context: Context) {

    companion object {
        /**
         * Sent to the Bond as the upload URL path for backups; the restore request sends an empty
         * path instead.
         */
        const val backupUrlPath = "/backups"

        /**
         * Returns filesDir/backups/ and creates it on every call; a false result from mkdirs is
         * ignored, so the returned folder may not exist.
         */
        fun getBackupDirectory(context: Context) : File {
            val backupFolder = File(context.filesDir.absolutePath + File.separator + "backups" + File.separator)
            backupFolder.mkdirs()
            return backupFolder
        }

        /**
         * listFiles yields null when the folder can't be listed, which becomes an empty list;
         * files for which BondSnapshot.fromFile returns null are dropped.
         */
        fun getExistingSnapshots(context: Context) : List<BondSnapshot> =
            getBackupDirectory(context).listFiles()?.mapNotNull { BondSnapshot.fromFile(it) } ?: emptyList()

        /**
         * Allows a restore onto the same type or one later in the chain SNOWBIRD, ZERMATT, PRO.
         * For example, a SNOWBIRD backup fits a PRO, but a PRO backup fits only a PRO; any other
         * type must match exactly.
         */
        fun checkIfBondsAreCompatible(backupBondID: String, restoreBondID: String) : Boolean {
            val backupDevice = BondType.fromSerial(backupBondID)
            val restoreDevice = BondType.fromSerial(restoreBondID)
            return when (backupDevice) {
                BondType.BRIDGE_PRO -> restoreDevice == BondType.BRIDGE_PRO
                BondType.BRIDGE_ZERMATT -> restoreDevice == BondType.BRIDGE_ZERMATT
                        || restoreDevice == BondType.BRIDGE_PRO
                BondType.BRIDGE_SNOWBIRD -> restoreDevice == BondType.BRIDGE_SNOWBIRD
                        || restoreDevice == BondType.BRIDGE_ZERMATT
                        || restoreDevice == BondType.BRIDGE_PRO
                else -> backupDevice == restoreDevice
            }
        }
    }

    /**
     * Progress values come straight from the Bond's status, or -1 when it reports none.
     */
    sealed class State {
        object Idle: State()
        data class BackingUp(val progress: Int) : State()
        data class BackupDone(val backupFile: BondSnapshot) : State()
        data class Restoring(val progress: Int): State()
        object RestoreDone: State()
        object Rebooting : State()
        data class Error(val error: Throwable): State()
    }

    /**
     * Raised when the Bond answers startBackup with NOT_RUNNING; the retry predicate below matches
     * on this type.
     */
    class BackupNotRunningException: Exception()

    class BackupException(message: String) : Exception(message)

    /**
     * Used when the Bond reports SUCCESS but the upload server holds no file that
     * BondSnapshot.fromFile accepts.
     */
    class BackupDoneButNoFileWasReceived : Exception()

    class RestoreNotRunningException: Exception()

    class RestoreBackupException(message: String): Exception(message)

    /**
     * clear is used on this rather than dispose, so the container stays usable for the next
     * phase's add.
     */
    private val compositeDisposable = CompositeDisposable()


    /**
     * Created on first use and reused across backups; it is given the backup directory.
     */
    private val uploadServer by lazy { HttpUploadServer(context, false, getBackupDirectory(context)) }
    private val fileServer by lazy { HttpFileServer(context, false) }

    /**
     * Keeps the latest polling subscription so rebootAndSync can stop the restore poll it is
     * called from.
     */
    private var pollDisposable: Disposable? = null


    /**
     * Starts as Idle and replays the latest State to each new subscriber; both start methods
     * return this same subject.
     */
    private val stateSubject = BehaviorSubject.createDefault<State>(State.Idle)


    /**
     * Returns at once. The work runs on an io thread and its results arrive as State on the main
     * thread, and control passes to pollBackupStatus unless the first response is FAILURE.
     */
    fun startBackup(bondID: String) : Observable<State> {
        // Tears down any earlier backup chain and server first, so repeated calls don't leave two
        // uploads running.
        stopBackupServer()
        // Reset to Idle so a new subscriber isn't replayed the previous run's Done or Error.
        stateSubject.onNext(State.Idle)

        // Built but never subscribed, so the local network check doesn't run
        BondSDK.communication.isOnLocalNetwork(bondID)
            .toObservable()
            .map { onLocalNetwork ->
                if (!onLocalNetwork) {
                    throw BondNotOnLocalNetworkException()
                }
                onLocalNetwork
            }

        compositeDisposable.add(
            Observable.create<Boolean> { emitter ->
                    // Setup upload server
                    uploadServer.start(60000)
                    // stackTrace[0] is this frame, giving a file:line tag for the warning logged
                    // when the subscriber is already gone.
                    val element = Throwable().stackTrace[0]
                    val location = "${element.fileName}:${element.lineNumber}"
                    if (!emitter.isDisposed) emitter.onNext(true) else BondLogger.logWarning("ObservableEmitter is disposed, not emitting value: ${true}", location)
                }
                .flatMap {
                    // A null host ends the chain with an error instead of sending the Bond an
                    // unusable address.
                    val serverIP = uploadServer.serverHost
                    if (serverIP == null) {
                        Observable.error(Throwable("Server host address is null!"))
                    } else {
                        // retry(3) resubscribes only on BackupNotRunningException, so the Bond is
                        // asked at most four times. The delay shifts only the successful response
                        // by 250 ms, because errors pass through it undelayed.
                        BondSDK.communication.startBackup(bondID, serverIP, uploadServer.port.toString(), backupUrlPath).toObservable()
                            // Need to check if the backup is actually running; retried a few times while the Bond reports NOT_RUNNING.
                            .flatMap {
                                if (it.status == SnapshotStatus.NOT_RUNNING) {
                                    BondLogger.logError("Backup not running on the FW...")
                                    Observable.error<BackupResponse>(BackupNotRunningException())
                                } else {
                                    Observable.just(it)
                                }
                            }
                            .delay(250, TimeUnit.MILLISECONDS)
                            .retry(3) { it is BackupNotRunningException }
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A missing status counts as FAILURE, so the server is stopped and the
                        // Bond's message, or Unknown Error, is reported.
                        when (it.status ?: SnapshotStatus.FAILURE) {
                            SnapshotStatus.FAILURE -> {
                                stateSubject.onNext(State.Error(BackupException(it.errorMessage ?: "Unknown Error")))
                                stopBackupServer()
                            }
                            else -> pollBackupStatus(bondID)
                        }
                    },
                    {
                        BondLogger.logError(it)
                        // Any error, such as a null host or a fourth NOT_RUNNING, ends in
                        // State.Error and stops the server.
                        stateSubject.onNext(State.Error(it))
                        stopBackupServer()
                    }
                )
        )
        return stateSubject
    }

    /**
     * Asks for the backup status every 1.5 s. If 60 s pass with no status response, the timeout
     * sends the poll to its error handler.
     */
    private fun pollBackupStatus(deviceID: String) {
        // Disposes the startBackup chain, which has already delivered its one response, before the
        // poll is added.
        compositeDisposable.clear()
        val disposable = Observable.interval(1500, TimeUnit.MILLISECONDS)
            .flatMapSingle { BondSDK.communication.getBackupStatus(deviceID) }
            .retryAfter(2, TimeUnit.SECONDS)
            .timeout(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val newState = when (it.status) {
                        SnapshotStatus.FAILURE -> {
                            stopBackupServer()
                            State.Error(BackupException((it.errorMessage ?: "Unknown error")))
                        }
                        // During polling, NOT_RUNNING is treated like a missing status and
                        // reported with the same message.
                        null, SnapshotStatus.NOT_RUNNING -> {
                            stopBackupServer()
                            State.Error(BackupException("Bond returned null status!"))
                        }
                        SnapshotStatus.STILL_RUNNING -> State.BackingUp(it.progress ?: -1)
                        SnapshotStatus.SUCCESS -> {
                            // Only the first received file is used. For example, an upload saved
                            // as a file that fromFile can't read gives
                            // BackupDoneButNoFileWasReceived.
                            val receivedFiles = uploadServer.receivedFiles
                            val file = receivedFiles.firstOrNull()
                            val backupFile = file?.let { BondSnapshot.fromFile(it) }
                            val newState = if (file != null && backupFile != null) State.BackupDone(backupFile) else State.Error(BackupDoneButNoFileWasReceived())
                            // stopBackupServer clears compositeDisposable, which also disposes
                            // this poll, so no further ticks arrive after a final status. newState
                            // is still emitted below because it is pushed to the subject directly.
                            stopBackupServer()
                            newState
                        }
                    }
                    stateSubject.onNext(newState)
                },
                {
                    BondLogger.logError(it)
                    stateSubject.onNext(State.Error(it))
                    stopBackupServer()
                }
            )
        compositeDisposable.add(disposable)
        pollDisposable = disposable
    }

    /**
     * Also cancels any start or poll chain. Errors from stopping the server are logged and
     * swallowed, so it can be called when the server never started.
     */
    fun stopBackupServer() {
        compositeDisposable.clear()
        try {
            uploadServer.stop()
        } catch (ignore: Throwable) {
            BondLogger.logError(ignore)
        }
    }

    /**
     * Serves snapshot.file from fileServer, asks the Bond to fetch it by filename, then polls the
     * restore status.
     */
    fun startRestore(bondID: String, snapshot: BondSnapshot, rebootAfter: Boolean): Observable<State> {
        stateSubject.onNext(State.Idle)

        compositeDisposable.add(
            Observable.create<Boolean> { emitter ->
                fileServer.startServer(
                    inputStream = snapshot.file.inputStream(),
                    fileSize = snapshot.file.length(),
                    fileName = snapshot.filename
                )
                val element = Throwable().stackTrace[0]
                val location = "${element.fileName}:${element.lineNumber}"
                if (!emitter.isDisposed) emitter.onNext(true) else BondLogger.logWarning("ObservableEmitter is disposed, not emitting value: ${true}", location)
            }.flatMap {
                val serverIP = fileServer.serverHost
                if (serverIP == null) {
                    Observable.error(Throwable("Server host address is null!"))
                } else {
                    // An empty string is sent as the URL path and snapshot.filename names the
                    // file; here retry(3) resubscribes with no delay.
                    BondSDK.communication.startBackupRestore(bondID, serverIP, fileServer.port.toString(), "", snapshot.filename).toObservable()
                        // Same as the backup part
                        .flatMap {
                            if (it.status == SnapshotStatus.NOT_RUNNING) {
                                BondLogger.logError("Restore not running on the FW...")
                                Observable.error<RestoreBackupResponse>(RestoreNotRunningException())
                            } else {
                                Observable.just(it)
                            }
                        }
                        .retry(3) { it is RestoreNotRunningException}
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // As with backup, a missing status counts as FAILURE.
                    when (it.status ?: SnapshotStatus.FAILURE) {
                        SnapshotStatus.FAILURE -> stateSubject.onNext(State.Error(RestoreBackupException(it.errorMessage ?: "Unknown Error")))
                        else -> pollRestoreStatus(bondID, rebootAfter)
                    }
                },
                {
                    BondLogger.logError(it)
                    stateSubject.onNext(State.Error(it))
                    stopRestoreServer()
                }
            )
        )
        return stateSubject
    }

    /**
     * Uses the same 1.5 s cadence and 60 s silence timeout as the backup poll; reboot decides
     * whether SUCCESS ends the flow or hands off to rebootAndSync.
     */
    private fun pollRestoreStatus(deviceID: String, reboot: Boolean) {
        compositeDisposable.clear()
        val disposable = Observable.interval(1500, TimeUnit.MILLISECONDS)
            .flatMapSingle { BondSDK.communication.getBackupRestoreStatus(deviceID) }
            .retryAfter(2, TimeUnit.SECONDS)
            .timeout(60, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val newState = when (it.status) {
                        SnapshotStatus.FAILURE -> {
                            stopRestoreServer()
                            State.Error(RestoreBackupException(it.errorMessage ?: "Unknown error"))
                        }
                        null, SnapshotStatus.NOT_RUNNING -> {
                            stopRestoreServer()
                            State.Error(RestoreBackupException("Bond returned null status!"))
                        }
                        SnapshotStatus.STILL_RUNNING -> State.Restoring(it.progress ?: -1)
                        SnapshotStatus.SUCCESS -> {
                            if (reboot) {
                                // rebootAndSync stops the restore server once it is done
                                rebootAndSync(deviceID)
                                // This callback runs on the main thread and the reboot chain also
                                // reports there, so Rebooting is always emitted before that
                                // chain's RestoreDone or Error.
                                State.Rebooting
                            } else {
                                stopRestoreServer()
                                State.RestoreDone
                            }
                        }
                    }
                    stateSubject.onNext(newState)
                },
                {
                    BondLogger.logError(it)
                    stateSubject.onNext(State.Error(it))
                    stopRestoreServer()
                }
            )
        compositeDisposable.add(disposable)
        pollDisposable = disposable
    }

    /**
     * Disposes only the poll, so the reboot chain added below survives and stays in
     * compositeDisposable, where stopRestoreServer can cancel it.
     */
    private fun rebootAndSync(deviceID: String) {
        pollDisposable?.dispose()


        compositeDisposable.add(
            BondSDK.communication.reboot(deviceID)
                .timeout(2, TimeUnit.SECONDS)
                // The reboot response doesn't matter; errors and timeouts count as a reboot.
                .onErrorReturn { true }
                .toObservable()
                // After rebooting polls version every 1.5 seconds until the Bond answers again
                .flatMap {
                    // Each tick asks for the version. If 90 s pass with no answer, the timeout
                    // fails the chain and it ends in State.Error.
                    Observable.interval(1500, TimeUnit.MILLISECONDS)
                        .flatMapMaybe { BondSDK.communication.getVersion(deviceID) }
                        .retryAfter(2, TimeUnit.SECONDS)
                        .timeout(90, TimeUnit.SECONDS)
                }
                // When it is back get and sync shadow
                .flatMapSingle { BondHelper.getAndSyncShadow(deviceID) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The first successful sync emits RestoreDone, and stopRestoreServer then
                        // clears compositeDisposable, which stops the version polling.
                        stateSubject.onNext(State.RestoreDone)
                        stopRestoreServer()
                    },
                    { e ->
                        BondLogger.logError(e)
                        stateSubject.onNext(State.Error(e))
                        stopRestoreServer()
                    }
                )
        )
    }

    /**
     * Clears every chain in compositeDisposable, including a pending reboot wait, then stops the
     * file server and logs any failure.
     */
    fun stopRestoreServer() {
        compositeDisposable.clear()
        try {
            fileServer.stop()
        } catch (ignore: Throwable) {
            BondLogger.logError(ignore)
        }
    }
}
