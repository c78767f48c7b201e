/*
 * Backs a timezone picker for one or more bonds. The constructor reads the phone's zone and
 * fetches the backend's zone map, and setupWithIntent loads cached bond shadows to find the zone
 * they share. Every change goes through updateTimezoneData, which publishes a new TimezonesData
 * snapshot. Saving sends the selected zone to each id in bondIDs, and back navigation compares the
 * selection with the starting zone.
 */
package io.brivenia.bondapp.modules.timeandlocation.timezone

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.TimeZone
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.nullIfBlank
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy
import brivenia.io.bondsdk.BondSDK

class TimezoneViewModel(app: Application) : BaseViewModel(app) {
    /**
     * Receives a new snapshot on each updateTimezoneData call; the optional phone entry is kept
     * apart from the sorted list.
     */
    var timezonesDataLiveData = MutableLiveData<TimezonesData>()

    /**
     * Set once from the intent. onSaveTapped sends to every id here, so, being lateinit, it must
     * be set by setupWithIntent before saving.
     */
    private lateinit var bondIDs: List<String>
    /**
     * Zone shared by all cached shadows when loading finished, or null if they disagree or have
     * none; onBackPressed compares against it.
     */
    private var initialTimezone: String? = null
    private var selectedTimezone: String? = null

    private var phoneTimezoneString: String? = null
    /**
     * Maps zone id to display title. Ids are compared with selectedTimezone, and titles are sorted
     * and searched.
     */
    private lateinit var availableTimezones: HashMap<String, String>

    /**
     * Null means no filtering, and it also lets the phone entry show.
     */
    private var searchFilter: String? = null

    // *********************** Initialization ***********************

    init {
        availableTimezones = hashMapOf()
        // Loading stays on until fetchTimezones succeeds or fails.
        baseLoadingLiveData.value = true

        loadPhoneTimezone()
        // The fetch is asynchronous, so shadowsUpdated can render first with an empty map and an
        // empty list.
        fetchTimezones()
    }

    fun setupWithIntent(intent: Intent?) {
        // Repeat calls do nothing once ids are set, so shadows are not loaded and appended twice.
        if (this::bondIDs.isInitialized) return
        val bondIDs = intent?.getStringArrayListExtra("bond_ids")
        if (bondIDs != null) {
            this.bondIDs = bondIDs.toList()

            // mergeDelayError lets every shadow load run to the end before any error is delivered.
            Single.mergeDelayError(
                    this.bondIDs.map {
                        BondHelper.getCachedBondShadow(it)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                    }
            ).subscribe({
                bondShadows.add(it)
            }, {
                // After an error the completion block never runs, so initialTimezone and
                // selectedTimezone stay null.
                BondLogger.logError("Failed to load BondShadow from local DB")
            }, {
                // For example, two shadows in Europe/Paris give Europe/Paris, while Paris plus
                // Berlin, or no timeInfo at all, give null.
                initialTimezone = bondShadows
                        .mapNotNull { it.timeInfo?.timezone }
                        .distinct()
                        .let { if (it.size == 1) it.first() else null }
                shadowsUpdated()
            })
        } else {
            // Report the location of this call together with the error
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                    "bondID is null onCreate!!", LoggerFakeException("bondID is null onCreate!!"),
                    "${element.fileName}:${element.lineNumber}"
            )
        }
    }

    // *********************** Bond data ***********************

    private var bondShadows = arrayListOf<BondShadow>()

    private fun loadPhoneTimezone() {
        // Platform zone id, used later as a key into availableTimezones.
        phoneTimezoneString = TimeZone.getDefault()?.id
    }

    private fun fetchTimezones() {
        compositeDisposable.add(BondSDK.backend.fetchTimezones()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    baseLoadingLiveData.value = false
                    availableTimezones = it
                    updateTimezoneData()
                }) {
                    baseLoadingLiveData.value = false
                    BondLogger.logError(it)
                })
    }

    private fun shadowsUpdated() {
        // Starts the selection at the same shared zone as initialTimezone, so an untouched screen
        // counts as unchanged on back.
        selectedTimezone = bondShadows.mapNotNull { it.timeInfo?.timezone }.distinct()
                .let { if (it.size == 1) it.first() else null }

        updateTimezoneData()
    }

    // *********************** Data ***********************

    private fun updateTimezoneData() {
        val timezones = arrayListOf<SelectableTimezone>()

        val phoneTimezoneString = phoneTimezoneString
        val phoneTimezoneStringName = phoneTimezoneString?.let { availableTimezones[it] }
        val phoneTimezone =
                if (phoneTimezoneString != null && phoneTimezoneStringName != null) {
                    SelectableTimezone(
                            phoneTimezoneString,
                            phoneTimezoneStringName,
                            phoneTimezoneString == selectedTimezone)
                } else {
                    null
                }.let {
                    // We don't show phone's timezone separately when filtering timezones.
                    if (searchFilter == null) {
                        it
                    } else {
                        null
                    }
                }

        availableTimezones
                .map { SelectableTimezone(it.key, it.value, it.key == selectedTimezone) }
                .sortedNaturalOrderBy { it.title }
                .filter {
                    // Case-insensitive substring match on the title, so the search "par" matches a
                    // title "Paris".
                    searchFilter == null || it.title.contains(searchFilter!!, true)
                }
                .let {
                    timezones.addAll(it)
                }

        timezonesDataLiveData.value = TimezonesData(phoneTimezone, timezones)
    }

    // *********************** Actions ***********************

    fun onTimezoneSelected(timezone: SelectableTimezone) {
        selectedTimezone = timezone.title
        updateTimezoneData()
    }

    fun onSearchTextChanged(search: String) {
        // The nullIfBlank result becomes the filter, and each keystroke rebuilds the whole list.
        searchFilter = search.nullIfBlank()
        updateTimezoneData()
    }

    fun onSaveTapped(activity: AppCompatActivity) {
        // If no single zone is chosen, saving does nothing.
        val timezoneName = selectedTimezone ?: return

        baseLoadingLiveData.value = true

        // Sends to every bond. Any error is delivered only after all sends end, and completion
        // runs only if none failed.
        compositeDisposable.add(Single.mergeDelayError(
                bondIDs.map {
                    BondSDK.communication.setTimezone(it, timezoneName)
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    BondLogger.logDebug("Timezone updated")
                }, {
                    // On failure the screen stays open and shows an error snackbar.
                    baseLoadingLiveData.value = false

                    snackbarErrorLiveData.value =
                            app.getString(R.string.error_communicating_with_device)

                    BondLogger.logError(it)
                },
                        {
                            baseLoadingLiveData.value = false

                            // The screen closes only after every send has completed without error.
                            activity.finish()
                        }
                ))
    }

    fun onBackPressed() {
        // An unchanged selection closes the screen directly; any other selection asks the screen
        // to handle the pending changes.
        if (selectedTimezone == initialTimezone) {
            closeScreenLiveData.value = true
        } else {
            leaveWithPendingChangesLiveData.value = true
        }
    }
}
