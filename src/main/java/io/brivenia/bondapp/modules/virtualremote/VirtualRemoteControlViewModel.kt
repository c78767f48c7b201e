/*
 * Turns press and release callbacks from an on-screen remote into virtual key events sent through
 * BondSDK to one device. A press that outlasts TAP_DURATION becomes a hold, and its release yields
 * HOLD_END; a shorter press yields TAP. Each event type goes into that key's BehaviorSubject.
 * setupWithIntent starts one pipeline per type, and each pipeline batches keys within
 * DEBOUNCE_DURATION into one event. After a HOLD_START is sent, a repeat loop sends HOLD events
 * every TAP_DURATION while any key stays held, and a millisecond counter supplies the hold time.
 */
package io.brivenia.bondapp.modules.virtualremote

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.VirtualKeyEvent
import brivenia.io.bondcommons.enums.VirtualKeyEventType
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK
import java.util.concurrent.TimeUnit

class VirtualRemoteControlViewModel(app: Application) :
    BaseViewModel(app) {
    companion object {
        /**
         * Window in ms in which events of one type from any keys are gathered into a single event.
         */
        const val DEBOUNCE_DURATION = 200L
        /**
         * Press length in ms that turns a press into a hold; also the period of the repeated HOLD
         * events.
         */
        const val TAP_DURATION = 300L

        /**
         * Key codes used as map keys below and sent as the event key value.
         */
        const val UP_KEY = 1
        const val STOP_KEY = 2
        const val DOWN_KEY = 3
        const val PAIR_KEY = 4
        const val MENU_KEY = 5
    }

    private lateinit var bondID: String
    private lateinit var deviceID: String

    /**
     * Every key starts not held; this map is also the fallback when holdingState has no value, and
     * apply edits this same map instance that holdingState emits.
     */
    private val initialHoldingState = hashMapOf(
        UP_KEY to false,
        STOP_KEY to false,
        DOWN_KEY to false,
        PAIR_KEY to false,
        MENU_KEY to false
    )

    /**
     * One subject per key carrying its TAP, HOLD_START and HOLD_END; observeEventType filters them
     * by type.
     */
    private val keySubjects: HashMap<Int, BehaviorSubject<VirtualKeyEventType>> = hashMapOf(
        UP_KEY to BehaviorSubject.create(),
        STOP_KEY to BehaviorSubject.create(),
        DOWN_KEY to BehaviorSubject.create(),
        PAIR_KEY to BehaviorSubject.create(),
        MENU_KEY to BehaviorSubject.create()
    )

    /**
     * Which keys are held right now; read by onKeyReleased, the repeat loop and the HOLD_END
     * success handler.
     */
    private val holdingState: BehaviorSubject<HashMap<Int, Boolean>> = BehaviorSubject.createDefault(initialHoldingState)


    /**
     * Repeat loop started by observeHolding; null until the first hold is sent.
     */
    private var holdingDisposable: Disposable? = null
    /**
     * Pending hold timer per key, disposed on release so a short press stays a TAP.
     */
    private val disposables: HashMap<Int, Disposable> = HashMap()
    /**
     * Sequence number shared by all pipelines, incremented each time an event is built.
     */
    private var seq = 0
    private var timerDisposable: Disposable? = null
    /**
     * Ticks of the 1 ms counter since startTimer; sent as hold time and reset to 0 by closeTimer.
     */
    private var currentTime = 0

    fun setupWithIntent(intent: Intent?) {
        // let returns Unit, so the elvis return fires only when the extra is missing; without both
        // IDs no pipeline starts.
        intent?.getStringExtra("bond_id")?.let { bondID = it } ?: return
        intent?.getStringExtra("device_id")?.let { deviceID = it } ?: return
        startListeningToRemoteState()
    }

    fun onKeyPressed(keyCode: Int) {
        // Example: released after 150 ms, this is disposed before firing and the release sends
        // TAP; held for 300 ms, it emits HOLD_START and marks the key held.
        val disposable = Observable.timer(TAP_DURATION, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                keySubjects[keyCode]?.onNext(VirtualKeyEventType.HOLD_START)
                val newMap = (holdingState.value ?: initialHoldingState).apply { this[keyCode] = true }
                holdingState.onNext(newMap)
            }
        disposables[keyCode] = disposable
    }

    fun onKeyReleased(keyCode: Int) {
        disposables[keyCode]?.dispose()
        // The type depends only on whether the press timer has already fired and marked the key
        // held.
        if (holdingState.value?.get(keyCode) == true) {
            keySubjects[keyCode]?.onNext(VirtualKeyEventType.HOLD_END)
        }
        else {
            keySubjects[keyCode]?.onNext(VirtualKeyEventType.TAP)
        }
        // The key is cleared after its event is pushed, so the repeat loop stops once no key is
        // held.
        val newMap = (holdingState.value ?: initialHoldingState).apply { this[keyCode] = false }
        holdingState.onNext(newMap)
    }

    fun onSidekickManualButtonClicked(context: Context) {
        val url = "https://device-maker.example/sidekick-manual/"
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        context.startActivity(i)
    }

    /**
     * Three separate pipelines, so a TAP and a HOLD_START in the same window go out as separate
     * events.
     */
    private fun startListeningToRemoteState() {
        observeEventType(VirtualKeyEventType.TAP)
        observeEventType(VirtualKeyEventType.HOLD_START)
        observeEventType(VirtualKeyEventType.HOLD_END)
    }

    private fun observeHolding() {
        // Each tick sends one HOLD event naming every held key, with the current hold time.
        holdingDisposable = Observable.interval(TAP_DURATION, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Stop repeating once no key is held anymore
                if (holdingState.value?.values?.none { it } == true) {
                    closeTimer()
                    disposeHolding()
                    return@subscribe
                }
                holdingState.value?.let {
                    val receivedEvent = it.filter { it.value }.keys
                    // The key field is a single Int for one held key or a List for several, e.g.
                    // [1, 3] while UP and DOWN are both held.
                    val keys: Any = if (receivedEvent.count() > 1) {
                        receivedEvent.toList()
                    } else {
                        receivedEvent.toList()[0]
                    }
                    val event = VirtualKeyEvent(seq++,
                        VirtualKeyEventType.HOLD,
                        keys,
                        currentTime)
                    val disposable = BondSDK.communication.sendVirtualKeyEvent(bondID, deviceID, event)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            val key = event.key
                            val ev = event.event
                            val time = event.holdMS
                            BondLogger.logDebug("Virtual key event sent: Key: $key, Event: $ev, Hold(ms): $time")
                        },
                            {
                                BondLogger.logDebug("Error on sending virtual key event: ${it.localizedMessage}")
                            })
                    compositeDisposable.add(disposable)
                }
            }
    }

    private fun disposeHolding() {
        if (holdingDisposable != null && holdingDisposable?.isDisposed != true) holdingDisposable?.dispose()
    }

    private fun filterByTypeAndMapToKey(type: VirtualKeyEventType, key: Int): Observable<Int> {
        // Every matching event becomes its key code; a code with no subject adds nothing to the
        // merge.
        return keySubjects[key]?.let { subject ->
            subject.filter { it == type }.flatMap { Observable.just(key) }
        } ?: run {
            Observable.empty()
        }
    }

    private fun observeEventType(type: VirtualKeyEventType) {
        // Codes from all keys collect for 200 ms; e.g. UP and DOWN released 50 ms apart become one
        // TAP with keys [1, 3].
        val disposable = Observable.merge(keySubjects.keys.map { filterByTypeAndMapToKey(type, it) })
            .buffer(DEBOUNCE_DURATION, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A buffer is emitted every 200 ms even when nothing was pressed, so empty ones
                // are skipped.
                if (it.isEmpty()) return@subscribe
                // toSet drops repeats of the same key within one window.
                val keys = it.toSet().toList()

                // The hold time is read here, before closeTimer resets it, so HOLD_END carries the
                // full count.
                val event = VirtualKeyEvent(
                    seq++,
                    type,
                    if (keys.size > 1) keys else keys[0],
                    if (type == VirtualKeyEventType.HOLD_END) currentTime else null
                )
                // Stops any running repeat loop and counter before sending; they restart only
                // after a successful send.
                if (type == VirtualKeyEventType.HOLD_START || type == VirtualKeyEventType.HOLD_END) {
                    closeTimer()
                    disposeHolding()
                }
                val disposable = BondSDK.communication.sendVirtualKeyEvent(
                    bondID, deviceID, event
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (type == VirtualKeyEventType.HOLD_START) {
                            observeHolding()
                            startTimer()
                        }
                        else if (type == VirtualKeyEventType.HOLD_END) {
                            // Another key is still held, so repeating resumes for it with a fresh
                            // counter.
                            if (holdingState.value?.values?.isNotEmpty() == true && holdingState.value?.values?.any { it } == true) {
                                observeHolding()
                                startTimer()
                            }
                        }
                        val key = event.key
                        val ev = event.event
                        BondLogger.logDebug("Virtual key event sent: Key: $key, Event: $ev")
                    },
                        {
                            BondLogger.logDebug("Error on sending virtual key event: ${it.localizedMessage}")
                            // Falls back to a generic message when the error carries no Bond
                            // description.
                            snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.applicationContext.getString(R.string.error_communicating_with_device)
                        })
                compositeDisposable.add(disposable)
            },
                {
                    BondLogger.logDebug("Error on remote state: ${it.localizedMessage}")
                })
        compositeDisposable.add(disposable)
    }

    private fun closeTimer() {
        // Disposes only a live counter; the reset to 0 happens either way.
        if (timerDisposable != null && timerDisposable?.isDisposed != true) timerDisposable?.dispose()
        currentTime = 0
    }

    private fun startTimer() {
        if (timerDisposable != null && timerDisposable?.isDisposed != true) timerDisposable?.dispose()
        currentTime = 0
        // Counting restarts from 0; each tick adds one to currentTime on the main thread.
        timerDisposable = Observable.interval(1, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { currentTime++ }
    }
}
