/*
 * Hosts a bottom-navigation dashboard whose tabs are fragments kept in a map keyed by menu item
 * ID, with only the active one shown. setupFragments builds a provider for each of five menu
 * slots: devices and settings are always present, and the three middle slots take groups, scenes
 * and schedules in that order when their feature flags allow. Each slot then gets its fragment
 * added, reused or removed, and the map and the menu item stay in step. Lifecycle callbacks and
 * tab changes tell fragments when they become active or hidden, and view-model LiveData drives the
 * settings badges.
 */
package io.brivenia.bondapp.modules.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityDashboardBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.dashboard.groups.GroupsFragment
import io.brivenia.bondapp.modules.dashboard.mydevices.MyDevicesFragment
import io.brivenia.bondapp.modules.dashboard.scenes.ScenesFragment
import io.brivenia.bondapp.modules.dashboard.settings.SettingsFragment
import io.brivenia.bondapp.modules.dashboard.skeds.SchedulesListFragment
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondapp.shared.helpers.FeatureFlagsHelper
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.ResultCodes

class DashboardActivity : BaseActivity(null), DashboardListener {

    companion object {
        /**
         * Builds a plain launch intent with no extras.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }
    }

    /**
     * Pairs a slot's identity, title and icon with a deferred builder, so a fragment is only built
     * when its slot has no matching fragment to reuse.
     */
    class FragmentProvider(
        val fragmentID: FragmentID,
        @StringRes val titleRes: Int,
        @DrawableRes val iconRes: Int,
        val builder: () -> DashboardFragment
    )

    /**
     * Unsynchronized lazy. The first access is setContentView in onCreate, which inflates the
     * layout.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        layoutInflater.run { ActivityDashboardBinding.inflate(layoutInflater) }
    }

    private var viewModel: DashboardViewModel? = null
    /**
     * Maps a menu item ID to the fragment shown for that tab.
     */
    private val fragments = ConcurrentHashMap<Int, DashboardFragment>()
    private var activeFragment: DashboardFragment? = null
    /**
     * Overwritten in onCreate: null without saved state, or the saved menu item ID. It is only
     * read when setupFragments must pick a new active fragment.
     */
    private var activeFragmentID: Int? = 0
    private var shouldShowSchedulesMenuEntry = false
    private var dialog: AlertDialog? = null

    /**
     * Per-setup markers, reset at the start of each setupFragments call, so each feature takes at
     * most one middle slot.
     */
    private var hasGroups = false
    private var hasScenes = false
    private var hasSchedules = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code reported when a scene was only partially saved
        if (resultCode == ResultCodes.SCENE_PARTIALLY_SAVED) {
            // This result is consumed here and never passed to super.
            viewModel?.onScenePartiallySaved()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the active tab's menu item ID, which onCreate reads back into activeFragmentID.
        activeFragment?.itemID?.let { itemID ->
            outState.putInt("activeFragment", itemID)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeFragmentID = savedInstanceState?.getInt("activeFragment")
        setContentView(binding.root)

        // The same instance also serves as the base class's view model.
        viewModel = ViewModelProvider(this).get(DashboardViewModel::class.java).also { vm ->
            baseViewModel = vm
        }
        viewModel?.setup(intent, this)
        setupView()
        // Observers come after setupView so the settings fragment is already in the map when the
        // badge LiveData delivers.
        registerObservers()
    }

    override fun onResume() {
        super.onResume()

        viewModel?.onResume(this)
        dialog?.dismiss()
        // Re-sends the active/hidden callbacks that onPause replaced with hidden for every
        // fragment.
        reloadOnlyActiveFragment()
    }

    override fun onPause() {
        // Every fragment, active or not, is told it is hidden while the activity is paused.
        for (fragment in fragments.values) {
            fragment.onFragmentHidden()
        }
        super.onPause()
    }

// region menu

    private fun reloadOnlyActiveFragment() {
        for (fragment in fragments.values) {
            if (fragment.itemID != activeFragment?.itemID) {
                fragment.onFragmentHidden()
                continue
            }
            // If this selection reaches changeFragment through the item listener, that call
            // returns early because the fragment is already active.
            fragment.itemID?.let { binding.navigationView.selectedItemId = it }
            fragment.onFragmentActive()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            AnalyticsHelper.logMenuTapped()
            viewModel?.menuTapped()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back first returns to the devices tab, and only leaves the activity from there.
        if (activeFragment?.itemID != R.id.devices_menu_item) {
            binding.navigationView.selectedItemId = R.id.devices_menu_item
            changeFragment(R.id.devices_menu_item)
        } else {
            super.onBackPressed()
        }
    }

// endregion

// region View Setup

    private fun setupView() {
        setSupportActionBar(binding.bottomAppBar)
        // Cleared so the bottom app bar behind it supplies the background.
        binding.navigationView.background = null
        setupFragments()
        binding.navigationView.setOnItemSelectedListener { item ->
            changeFragment(item.itemId)
        }
    }

    override fun reloadTabs() {
        setupFragments()
    }

    private fun setupFragments() {
        hasGroups = false
        hasScenes = false
        hasSchedules = false
        // The middle entries are evaluated in argument order, so the second slot gets the first
        // available feature. With groups off and scenes and schedules on: second is scenes, third
        // is schedules, fourth is null.
        val menuItemProviders = hashMapOf<Int, FragmentProvider?>(
            R.id.devices_menu_item to FragmentProvider(
                FragmentID.DEVICES, R.string.devices, R.drawable.ic_devices
            ) { MyDevicesFragment.newInstance(this, R.id.devices_menu_item) },
            R.id.second_menu_item to getFeatureFragmentProvider(R.id.second_menu_item),
            R.id.third_menu_item to getFeatureFragmentProvider(R.id.third_menu_item),
            R.id.fourth_menu_item to getFeatureFragmentProvider(R.id.fourth_menu_item),
            R.id.settings_menu_item to FragmentProvider(
                FragmentID.SETTINGS,
                R.string.settings,
                R.drawable.ic_settings
            ) { SettingsFragment.newInstance(this, R.id.settings_menu_item) }
        )
        // A null provider hides that menu item and drops any fragment in the slot.
        menuItemProviders.forEach { (itemID, fragmentProvider) ->
            fragmentProvider?.let { addFragmentIfNeeded(itemID, it) } ?: removeFragmentIfNeeded(
                itemID
            )
        }
        // Only set on first setup or when the current tab's fragment was removed, so a later
        // reloadTabs otherwise keeps the current tab. A saved ID with no fragment falls back to
        // the devices tab.
        if (activeFragment == null || fragments.values.none { it == activeFragment }) {
            activeFragment = activeFragmentID?.let { savedIntID ->
                fragments[savedIntID]
            } ?: fragments[R.id.devices_menu_item]
        }
        // Fragments just added by addFragmentIfNeeded start out visible, so this single
        // transaction hides every one except the active fragment. commitAllowingStateLoss does not
        // throw after state is saved, but the change may then be lost on restore.
        supportFragmentManager.beginTransaction().apply {
            for (fragment in fragments.values) {
                if (fragment == activeFragment) {
                    show(fragment)
                } else {
                    hide(fragment)
                }
            }
        }.commitAllowingStateLoss()
        activeFragment?.itemID?.let { binding.navigationView.selectedItemId = it }
        activeFragment?.analyticsName?.let { AnalyticsHelper.logScreen(it) }
    }

    /**
     * Checks are in fixed priority: groups, then scenes, then schedules. The has flags skip
     * features already placed in an earlier slot. The captured itemID tells the built fragment
     * which slot it occupies.
     */
    private fun getFeatureFragmentProvider(itemID: Int): FragmentProvider? {
        return when {
            !hasGroups && FeatureFlagsHelper.groupsAvailable -> {
                hasGroups = true
                FragmentProvider(
                    FragmentID.GROUPS, R.string.groups, R.drawable.ic_groups
                ) { GroupsFragment.newInstance(itemID) }
            }
            !hasScenes && FeatureFlagsHelper.scenesAvailable -> {
                hasScenes = true
                FragmentProvider(
                    FragmentID.SCENES, R.string.scenes, R.drawable.ic_scenes
                ) { ScenesFragment.newInstance(itemID) }
            }
            !hasSchedules && FeatureFlagsHelper.schedulesAvailable -> {
                hasSchedules = true
                FragmentProvider(
                    FragmentID.SCHEDULES, R.string.schedules, R.drawable.ic_schedules
                ) { SchedulesListFragment.newInstance(itemID) }
            }
            else -> {
                null
            }
        }
    }

    private fun addFragmentIfNeeded(
        menuID: Int, fragmentProvider: FragmentProvider
    ) {
        // -- Assign the right fragment for the menu item --
        // Sometimes the fragment is already set up, however it's hidden (not shown)
        val detachedFragments = supportFragmentManager.fragments.filterIsInstance<DashboardFragment>()
        // Reuses a fragment the manager already holds for this slot and feature, for example one
        // restored after recreation, without any transaction.
        val fragment =
            detachedFragments.find { it.itemID == menuID && it.fragmentID == fragmentProvider.fragmentID }
        if (fragment != null) {
            fragments[menuID] = fragment
        } else {
            // Only a fragment of the same feature in this slot is re-added. Otherwise the slot
            // switched features, so the old fragment is removed in the same transaction that adds
            // the new one.
            val previousFragment = fragments[menuID]
            // Reattach existing fragment if found
            previousFragment?.takeIf { it.fragmentID == fragmentProvider.fragmentID }
                ?.let { existingFragment ->
                    supportFragmentManager.beginTransaction().apply {
                        add(R.id.fragmentContainer, existingFragment)
                    }.commitAllowingStateLoss()
                } ?: run {
                // No matching fragment, create a new one and attach it
                val newFragment = fragmentProvider.builder()
                fragments[menuID] = newFragment

                // -- Attach the fragment to the new slot --
                // Remove previous fragment if present
                supportFragmentManager.beginTransaction().apply {
                    previousFragment?.let { existingFragment ->
                        remove(existingFragment)
                    }
                    add(R.id.fragmentContainer, newFragment)
                }.commitAllowingStateLoss()
            }
        }
        // The menu item's title and icon follow the provider, because a slot's feature can change
        // between setups.
        binding.navigationView.menu.findItem(menuID)?.also { menuItem ->
            menuItem.isVisible = true
            menuItem.isEnabled = true
            menuItem.setTitle(fragmentProvider.titleRes)
            menuItem.setIcon(fragmentProvider.iconRes)
        }
    }

    private fun removeFragmentIfNeeded(itemID: Int) {
        binding.navigationView.menu.findItem(itemID)?.also { menuItem ->
            menuItem.isVisible = false
        }
        // The fragment is matched by slot only, so it is removed whatever feature it held.
        fragments.remove(itemID)
        val detachedFragments = supportFragmentManager.fragments.filterIsInstance<DashboardFragment>()
        // Sometimes the fragment is still setup, however it's hidden (not shown)
        val fragment = detachedFragments.find { it.itemID == itemID }
        fragment?.let {
            supportFragmentManager.beginTransaction().apply {
                remove(it)
            }.commitAllowingStateLoss()
        }
    }

    private fun changeFragment(menuItemID: Int): Boolean {
        // The Boolean becomes the item listener's result: false for a slot with no fragment, so
        // the navigation view does not select it.
        fragments[menuItemID]?.let { newFragment ->
            AnalyticsHelper.logTabBarTapped(newFragment.analyticsName)
            if (newFragment == activeFragment) {
                return true
            }
            val itemsIDs = binding.navigationView.menu.children.map { it.itemId }.toList()
            // With no active fragment the old index is -1, so any tab slides in as if moving
            // forward.
            val oldIndex =
                activeFragment?.itemID?.let { activeFragmentItemID -> itemsIDs.indexOf(activeFragmentItemID) }
                    ?: -1
            val newIndex = itemsIDs.indexOf(newFragment.itemID)

            supportFragmentManager.beginTransaction().apply {
                // Direction follows menu position. From devices at index 0 to settings at index 4,
                // 4 > 0 gives slide_in with slide_out_left.
                if (newIndex > oldIndex) {
                    setCustomAnimations(R.anim.slide_in, R.anim.slide_out_left)
                } else { // (newIndex <= oldIndex)
                    setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out)
                }
                activeFragment?.let { hide(it) }
                show(newFragment)
            }.commitAllowingStateLoss()
            // The old fragment is told it is hidden before the reference moves, so it never misses
            // that callback.
            activeFragment?.onFragmentHidden()
            activeFragment = newFragment
            AnalyticsHelper.logScreen(newFragment.analyticsName)
            newFragment.onFragmentActive()
            return true
        }
        return false
    }

// endregion

// region Observers

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.shouldShowSchedulesLiveData?.observe(this) {
            shouldShowSchedulesMenuEntry = it
        }
        viewModel?.settingsBreadcrumbsLiveData?.observe(this) {
            when (it) {
                // The badge is only hidden if it already exists; getBadge does not create one.
                null, BadgeStyle.HIDDEN ->
                    binding.navigationView.getBadge(R.id.settings_menu_item)?.setVisible(false)
                BadgeStyle.ERROR, BadgeStyle.WARNING, BadgeStyle.NEW -> {
                    // Error, warning and new states share a numberless badge, colored by the
                    // style's badgeColor.
                    val badge = binding.navigationView.getOrCreateBadge(R.id.settings_menu_item)
                    badge.clearNumber()
                    badge.backgroundColor = getColor(it.badgeColor)
                    badge.setVisible(true)
                }
            }
        }
        // Only applied while the settings slot holds a SettingsFragment; other values are dropped.
        viewModel?.manageIntegrationsBreadcrumbsLiveData?.observe(this) {
            (fragments[R.id.settings_menu_item] as? SettingsFragment)?.integrationsBadge = it
        }
        viewModel?.batteryStatusBreadcrumbsLiveData?.observe(this) {
            (fragments[R.id.settings_menu_item] as? SettingsFragment)?.batteryStatusBadge = it
        }
    }

// endregion

// region Badges

    override fun updateBatteryStatusBadge() {
        // Delegates to the view model, whose batteryStatusBreadcrumbsLiveData then updates the
        // settings fragment.
        viewModel?.updateBatteryStatusBadge()
    }

// endregion
}
