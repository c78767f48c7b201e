/*
 * Runs a home-screen widget command as background work. startWorker serializes the WidgetCommand
 * to JSON and enqueues a one-time WorkManager request, and createWork parses it back and sends the
 * action to the backend. Cloud devices and local devices go to different SDK calls but share one
 * result path. The network call runs on the IO scheduler. Widget feedback and analytics then run
 * on the main thread, reporting one success or one failure per run.
 */
package io.brivenia.bondapp.widget.workers

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.pokos.WidgetCommand
import io.brivenia.bondapp.widget.BondWidgetProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.RequestorUUID
import brivenia.io.bondsdk.BondSDK

class CommandWidgetWorker(context: Context, params: WorkerParameters) : RxWorker(context, params) {

    companion object {
        fun startWorker(context: Context, widgetCommand: WidgetCommand) {
            // The command travels as a JSON string under "widget_command", the same key createWork
            // reads. Renaming the key on one side only makes every run fail at once.
            val data: Data = Data.Builder()
                .putString("widget_command", widgetCommand.toJsonString())
                .build()

            val worker = OneTimeWorkRequest.Builder(CommandWidgetWorker::class.java)
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(worker)
        }
    }

    override fun createWork(): Single<Result> {
        // Missing input ends the run with failure before any parsing, feedback or analytics
        // happens.
        val commandString: String = inputData.getString("widget_command") ?: return Single.just(Result.failure())
        // Parsing inside fromCallable sends a malformed JSON string down the error path to
        // onErrorReturn instead of throwing out of createWork.
        return Single.fromCallable {
            WidgetCommand.fromJsonString(commandString)
        }
            .flatMap { widgetCommand: WidgetCommand ->
                (if(widgetCommand.config.isCloudDevice) {
                    // The cloud call emits a response that ignoreElement drops, so both branches
                    // become a Completable. toSingleDefault then re-emits the parsed command for
                    // the success step.
                    BondSDK.backend
                        .executeCloudDeviceAction(
                            bondID = widgetCommand.config.bondID,
                            cloudDeviceID = widgetCommand.config.deviceID,
                            action = widgetCommand.action,
                            argument = widgetCommand.argument,
                            requestorUUID = RequestorUUID.ANDROID_WIDGET
                        )
                        .ignoreElement()
                } else {
                    BondSDK.backend.executeDeviceAction(
                        bondID = widgetCommand.config.bondID,
                        deviceID = widgetCommand.config.deviceID,
                        action = widgetCommand.action,
                        argument = widgetCommand.argument,
                        requestorUUID = RequestorUUID.ANDROID_WIDGET
                    )
                })
                    .toSingleDefault(widgetCommand)
                    .subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map { widgetCommand: WidgetCommand ->
                showFeedback(applicationContext, widgetCommand.config.widgetID, true)
                AnalyticsHelper.logWidgetCommandSent(
                    bondID = widgetCommand.config.bondID,
                    deviceID = widgetCommand.config.deviceID,
                    action = widgetCommand.action,
                    argument = widgetCommand.argument,
                    successful = true
                )
                BondLogger.logDebug("Command sent successfully")
                Result.success()
            }
            .onErrorReturn {
                BondLogger.logError(it)
                // The error does not carry the command, so it is parsed again from the input to
                // aim feedback and analytics at the right widget.
                val command: WidgetCommand? = inputData.getString("widget_command")?.run {
                    WidgetCommand.fromJsonString(this)
                }
                command?.let { widgetCommand: WidgetCommand ->
                    showFeedback(applicationContext, widgetCommand.config.widgetID, false)
                    AnalyticsHelper.logWidgetCommandSent(
                        bondID = widgetCommand.config.bondID,
                        deviceID = widgetCommand.config.deviceID,
                        action = widgetCommand.action,
                        argument = widgetCommand.argument,
                        successful = false
                    )
                }
                // Result.failure tells WorkManager not to retry, so a failed tap is reported but
                // not resent.
                Result.failure()
            }
    }

    private fun showFeedback(context: Context, widgetId: Int, success: Boolean) {
        BondWidgetProvider.showFeedback(context, widgetId, success)
    }
}
