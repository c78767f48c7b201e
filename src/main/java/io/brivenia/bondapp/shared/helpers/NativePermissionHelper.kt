/*
 * Wraps the Activity Result permission flow for a Fragment or activity. The constructor registers
 * a multiple-permissions launcher, and its result handler sorts denied permissions into
 * re-promptable and permanent ones. Each result goes first to the optional callback and then to a
 * PublishSubject. requestPermissions() turns that subject into a Single that opens the dialog when
 * subscribed.
 */
package io.brivenia.bondapp.shared.helpers

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class NativePermissionHelper(
    caller: ActivityResultCaller,
    callback: ((PermissionResult) -> Unit)? = null
) {
    private val permissionSubject = PublishSubject.create<PermissionResult>()
    /**
     * The launcher is registered during construction, so the helper must be created before the
     * caller reaches STARTED, as registerForActivityResult requires. permissionSubject is declared
     * first because results are pushed into it.
     */
    private val launcher: ActivityResultLauncher<Array<String>> = buildPermissionLauncher(caller, callback)

    fun clear() {
        launcher.unregister()
    }

    /**
     *
     * [NativePermissionHelper]'s constructor takes a [caller] and an optional [callback].
     * A [Fragment] or [ComponentActivity] may be used as the [caller], which is an [ActivityResultCaller].
     *
     * It presents a permission dialogue to the the user and emits the results. They can be observed
     * by providing a [callback] function or subscribing to the [requestPermissions] return value.
     */
    private fun buildPermissionLauncher(
        caller: ActivityResultCaller,
        callback: ((PermissionResult) -> Unit)?
    ): ActivityResultLauncher<Array<String>> {
        val resultContract = ActivityResultContracts.RequestMultiplePermissions()
        val onResult: (grantMap: MutableMap<String, Boolean>) -> Unit = { grantMap ->
            val noPermissionRequested = grantMap.isEmpty()

            val permanentDenials: MutableList<String> = mutableListOf()
            val stillRepromptable: MutableList<String> = mutableListOf()
            grantMap.forEach { (name, didGrant) ->
                if (!didGrant) {
                    // A denied permission with no rationale to show is treated as permanently
                    // denied. Callers that are neither a Fragment nor a ComponentActivity always
                    // count as re-promptable.
                    val canReprompt = when (caller) {
                        is Fragment -> caller.shouldShowRequestPermissionRationale(name)
                        is ComponentActivity -> ActivityCompat.shouldShowRequestPermissionRationale(caller, name)
                        else -> true
                    }
                    val list = if (canReprompt) stillRepromptable else permanentDenials
                    list.add(name)
                }
            }

            val permissionSatisfied = permanentDenials.isEmpty() && stillRepromptable.isEmpty() && !noPermissionRequested

            val result = PermissionResult(
                permissionSatisfied,
                stillRepromptable,
                permanentDenials,
                noPermissionRequested
            )
            callback?.invoke(result)
            permissionSubject.onNext(result)
        }
        return caller.registerForActivityResult(resultContract, onResult)
    }

    fun requestPermissions(permissions: Array<String>): Single<PermissionResult> {
        // PublishSubject does not replay, so the subject is subscribed before doOnSubscribe opens
        // the dialog. Each subscription starts a new request and takes only the first result.
        val single = permissionSubject.take(1).singleOrError()
        val launchPermissions: (Disposable) -> Unit = {
            launcher.launch(permissions)
        }
        return single.doOnSubscribe(launchPermissions)
    }
}
