/*
 * Turns the success screen's intent extras into LiveData that the activity observes, filling in
 * fallback text where extras are missing. It also finishes the activity with a result code that
 * tells the caller to close the flow.
 */
package io.brivenia.bondapp.modules.commons.success

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import brivenia.io.bondcommons.extensions.nullIfBlank
import io.brivenia.bondapp.shared.constants.ResultCodes

class SuccessViewModel(app: Application) : BaseViewModel(app) {

    val screenTitleLiveData: MutableLiveData<String> = MutableLiveData()
    val titleLiveData: MutableLiveData<String> = MutableLiveData()
    val descriptionLiveData: MutableLiveData<String> = MutableLiveData()
    val buttonTitleLiveData: MutableLiveData<String> = MutableLiveData()
    val isSuccessLiveData: MutableLiveData<Boolean> = MutableLiveData()

    fun setupWithIntent(intent: Intent) {
        // A blank or missing screen title or title falls back to a string resource. The
        // description falls back to an empty string. The button title falls back only when it is
        // missing, so a blank button title is kept.
        screenTitleLiveData.value = intent.getStringExtra("screen_title")?.nullIfBlank() ?: app.getString(R.string.success)
        titleLiveData.value = intent.getStringExtra("title")?.nullIfBlank() ?: app.getString(R.string.success_exclamation)
        descriptionLiveData.value = intent.getStringExtra("description") ?: ""
        // If the extra is absent, the screen shows the success look.
        isSuccessLiveData.value = intent.getBooleanExtra("is_success", true)
        buttonTitleLiveData.value = intent.getStringExtra("button_title") ?: app.getString(R.string.done)

    }

    fun closeFlow(activity: Activity) {
        // Custom result code that tells the calling screen to close the flow
        activity.setResult(ResultCodes.CLOSE_FLOW)
        // setResult is called before finish so that the code reaches the calling screen.
        activity.finish()
    }

}
