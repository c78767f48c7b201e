/*
 * Holds the state of a create-home form, made of a trimmed name and a picked address with its
 * place data, and derives whether submitting is allowed and which name error to show. Each input
 * handler updates the state and then calls recomputeCanSubmit. As a result, canSubmitLiveData is
 * true only for a non-empty name within HomesHelper's length limit plus a non-empty address.
 * createHome returns at once unless that flag is true. Otherwise it sends the request off the main
 * thread and publishes the created Home, or an error message to the snackbar.
 */
package io.brivenia.bondapp.modules.homes.createhome

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.HomeOperation
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import io.brivenia.bondapp.shared.helpers.BackendErrorMessages
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.Home

class CreateHomeViewModel(app: Application) : BaseViewModel(app) {

    val createdHomeLiveData = MutableLiveData<Home>()
    val canSubmitLiveData = MutableLiveData(false)
    val nameErrorLiveData = MutableLiveData<String?>()

    private var name = ""
    private var address: String? = null
    private var googlePlacesData: JsonObject? = null
    /**
     * The last trimmed name that was checked, so the length error is re-evaluated only when the
     * trimmed value changes. For example, going from "Lake" to "Lake " trims to "Lake" again, so
     * the error is left as it was.
     */
    private var lastName: String? = null

    fun onNameChanged(value: String) {
        name = value.trim()
        if (name != lastName) {
            lastName = name
            nameErrorLiveData.value = if (HomesHelper.isHomeNameTooLong(name)) lengthError() else null
        }
        recomputeCanSubmit()
    }

    /**
     * Shows the length error without changing the name or the submit flag. The error stays until
     * onNameChanged receives a different trimmed name that fits.
     */
    fun onNameOverflowAttempted() {
        nameErrorLiveData.value = lengthError()
    }

    fun onAddressPicked(picked: AddressAutocompleteHelper.PickedAddress) {
        address = picked.address
        // The place data is built only from the picked coordinates, while the address text is kept
        // separately.
        googlePlacesData = AddressAutocompleteHelper.googlePlacesData(picked.latitude, picked.longitude)
        recomputeCanSubmit()
    }

    fun createHome() {
        // Guards against calls made while the form is invalid.
        if (canSubmitLiveData.value != true) return
        baseLoadingLiveData.value = true
        val disposable = HomesHelper.createHome(name, address, googlePlacesData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { home ->
                    baseLoadingLiveData.value = false
                    createdHomeLiveData.value = home
                    AnalyticsHelper.logHomeSuccess(HomeOperation.CREATE_HOME)
                },
                { err ->
                    BondLogger.logError(err)
                    baseLoadingLiveData.value = false
                    val message = BackendErrorMessages.message(app, err, R.string.create_home_error)
                    snackbarErrorLiveData.value = message.shown
                    AnalyticsHelper.logHomeError(HomeOperation.CREATE_HOME, err, message.english)
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun recomputeCanSubmit() {
        val addr = address
        // The length check is repeated here because the name error can be stale.
        canSubmitLiveData.value = name.isNotEmpty() && !addr.isNullOrEmpty() && !HomesHelper.isHomeNameTooLong(name)
    }

    /**
     * The message is formatted with the maximum number of code points allowed.
     */
    private fun lengthError(): String = app.getString(R.string.home_name_length_error, HomesHelper.HOME_NAME_MAX_CODE_POINTS)
}
