/*
 * Ends the setup flow when done is pressed: the activity gets the CLOSE_FLOW result code for its
 * caller and then finishes.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.pendingbackgroundupdate

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.constants.ResultCodes

class PendingBackgroundUpdateViewModel(app: Application) : BaseViewModel(app) {
    fun onDoneClicked(activity: Activity) {
        activity.run {
            // The result is set before finish so that it is delivered to the activity that started
            // this one.
            setResult(ResultCodes.CLOSE_FLOW)
            finish()
        }
    }
}
