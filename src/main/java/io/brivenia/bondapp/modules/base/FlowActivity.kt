package io.brivenia.bondapp.modules.base

import android.content.Intent

import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * BaseActivity that should be used by all sub-flows. A flow is defined as any sequence of screens that users
 * navigate from one to another until they finish whatever they started doing and are redirected back to some home
 * state or have to start the flow all over again.
 *
 * Sub-flows should always override the finish command and if children screens that are part of the flow need to
 * finish the entire flow, use finishAndCloseFlow() from above screens.
 *
 * NB: With this, any children activity CANNOT use startActivityForResults() with any intents that has parent-child
 * relationships because the resulting onActivity() handlers will shadow the ones below. Children activities launched
 * on behalf of the current flow will make sense to use results because they belong to a deeper stack but things from
 * the above screens should be avoided.
 */
open class FlowActivity(screenName: Screens) : BaseActivity(screenName) {

    /**
     * requestCode is ignored, so any child returning 676 finishes this activity with 676 too. The
     * code then passes down through each FlowActivity in the stack.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If anything higher thought to finish this flow, pass on the news all the way down via the parent results
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            finishAndCloseFlow()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The result is set before finish() so the caller receives it.
     */
    fun finishAndCloseFlow() {
        // 676 is the result code that closes the whole flow
        setResult(ResultCodes.CLOSE_FLOW)
        finish()
    }

}
