/*
 * Routes loading, dialog, snackbar, close-screen and pending-changes signals from a view model to
 * the hosting activity, which must be a BaseActivity for most of them to take effect. A subclass
 * first obtains its view model through getViewModel, which stores it in baseViewModel.
 * registerObservers then subscribes to that model's LiveData with viewLifecycleOwner, so it must
 * run after getViewModel and while a view exists. Screen analytics are logged on each resume, and
 * RxJava subscriptions collected in compositeDisposable are cleared on destroy.
 */
package io.brivenia.bondapp.modules.base

import android.app.Dialog
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setDefaultNewActivityTransition
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

open class BaseFragment(contentLayoutId: Int, protected var screen: Screens?, var autoLogScreen: Boolean = true) :
    Fragment(contentLayoutId) {

    protected val compositeDisposable = CompositeDisposable()
    private var analyticsUpTapped = false
    /**
     * Computed once at construction from the constructor's screen, so reassigning screen later
     * does not change the name logged in onResume.
     */
    open var analyticsName: String? = getScreenDescription()
    private var snackbar: Snackbar? = null

    private fun getScreenDescription(): String? {
        screen?.run {
            return description
        }
        return null
    }

    protected var baseViewModel: BaseViewModel? = null

    /**
     * Inside this extension, this is the receiver fragment, so the model is scoped to whichever
     * fragment it is called on, while baseViewModel is set on this BaseFragment; a later call
     * replaces it.
     */
    protected inline fun <reified T : BaseViewModel> Fragment.getViewModel(): T {

        val viewModel = ViewModelProvider(this).get(T::class.java)
        baseViewModel = viewModel

        return viewModel
    }

    /**
     * The default transition is applied to the hosting activity, so it is skipped when the
     * fragment is detached.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        activity?.setDefaultNewActivityTransition()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        activity?.setDefaultNewActivityTransition()
    }

    /**
     * Takes the first child of android.R.id.content inside this fragment's own view, falls back to
     * the hosting BaseActivity's rootView, and returns null if neither exists.
     */
    fun getRootView(): View? {
        val contentView = view?.findViewById<ViewGroup>(android.R.id.content)
        val rootView = contentView?.getChildAt(0)
        return rootView
            ?: (activity as? BaseActivity)?.rootView
    }

    fun getBaseLoading(): Dialog? {
        return (activity as? BaseActivity)?.baseLoading
    }

    fun getBaseDialog(): Dialog? {
        return (activity as? BaseActivity)?.baseDialog
    }

    fun setBaseDialog(dialog: Dialog?) {
        (activity as? BaseActivity)?.baseDialog = dialog
    }

    protected open fun registerObservers() {
        // Loading and message values are asserted non-null before use; the error message is passed
        // through as emitted.
        baseViewModel?.baseLoadingLiveData?.observe(viewLifecycleOwner) { show -> showBaseLoading(show!!) }
        baseViewModel?.snackbarErrorLiveData?.observe(viewLifecycleOwner) { message -> showErrorInSnackbar(message) }
        baseViewModel?.snackbarMessageLiveData?.observe(viewLifecycleOwner) { message -> showMessageInSnackbar(message!!) }
        baseViewModel?.closeScreenLiveData?.observe(viewLifecycleOwner) {
            activity?.finish()
        }
        baseViewModel?.baseDialogMessageLiveData?.observe(viewLifecycleOwner) { message -> showDialogMessage(message) }
        baseViewModel?.leaveWithPendingChangesLiveData?.observe(viewLifecycleOwner) {
            // A host that is not a BaseActivity is reported to the logger rather than failing,
            // here and in the two methods below.
            val activity = activity
            if (activity is BaseActivity) {
                activity.showLeaveWithPendingChangesDialog()
            } else {
                val errorMessage = "Activity is not BaseActivity!"
                BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage))
            }
        }
    }

    fun showBaseLoading(show: Boolean) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.showBaseLoading(show)
        } else {
            val errorMessage = "Activity is not BaseActivity!"
            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage))
        }
    }

    fun showDialogMessage(message: String?) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.showDialogMessage(message)
        } else {
            val errorMessage = "Activity is not BaseActivity!"
            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage))
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including a return from another activity, so the same screen can
        // be logged many times.
        if (autoLogScreen) {
            AnalyticsHelper.logScreen(analyticsName)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes current subscriptions but keeps the container usable.
        compositeDisposable.clear()
    }

    open fun showErrorInSnackbar(message: String) {
        // The previous snackbar is dismissed even when no root view is found, leaving nothing
        // shown in that case.
        snackbar?.dismiss()

        val rootView = getRootView()
        if (rootView == null) {
            val errorMessage =  "No rootView for snackbar!"
            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage))
            return
        }

        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
        snackbar?.show()

        // Only error banners are sent to analytics; showMessageInSnackbar logs nothing.
        AnalyticsHelper.logUiErrorBanner(message)
    }

    open fun showMessageInSnackbar(message: String) {
        snackbar?.dismiss()

        val rootView = getRootView()
        if (rootView == null) {
            val errorMessage = "No rootView for snackbar!"
            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage))
            return
        }

        snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
        snackbar?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button is consumed here and handled as a back press by the activity, so super
            // never sees it.
            android.R.id.home -> {
                analyticsUpTapped = true
                activity?.onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
