/*
 * Keeps a local copy of a firmware megapack (a JSON manifest plus an LZMA archive of firmware
 * files) in the app's files directory and serves firmware versions and files from it. setup starts
 * a sync that reads the local manifest, expanding the copy bundled in assets if none exists yet.
 * It then fetches the remote manifest for the current branch and downloads and unpacks the archive
 * only when the md5 values differ. Progress goes through one shared BehaviorSubject of State.
 * Lookups re-read the manifest on every call, and file lookups fall back to bundled asset files
 * when the local lookup fails.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.FirmwareFile
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import brivenia.io.bondcommons.dataclasses.MegapackManifest
import brivenia.io.bondcommons.enums.BondTarget
import brivenia.io.bondcommons.enums.FirmwareSource
import brivenia.io.bondcommons.extensions.mapNotNull
import brivenia.io.bondcommons.extensions.saveToFile
import brivenia.io.bondcommons.extensions.toJsonString
import brivenia.io.bondcommons.helpers.GsonHelper
import brivenia.io.bondsdk.BondSDK

object LocalFirmwareHelper {
    enum class State {
        WAITING_FOR_SETUP,
        DOWNLOADING,
        SUCCESS,
        ERROR
    }

    /**
     * A BehaviorSubject, so any subscriber receives the latest state at once, starting from
     * WAITING_FOR_SETUP.
     */
    private val stateSubject = BehaviorSubject.createDefault<State>(State.WAITING_FOR_SETUP)

    private const val megapackFileName = "megapack.tar.xz"
    private const val manifestFileName = "megapack.manifest.json"

    private var disposable: Disposable? = null

    /**
     * Uses "master" when no channel is stored or the stored channel has no branchName.
     */
    private val branchName: String
        get() = SharedPreferencesHelper.firmwareChannel?.branchName ?: "master"

    /**
     * Waits for the first state that is not DOWNLOADING, so a call made during a running sync
     * starts its own sync only after that one ends in SUCCESS or ERROR. Returns the subject
     * itself, so callers see every later state, including those pushed by later setup calls.
     */
    fun setup(context: Context): Observable<State> {
        disposable = stateSubject
            .filter { it != State.DOWNLOADING }
            .firstElement()
            .flatMapCompletable {
                // loadMegapack pushes DOWNLOADING as soon as it is called, which happens here on
                // the io scheduler.
                loadMegapack(context)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    BondLogger.logDebug("[MEGAPACK] - success!")
                    stateSubject.onNext(State.SUCCESS)
                }, {
                    BondLogger.reportError(it, "[MEGAPACK] - Error")
                    stateSubject.onNext(State.ERROR)
                }
            )

        return stateSubject
    }

    /**
     * Looks the target string up in the manifest's targets map and marks the parsed version as
     * LOCAL. An unknown target is dropped by mapNotNull, so singleOrError fails with
     * NoSuchElementException.
     */
    fun getLocalVersion(target: String, context: Context): Single<FirmwareVersion> {
        val megapackDirectory = getMegapackDirectory(context)

        return getLocalManifest(context, megapackDirectory)
            .toObservable()
            .mapNotNull { it.targets?.get(target)?.apply { fwSource = FirmwareSource.LOCAL } }
            .doOnNext { BondLogger.logDebug("Returning version ${it.version} for $target") }
            .singleOrError()
    }

    /**
     * Any failure falls back to the bundled asset file: an unreadable manifest, an unknown target
     * or a missing file. The Single still fails if the target does not map to a BondTarget (the !!
     * throws) or if no asset file exists.
     */
    fun getFirmwareFile(target: String, context: Context): Single<FirmwareFile> {
        val megapackDirectory = getMegapackDirectory(context)

        return getLocalManifest(context, megapackDirectory)
            .map {
                fetchFirmwareFile(it, megapackDirectory, target) ?: throw Throwable("Something went wrong")
            }
            .doOnSuccess { BondLogger.logDebug("Returning FW file ${it.fileName} for $target") }
            .onErrorReturn {
                BondLogger.logError(it)
                AssetsHelper.getFirmwareFile(context, BondTarget.fromFirmwareTarget(target)!!) ?: throw Throwable("No firmware file for $target")

            }
    }

    /**
     * A version without a target yields an error Single instead of a lookup.
     */
    fun getFirmwareFile(firmwareVersion: FirmwareVersion, context: Context): Single<FirmwareFile> {
        val target = firmwareVersion.target
        val fwFile = target?.let { getFirmwareFile(it, context) }
        return fwFile ?: Single.error(Throwable("No target on firmwareVersion file!"))
    }

    /**
     * Only the last path segment is matched, flat inside the megapack directory: a path
     * "fw/v2/a.bin" looks for "a.bin". Returns null when the target, its path or the file is
     * missing. The input stream is opened here and not closed; it is handed to the FirmwareFile.
     */
    private fun fetchFirmwareFile(manifest: MegapackManifest, megapackDirectory: File, target: String): FirmwareFile? {
        return manifest.targets?.get(target)?.let { firmwareVersion ->
            firmwareVersion.fwSource = FirmwareSource.LOCAL

            firmwareVersion.path
                ?.split('/')
                ?.lastOrNull()
                ?.let { fwFileName ->
                    megapackDirectory.listFiles { _, s -> s == fwFileName }
                        ?.firstOrNull()
                        ?.let { fwFile ->
                            val fwFileInputStream = fwFile.inputStream()
                            val fwFileLength = fwFile.length()

                            FirmwareFile(fileName = fwFileName, inputStream = fwFileInputStream, fileSize = fwFileLength, firmwareVersion = firmwareVersion)
                        }
                }
        }
    }

    /**
     * The embedded copy is expanded outside the try block. An exception thrown there still reaches
     * the subscriber as an error, because Single.create routes thrown exceptions to onError.
     */
    private fun getLocalManifest(context: Context, megapackDirectory: File) = Single.create<MegapackManifest> { emitter ->
        val manifestFile = megapackDirectory.listFiles { _, s -> s == manifestFileName }
            ?.firstOrNull() ?: expandEmbedded(context, megapackDirectory)

        try {
            val manifest = manifestFile
                .inputStream()
                .use {
                    val manifestJson = it.toJsonString()

                    GsonHelper.gson()
                        .fromJson<MegapackManifest>(manifestJson, object : TypeToken<MegapackManifest>() {}.type)
                }

            BondLogger.logDebug("Successfully opened local manifest file")
            // The first stack frame of a fresh Throwable locates this lambda; it is used only as
            // the location of the warning below.
            val element = Throwable().stackTrace[0]
            val location = "${element.fileName}:${element.lineNumber}"
            // Once the emitter is disposed, the result is only logged, not emitted.
            if (!emitter.isDisposed) {
                emitter.onSuccess(manifest)
            } else {
                BondLogger.logWarning("SingleEmitter is disposed, not emitting value: $manifest", location)
            }
        } catch (cause: Throwable) {
            BondLogger.reportError("Failed to parse local manifest file", cause)
            val element = Throwable().stackTrace[0]
            val location = "${element.fileName}:${element.lineNumber}"
            if (!emitter.isDisposed) {
                emitter.onError(cause)
            } else {
                BondLogger.logWarning("SingleEmitter is disposed, not emitting error: $cause", location)
            }
        }
    }

    /**
     * Resolves to filesDir/megapack/ and creates it when absent.
     */
    private fun getMegapackDirectory(context: Context): File = File(context.filesDir.absolutePath + File.separator + "megapack" + File.separator).apply { mkdirs() }

    /**
     * Writes the manifest first, then unpacks the bundled archive into the same directory. It
     * returns the manifest file so the caller can parse it right away.
     */
    private fun expandEmbedded(context: Context, megapackDirectory: File): File {
        BondLogger.logDebug("Expanding embedded megapack...")

        val outputFile = context.assets.open("firmware/${manifestFileName}").use {
            it.saveToFile(megapackDirectory, manifestFileName, false)
        }

        context.assets.open("firmware/${megapackFileName}")
            .use {
                DecompressionHelper.decompressLzmaArchive(it, megapackDirectory)
            }

        return outputFile
    }

    /**
     * Downloads into the cache directory, unpacks into the megapack directory and deletes the
     * archive. A failed delete is only logged. The manifest is replaced last, so if unpacking
     * throws, the old md5 stays and the next sync downloads again.
     */
    private fun downloadMegapack(context: Context, megapackDirectory: File, predownloadedManifest: MegapackManifest): Single<List<File>> {
        return BondSDK.backend
            .downloadFirmwareMegapack(branchName, context.cacheDir)
            .map {
                @Suppress("NextLambdaOnNewLine")
                BondLogger.logDebug("Megapack downloaded at ${it.absoluteFile}")
                val fileList = DecompressionHelper.decompressLzmaArchive(it.inputStream(), megapackDirectory)

                BondLogger.logDebug("${fileList.size} files decompressed: $fileList")

                try {
                    it.delete()
                } catch (cause: Throwable) {
                    BondLogger.logError(cause)
                }

                replaceLocalManifest(megapackDirectory, predownloadedManifest)
                return@map fileList
            }
    }

    /**
     * The local md5 becomes "nohash" when the manifest cannot be read or has no md5. With local
     * "abc" and remote "abc" the download is skipped. With no local manifest, "nohash" differs
     * from "abc" and the megapack is downloaded.
     */
    private fun loadMegapack(context: Context): Completable {
        stateSubject.onNext(State.DOWNLOADING)

        val megapackDirectory = getMegapackDirectory(context)

        return getLocalManifest(context, megapackDirectory)
            .map {
                BondLogger.logDebug("Local Manifest md5: ${it.md5}")
                it.md5 ?: "nohash"
            }
            .onErrorReturn {
                "nohash"
            }
            .flatMapCompletable { md5 ->
                BondSDK.backend.fetchFirmwareMegapackManifest(branchName)
                    .flatMapCompletable {
                        BondLogger.logDebug("Downloaded Manifest md5 ${it.md5}")

                        if(it.md5 != md5){
                            BondLogger.logDebug("New manifest available!")
                            downloadMegapack(context, megapackDirectory, it).ignoreElement()
                        } else {
                            BondLogger.logDebug("Manifest up-to-date. Skipping FW download!")
                            Completable.complete()
                        }
                    }
            }
    }

    /**
     * Stores the downloaded manifest as Gson JSON under the manifest name, so the next md5
     * comparison uses the new hash.
     */
    private fun replaceLocalManifest(megapackDirectory: File, newManifest: MegapackManifest) {
        val gson = GsonHelper.gson().toJson(newManifest)
        val newManifestInputStream = gson.toByteArray().inputStream()
        newManifestInputStream.saveToFile(megapackDirectory, manifestFileName, false)
    }
}
