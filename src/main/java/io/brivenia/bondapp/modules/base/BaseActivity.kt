/*
 * Base activity that screens extend to share view-model-driven UI, toolbar back or close handling,
 * analytics logging and navigation-bar padding. A subclass gets its view model through
 * getViewModel, which stores it in baseViewModel, and then calls registerObservers so the model's
 * LiveData signals show loading, snackbars, dialogs or close the screen. onCreate reads the
 * close-button flag from the launching intent, and onPostCreate applies bottom insets once the
 * content view exists. baseDialog is one slot shared by every dialog here. analyticsUpTapped
 * carries the up-button tap from onOptionsItemSelected to onBackPressed.
 */
package io.brivenia.bondapp.modules.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.dashboard.DashboardActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.findViewByIDOrNull
import io.brivenia.bondapp.shared.extensions.getTileTextColor
import io.brivenia.bondapp.shared.extensions.setDefaultNewActivityTransition
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

open class BaseActivity(screen: Screens?) : AppCompatActivity() {

    companion object {
        /**
         * Puts the extra that onCreate reads back into showBackAsClose; when the extra is absent
         * the flag is false.
         */
        fun buildIntent(context: Context, activityClass: Class<*>, showBackAsClose: Boolean = false) = Intent(context, activityClass).apply {
            putExtra("show_back_as_close", showBackAsClose)
        }
    }

    private var baseToolbar: Toolbar? = null
    /**
     * Set only by a home (up) tap and reset in onBackPressed, so each back event is logged once as
     * either up or back.
     */
    private var analyticsUpTapped = false
    /**
     * showDialogMessage and showSafetyWarningDialog dismiss whatever this holds before replacing
     * it; showLeaveWithPendingChangesDialog only replaces the reference.
     */
    var baseDialog: Dialog? = null

    protected val compositeDisposable = CompositeDisposable()
    var baseLoading: Dialog? = null
    private var snackbar: Snackbar? = null
    var baseViewModel: BaseViewModel? = null

    var lastInsets: WindowInsetsCompat? = null
    var insetsCallbacksRegistered = false

    /**
     * Root of the layout passed to setContentView; it is null before content is set, and the
     * snackbar methods then report an error instead of showing anything.
     */
    val rootView: View?
        get() = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
    protected var screen = screen
    private val screenDescription: String?
        get() = screen?.description
    /**
     * Taken from the screen's description at construction and logged in every onResume; it is null
     * when no screen is given.
     */
    open var analyticsName = screenDescription

    open var showBackAsClose = false // show close (X) button instead of arrow back button
    var hideKeyBoardWhenDisplayingLoading = true

    /**
     * Must run before registerObservers, because every observer there goes through baseViewModel
     * and does nothing while it is null; each call replaces the stored model.
     */
    protected inline fun <reified T : BaseViewModel> AppCompatActivity.getViewModel(): T {
        val model = ViewModelProvider(this).get(T::class.java)
        baseViewModel = model
        return model
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Overwrites any value a subclass set earlier, and falls back to false when the intent
        // lacks the extra.
        showBackAsClose = intent.getBooleanExtra("show_back_as_close", false)
    }

    /**
     * Will do [super.startActivity] and set default transitions.
     */
    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        setDefaultNewActivityTransition()
    }

    /**
     * Will do [super.startActivityForResult] and set default transitions.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        setDefaultNewActivityTransition()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after the subclass's onCreate, so the views searched for padding already exist.
        addExtraBottomPaddingIfNeeded()
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        // Kept so the close icon can be chosen from this toolbar's title text color.
        baseToolbar = toolbar
    }

    private fun isDarkToolbar(): Boolean {
        // True when the title color is not dark; false when there is no toolbar or no color.
        return baseToolbar?.getTileTextColor()?.let{ color ->
            !isColorDark(color)
        } ?: false
    }

    /**
     * A light title color gets ic_close, otherwise ic_close_black.
     */
    private fun getCloseButtonDrawable(): Int {
        if(isDarkToolbar()){
            return R.drawable.ic_close;
        }
        return R.drawable.ic_close_black
    }

    private fun isColorDark(color: Int): Boolean {
        // Weighted luminance: white (255,255,255) gives darkness 0, black gives 1, and gray 128
        // gives about 0.498, which is not dark.
        val darkness = 1 - ((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255)
        return darkness >= 0.5
    }

    /**
     * Observers are tied to this activity's lifecycle; overrides must call super to keep these
     * shared reactions.
     */
    @CallSuper
    protected open fun registerObservers() {
        baseViewModel?.baseLoadingLiveData?.observe(this, Observer(::showBaseLoading))
        baseViewModel?.snackbarErrorLiveData?.observe(this, Observer(::showErrorInSnackbar))
        baseViewModel?.snackbarMessageLiveData?.observe(this, Observer(::showMessageInSnackbar))
        baseViewModel?.closeScreenLiveData?.observe(this, Observer { finish() })
        baseViewModel?.baseDialogMessageLiveData?.observe(this, Observer(::showDialogMessage))
        baseViewModel?.leaveWithPendingChangesLiveData?.observe(this, Observer { showLeaveWithPendingChangesDialog() })
        // True shows the warning; false dismisses whatever dialog currently sits in baseDialog.
        baseViewModel?.safetyWarningLiveData?.observe(this, Observer { showWarning ->
            if (showWarning) showSafetyWarningDialog() else baseDialog?.dismiss()
        })
    }


    fun showBaseLoading(show: Boolean) {
        if (show) {
            // A new dialog is built only when none is showing, so repeated true signals never
            // stack loading dialogs.
            if (baseLoading == null || (baseLoading?.isShowing != true)) {
                baseLoading = Dialog(this, R.style.LoadingDialogTheme).apply {
                    setContentView(R.layout.view_loading_dialog)
                    setCancelable(false)
                    // With the flag off, the window neither takes focus nor blocks outside
                    // touches, so the keyboard stays open behind the loader.
                    if (!hideKeyBoardWhenDisplayingLoading) {
                        window?.addFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        )
                    }
                    show()
                }
            }
        } else {
            baseLoading?.dismiss()
        }
    }

    fun showDialogMessage(message: String?) {
        baseDialog?.dismiss()
        baseDialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onBackPressed() {
        // Reports UP_BUTTON only when this back came from the home tap in onOptionsItemSelected.
        AnalyticsHelper.logBackTapped(if (analyticsUpTapped) AnalyticsEventTypes.UP_BUTTON else AnalyticsEventTypes.BACK_BUTTON)
        analyticsUpTapped = false
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.logScreen(analyticsName)
    }

    override fun finish() {
        // The view model is notified before finishing, and the exit animation is set after
        // super.finish.
        baseViewModel?.onActivityFinish()
        super.finish()
        overridePendingTransition(R.anim.animation_left_to_middle, R.anim.animation_middle_to_right)
    }

    override fun onDestroy() {
        // clear disposes all subscriptions but leaves the container reusable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    open fun showBackButton() {
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // With the close flag, the icon depends on toolbar text color; otherwise passing null
        // restores the theme's default arrow.
        if (showBackAsClose) {
            supportActionBar?.setHomeAsUpIndicator(getCloseButtonDrawable())
            supportActionBar?.setHomeActionContentDescription(R.string.close_screen)
        } else {
            supportActionBar?.setHomeAsUpIndicator(null)
            supportActionBar?.setHomeActionContentDescription(R.string.button_back)
        }
    }

    open fun setAppBarStyle(isDark: Boolean) {
        setTheme(if (isDark) R.style.BondCollapsingToolbarTheme_Dark else R.style.BondCollapsingToolbarTheme_White)
        // Only the close icon is refreshed here, because its drawable depends on the toolbar title
        // color.
        if (showBackAsClose)
            supportActionBar?.setHomeAsUpIndicator(getCloseButtonDrawable())
    }

    @CallSuper
    open fun showErrorInSnackbar(message: String) {
        snackbar?.dismiss()
        // Replaces any visible snackbar; without a root view, the error is reported with a
        // file:line location taken from a fresh stack trace.
        rootView?.let { v ->
            snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG)
            snackbar?.show()
            AnalyticsHelper.logUiErrorBanner(message)
        } ?: BondLogger.reportError(
            "No rootView for snackbar!",
            LoggerFakeException("No rootView for snackbar!"),
            Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
        )
    }

    @CallSuper
    open fun showMessageInSnackbar(message: String) {
        snackbar?.dismiss()
        // Same flow as showErrorInSnackbar but without logging an error banner.
        rootView?.let { view ->
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            snackbar?.show()
        } ?: BondLogger.reportError(
            "No rootView for snackbar!",
            LoggerFakeException("No rootView for snackbar!"),
            Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            analyticsUpTapped = true
            // When this activity is the last one in its task, up opens the dashboard and finishes
            // this screen instead of leaving the app; the dashboard itself just goes back.
            if (isTaskRoot && this !is DashboardActivity) {
                startActivity(DashboardActivity.buildIntent(this))
                finish()
            } else
                onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        // Logs only overflow menus opened from the support action bar.
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) AnalyticsHelper.logOverflowMenuTapped()
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Confirm runs the given callback, or finishes the activity when none is passed; cancel only
     * closes the dialog.
     */
    fun showLeaveWithPendingChangesDialog(callback: (() -> Unit)? = null) {
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.discard_changes)
            .setMessage(R.string.discard_changes_message)
            .setNegativeButton(R.string.confirm) { _, _ ->
                AnalyticsHelper.logLeaveTapped()
                if (callback != null) callback() else finish()
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    fun showSafetyWarningDialog() {
        baseDialog?.dismiss()
        baseDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.safety_warning)
            .setMessage(R.string.safety_warning_description)
            .setPositiveButton(R.string.confirm) { _, _ ->
                AnalyticsHelper.logConfirmTapped()
                // The view model receives this activity along with the confirmation.
                baseViewModel?.onSafetyWarningConfirmed(this)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
                baseViewModel?.onSafetyWarningDismissed()
            }
            .create()
        baseDialog?.show()
    }

    /**
     * Adds extra bottom padding for the navigation bar to the given view, or to the first
     * default scrolling view (swipe refresh, scroll or recycler view) found in this activity.
     */
    protected fun addExtraBottomPaddingIfNeeded(viewId: Int? = null) {
        // Below SDK 36, no padding is changed.
        if (Build.VERSION.SDK_INT < 36) {
            return
        }

        // An explicit viewId wins; otherwise the first match among the swipe refresh, scroll and
        // recycler views is used, and nothing happens if none exists.
        val targetViewToApplyInsets: View? = viewId
            ?.let { findViewByIDOrNull(it) }
            ?: findViewByIDOrNull(R.id.swipeRefreshLayout)
            ?: findViewByIDOrNull(R.id.scrollView)
            ?: findViewByIDOrNull(R.id.recyclerView)

        if (targetViewToApplyInsets != null) {
            ViewCompat.setOnApplyWindowInsetsListener(targetViewToApplyInsets) { v, insets ->
                val navigationBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

                // The first dispatch stores the view's own bottom padding in a tag, so later
                // dispatches add to it instead of piling up: padding 16 with a 48 bar stays 64,
                // not 64 then 112.
                val originalPaddingBottom = (v.getTag(R.id.tag_original_padding_bottom) as? Int)
                    ?: v.paddingBottom.also { v.setTag(R.id.tag_original_padding_bottom, it) }

                // While the keyboard is visible, or the bar has no bottom height, the padding is
                // left as it is.
                if (!imeVisible) {
                    if (navigationBar.bottom > 0) {
                        v.setPadding(
                            v.paddingLeft,
                            v.paddingTop,
                            v.paddingRight,
                            originalPaddingBottom + navigationBar.bottom
                        )
                    }
                }
                // Insets are returned unconsumed, so child views still receive them.
                insets
            }
            // Forces an inset dispatch so the listener runs right away instead of waiting for the
            // next layout change.
            ViewCompat.requestApplyInsets(targetViewToApplyInsets)
        }
    }
}
