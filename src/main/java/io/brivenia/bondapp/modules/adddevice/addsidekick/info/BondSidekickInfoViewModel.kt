/*
 * Drives the add-device step where the user names and places a sidekick on a Bond, and for MATE
 * sidekicks also picks a compliance region. setupWithIntent reads the flow data, shows the cached
 * shadow from the database, then syncs the live shadow; each shadow update refills both the
 * editable sidekickInfo and the existingInfo baseline. The on*Changed handlers mutate sidekickInfo
 * in place, republish it and recompute whether Continue is enabled. Continue runs one Rx chain:
 * provision the Bond if needed, push the info only if it differs from the baseline and the name is
 * unused, re-sync the shadow to verify, then open the next screen. compositeDisposable is cleared
 * before saving and after navigating.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.info

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.channeltechnologies.ChannelTechnologiesActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.SetThresholdActivity
import io.brivenia.bondapp.modules.bridge.settings.sidekick.logSetBondSidekickInfo
import io.brivenia.bondapp.modules.locationselector.LocationSelectorActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.defaultLocation
import io.brivenia.bondapp.shared.extensions.defaultName
import io.brivenia.bondapp.shared.extensions.nameAlreadyInUseError
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.ComplianceRegion
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.nullIfBlank
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class BondSidekickInfoViewModel(app: Application) : AddDeviceViewModel(app) {

    private var bondShadow: BondShadow? = null
    private lateinit var bondID: String
    private lateinit var sidekickID: String
    private lateinit var sidekickType: SidekickType
    private lateinit var flowData: DeviceAddFlowData
    /**
     * Empty name and location keep Continue disabled until the first shadow update replaces this.
     */
    private var sidekickInfo = BondSidekickInfoData(SidekickType.SHADES, "", "")
    /**
     * Baseline from the latest shadow; updateInfoIfNeeded compares against it to skip unchanged
     * writes.
     */
    private var existingInfo = BondSidekickInfoData(SidekickType.SHADES, "", "")

    /**
     * The same sidekickInfo instance is posted again after every edit rather than a new object.
     */
    var sidekickInfoLiveData = MutableLiveData<BondSidekickInfoData>()
    var continueButtonEnabledLiveData = MutableLiveData<Boolean>()

    fun setupWithIntent(intent: Intent?) {

        // flowData is assigned only when parsing succeeds; a missing extra or a null parse result
        // makes newBondID null.
        val newBondID = intent?.getStringExtra("device_add_flow_data")?.let { flowDataStr ->
            flowData = DeviceAddFlowData.fromJsonString(flowDataStr) ?: return@let null
            flowData.bondID
        }

        // Without a Bond ID the screen cannot work, so subscriptions are dropped and the screen is
        // closed.
        if (newBondID == null) {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"))
            return
        }
        bondID = newBondID

        flowData.sidekickID?.let {
            sidekickID = it
        } ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("SidekickID is NULL!", LoggerFakeException("SidekickID is NULL!"))
            return
        }

        // A flow without a sidekick type is treated as SHADES.
        sidekickType = flowData.sidekickType ?: SidekickType.SHADES
        // The cached shadow fills the form quickly; the live sync runs whether or not the database
        // read succeeds.
        loadBondShadowFromDB(bondID, { shadow ->
            onBondShadowUpdated(shadow)
            syncBondShadow()
        }, { err ->
            BondLogger.logError(err)
            syncBondShadow()
        })
    }

    fun onLocationFieldClicked(activity: Activity) {
        activity.startActivityForResult(
            LocationSelectorActivity.buildIntent(activity, sidekickInfo.location),
            RequestCodes.SELECT_LOCATION
        )
    }

    fun onNameChanged(name: String) {
        sidekickInfo.name = name
        sidekickInfoLiveData.value = sidekickInfo
        refreshContinueEnabled()
    }

    fun onLocationSelected(location: String) {
        sidekickInfo.location = location
        sidekickInfoLiveData.value = sidekickInfo
        refreshContinueEnabled()
    }

    fun onRegionChanged(region: ComplianceRegion) {
        sidekickInfo.complianceRegion = region
        sidekickInfoLiveData.value = sidekickInfo
        refreshContinueEnabled()
    }

    fun onContinueButtonClicked(activity: Activity) {
        setDeviceInfo(activity)
    }

    private fun onBondShadowUpdated(shadow: BondShadow) {

        // Only used when a non-MATE sidekick is missing from the shadow.
        val isOnline = shadow.onlineStatus == OnlineStatus.ONLINE

        bondShadow = shadow

        // For MATE a missing shard is tolerated: the name falls back to the type's default name,
        // and the location falls back to the shadow's display location, then to the type's default
        // location.
        val newInfo = if (sidekickType == SidekickType.MATE) {
            val sidekickShard = shadow.sidekicks[sidekickID]
            BondSidekickInfoData(
                sidekickType,
                sidekickShard?.name ?: app.getString(sidekickType.defaultName),
                sidekickShard?.location ?: shadow.displayLocation
                ?: app.getString(sidekickType.defaultLocation),
                shadow.locale?.availableComplianceRegions,
                shadow.locale?.complianceRegion
            )
        } else {
            val sidekickShard = shadow.sidekicks[sidekickID]

            if (sidekickShard == null) {
                // An offline shadow may be stale, so a missing sidekick is ignored silently and a
                // later sync can still supply it.
                if (!isOnline) {
                    return
                }

                BondLogger.logError("Sidekick $sidekickID not found on shadow of $bondID")

                snackbarMessageLiveData.value = app.getString(R.string.default_error_message)
                return
            }

            BondSidekickInfoData(
                sidekickType,
                sidekickShard.name ?: app.getString(sidekickType.defaultName),
                sidekickShard.location ?: shadow.displayLocation
                ?: app.getString(sidekickType.defaultLocation)
            )
        }

        // Kept as a separate instance because the handlers mutate sidekickInfo in place, which
        // would otherwise change the baseline too.
        existingInfo = newInfo.copy()
        sidekickInfo = newInfo
        sidekickInfoLiveData.value = sidekickInfo
        refreshContinueEnabled()
    }

    private fun refreshContinueEnabled() {
        // Example: name "Den" with location "" gives false. For MATE, a non-blank name and
        // location with no region also gives false.
        continueButtonEnabledLiveData.value =
            sidekickInfo.name.isNotBlank() && sidekickInfo.location.isNotBlank() &&
                    if (sidekickType == SidekickType.MATE) sidekickInfo.complianceRegion != null else true
    }

    private fun syncBondShadow() {
        compositeDisposable.add(BondHelper.getAndSyncShadow(bondID).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ shadow ->
                onBondShadowUpdated(shadow)
            }, { err ->
                // Log with the file and line of the failing call
                val element = Throwable().stackTrace[0]
                BondLogger.logError("Bond is unreachable", err, "${element.fileName}:${element.lineNumber}")
                // While a save is showing the loading state, sync errors are not surfaced, so they
                // do not compete with the save's own error.
                if (baseLoadingLiveData.value != true) {
                    snackbarErrorLiveData.value =
                        err.bondErrorDescriptionOrNull ?: app.getString(R.string.bond_unreachable_message)
                }
            }))
    }

    private fun setDeviceInfo(activity: Activity) {

        // Drops pending shadow syncs so a late update cannot overwrite the form or show an error
        // while saving.
        compositeDisposable.clear()

        // Blank input ends the click silently, with no loading state shown.
        val name = sidekickInfo.name.nullIfBlank() ?: return
        val location = sidekickInfo.location.nullIfBlank() ?: return

        baseLoadingLiveData.value = true

        // If updateInfoIfNeeded completes empty because the name is taken, later steps and both
        // subscribe callbacks are skipped, so nothing navigates.
        compositeDisposable.add(provisionBondIfNeeded().flatMap {
            updateInfoIfNeeded(name, location)
        }.flatMap {
            // After the write, a fresh shadow is fetched. For non-MATE types, an absent sidekick
            // throws, which sends the chain to the error handler.
            BondHelper.getAndSyncShadow(bondID).toMaybe().map { shadow ->
                if (sidekickType == SidekickType.MATE) {
                    // Nothing to verify for MATE
                    return@map
                }

                if (shadow.sidekicks[sidekickID] == null) {
                    throw Exception("Sidekick not found on Bond after changing name & location")
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            AnalyticsHelper.logSetBondSidekickInfo(true, bondID, sidekickID, name, location)

            baseLoadingLiveData.value = false

            // MATE continues to channel technology selection; other types finish through
            // showSuccessScreen.
            if (sidekickType == SidekickType.MATE) {
                showChannelTechnologiesScreen(activity)
            } else {
                showSuccessScreen(activity)
            }
        }, { err ->
            baseLoadingLiveData.value = false

            AnalyticsHelper.logSetBondSidekickInfo(false, bondID, sidekickID, name, location)

            BondLogger.logError(err)

            snackbarErrorLiveData.value =
                err.bondErrorDescriptionOrNull ?: app.getString(R.string.failed_to_communicate_with_bond_make_sure_it_is_online)
        }))
    }

    private fun provisionBondIfNeeded(): Maybe<String> {

        // Provisioning runs only when the Bond's serial maps to the MATE type. The single empty
        // string is emitted so that the next flatMap runs; its value is never read.
        if (BondType.fromSerial(bondID) == BondType.MATE) {
            return HomesHelper.provisionBond(bondID).andThen(
                Maybe.just(
                    ""
                )
            )
        }

        return Maybe.just("")
    }

    private fun updateInfoIfNeeded(name: String, location: String): Maybe<Boolean> {
        // Example: if the shadow gave "Porch"/"Front" and the user changed nothing, this returns
        // true without any network call. For non-MATE types both regions stay null, so they
        // compare equal.
        if (existingInfo.name == name && existingInfo.location == location && existingInfo.complianceRegion == sidekickInfo.complianceRegion) {
            return Maybe.just(true)
        }

        return checkIfNameAlreadyInUse(name).flatMap { alreadyExists ->
            if (alreadyExists) {
                // postValue is used because this runs on the io scheduler. Returning empty ends
                // the chain with no success or error callback.
                baseLoadingLiveData.postValue(false)
                snackbarErrorLiveData.postValue(app.getString(sidekickType.nameAlreadyInUseError))
                Maybe.empty()
            } else {
                // Reasserts loading, since the name check may have run after another path posted
                // false.
                baseLoadingLiveData.postValue(true)

                // MATE writes name and location first, then the region only if one is chosen;
                // otherwise it emits true.
                if (sidekickType == SidekickType.MATE) {
                    BondSDK.communication.changeSidekickInfo(
                        bondID, sidekickID, name, location
                    ).flatMap {
                        sidekickInfo.complianceRegion?.let { complianceRegion ->
                            BondSDK.communication.changeComplianceRegion(
                                bondID, complianceRegion
                            )
                        } ?: Maybe.just(true)
                    }
                } else {
                    BondSDK.communication.changeSidekickInfo(
                        bondID,
                        sidekickID,
                        name,
                        location,
                    )
                }
            }
        }
    }

    private fun checkIfNameAlreadyInUse(name: String): Maybe<Boolean> {
        // Reads only the local database of active home Bonds, so names unknown to that cache are
        // not checked.
        return BondHelper.fetchActiveHomeBondsFromDB().map { bonds ->
            val sidekickNames = bonds.mapNotNull { bond ->
                if (sidekickType == SidekickType.MATE) {
                    // For MATE, only a sidekick with the same ID on other Bonds counts; this
                    // Bond's own entry is excluded.
                    return@mapNotNull if (bond.bondID != bondID) {
                        bond.sidekicks[sidekickID]?.name?.let { listOf(it) }
                    } else null
                } else {
                    // For other types, every sidekick on every active Bond counts except those
                    // with this sidekick's ID.
                    bond.sidekicks.values.filter { sidekick -> sidekick.id != sidekickID }
                        .mapNotNull { sidekick ->
                            sidekick.name
                        }
                }
            }.flatten()
            // The comparison ignores case and surrounding spaces, so " porch" matches "Porch".
            sidekickNames.map { it.lowercase().trim() }
                .contains(name.lowercase().trim())
        }
    }

    private fun showSuccessScreen(activity: Activity) {
        // Weather sensors go on to threshold setup; every other non-MATE type goes straight to
        // setup complete.
        if (sidekickType == SidekickType.WEATHER_SENSOR) {
            activity.startActivityForResult(
                SetThresholdActivity.buildIntent(activity, flowData), 0
            )
        } else {
            activity.startActivityForResult(
                SetupCompleteActivity.buildIntent(activity, flowData), 0
            )
        }

        // Disposed after navigating so that no pending work updates this screen while it is
        // hidden.
        compositeDisposable.clear()
    }

    private fun showChannelTechnologiesScreen(activity: Activity) {
        activity.startActivityForResult(
            ChannelTechnologiesActivity.buildIntent(
                activity, flowData
            ), 0
        )

        compositeDisposable.clear()
    }
}
