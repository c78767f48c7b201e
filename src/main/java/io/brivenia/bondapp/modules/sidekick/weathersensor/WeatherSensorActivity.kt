/*
 * Shows one weather sensor's connection status and latest wind, rain and sunlight readings as a
 * sectioned list, and sends settings and threshold taps to WeatherSensorViewModel. onCreate builds
 * the view and registers the observer before handing the launch intent to the view model. Each
 * SensorInfo emission rebuilds every section in reloadItems and stops the refresh spinner.
 * onResume and pull-to-refresh both ask the view model for fresh data, and a SETTINGS_DELETED
 * result closes the screen.
 */
package io.brivenia.bondapp.modules.sidekick.weathersensor

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.enums.SunScale
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getLastMeasurement
import io.brivenia.bondapp.shared.extensions.onlineStatus
import io.brivenia.bondapp.shared.extensions.setupFlowBannerRes
import io.brivenia.bondapp.shared.extensions.statusMessageRes
import io.brivenia.bondapp.shared.extensions.getStatusTitleRes
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.dataclasses.WeatherSensorStatus
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.enums.ThresholdType

class WeatherSensorActivity : BaseActivity(Screens.WEATHER_SENSOR) {

    companion object {

        /**
         * Result code checked in onActivityResult whatever the request code; when it comes back,
         * the activity finishes and the base class never sees the result.
         */
        private const val SETTINGS_DELETED = 8251
        /**
         * Extra keys written by buildIntent; the whole intent is later passed to the view model in
         * setupWithIntent.
         */
        private const val PARAM_BOND_ID = "bond_id"
        private const val PARAM_SENSOR_ID = "sidekick_id"

        fun buildIntent(context: Context, bondID: String, sidekickID: String): Intent {
            val intent = Intent(context, WeatherSensorActivity::class.java)
            intent.putExtra(PARAM_BOND_ID, bondID)
            intent.putExtra(PARAM_SENSOR_ID, sidekickID)
            return intent
        }
    }

    private val adapter = CommonListAdapter()

    /**
     * Inflation needs the activity's layoutInflater, so it is deferred until onCreate first
     * touches binding.root.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityGenericListCollapsableBinding.inflate(layoutInflater)
    }

    lateinit var viewModel: WeatherSensorViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(WeatherSensorViewModel::class.java)
        // Gives BaseActivity the same view model instance this screen uses.
        baseViewModel = viewModel

        setupView()
        registerObservers()
        // Runs after registerObservers so the observer is already attached when the view model
        // starts from the intent.
        viewModel.setupWithIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == SETTINGS_DELETED) {
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so a refresh is requested on first launch and on every
        // return to this screen.
        viewModel.onRefreshData()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.weather_sensor_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.settings) {
            AnalyticsHelper.logWeatherSensorSettingsTapped()
            // Returning true marks the settings item as handled; any other item, such as the
            // toolbar back button, goes to the base class.
            viewModel.onSettingsClicked(this)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // The spinner is cleared on every emission, which covers refreshes started both by
        // pull-to-refresh and by onResume.
        viewModel.sensorInfoLiveData.observe(this) {
            reloadItems(it)
            binding.swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.breeze_pro)

        binding.bannerImageView.setImageResource(SidekickType.WEATHER_SENSOR.setupFlowBannerRes)
        binding.gradientOverlayView.visible()

        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(
            CommonItemDecoration(
                context = this
            )
        )

        binding.swipeRefreshLayout.isEnabled = true
        binding.swipeRefreshLayout.setOnRefreshListener {
            AnalyticsHelper.logPullToRefreshTriggered()
            viewModel.onRefreshData()
        }
    }

    /**
     * Builds two sections, connection status and then last measurement, and replaces the adapter's
     * content. When weatherSensor is null, every text is null or empty and each reading row is
     * disabled.
     */
    private fun reloadItems(info: WeatherSensorViewModel.SensorInfo) {
        val items = mutableListOf<List<CommonListItem>>()
        val sensor = info.weatherSensor
        
        val connectionStatusItems = mutableListOf<CommonListItem>()
        connectionStatusItems.add(
            CommonListItem.ConnectionStatus(
                title = getString(R.string.status),
                value = sensor?.statusMessageRes
                    ?.let { getString(it) },
                subtitle = sensor?.getStatusTitleRes(info.isRefreshing)
                    ?.let { getString(it) },
                isLoading = info.isRefreshing,
                onlineStatus = sensor?.onlineStatus
            )
        )
        // Stored as a separate list so the status row forms its own section.
        items.add(connectionStatusItems.toList())

        val infoItems = mutableListOf<CommonListItem?>()
        infoItems.add(
            CommonListItem.SectionTitle(
                title = getString(R.string.last_measurement)
            )
        )
        infoItems.add(
            CommonListItem.Info(
                title = getTitle(sensor?.status, ThresholdType.WIND),
                value = getValue(
                    sensor?.windLinks?.size,
                    sensor?.windSpeedMPH?.let { "$it ${getString(R.string.mph)}" }
                ),
                isEnabled = sensor?.isFeatureEnabled(ThresholdType.WIND) == true
            )
        )
        infoItems.add(
            CommonListItem.Info(
                title = getTitle(sensor?.status, ThresholdType.RAIN),
                value = getValue(
                    sensor?.rainLinks?.size,
                    sensor?.isRaining?.let { getString(if (it) R.string.raining else R.string.not_raining) }
                ),
                isEnabled = sensor?.isFeatureEnabled(ThresholdType.RAIN) == true
            )
        )
        infoItems.add(
            CommonListItem.Info(
                title = getTitle(sensor?.status, ThresholdType.SUNLIGHT),
                value = getValue(
                    sensor?.sunLinks?.size,
                    sensor?.sunLevel?.let { SunScale.fromInt(it)?.let { scale -> "$it - ${getString(scale.valueRes)}" } }
                ),
                isEnabled = sensor?.isFeatureEnabled(ThresholdType.SUNLIGHT) == true
            )
        )
        infoItems.add(
            CommonListItem.Info(
                title = getString(R.string.measured),
                value = sensor?.getLastMeasurement(this)
            )
        )
        // The button has no reading to show, so it stays enabled even when no sensor data is
        // loaded.
        infoItems.add(
            CommonListItem.Button(
                title = getString(R.string.set_thresholds),
                style = R.style.TransparentButton,
                callback = {
                    AnalyticsHelper.logWeatherSensorSetThresholdTapped()
                    viewModel.onSetThresholdsTapped(this)
                }
            )
        )

        // Drops any null entries before the section is handed to the adapter.
        items.add(infoItems.filterNotNull())

        // Assigning replaces all sections at once, so each emission fully redraws the list rather
        // than patching rows.
        adapter.sectionedItems = items
    }

    /**
     * Puts a coloured, italic " (Triggered)" suffix after the reading name when the sensor's
     * status value equals that type's triggeredValue. The when needs no else branch, so
     * ThresholdType has exactly these three cases. When nothing is triggered, both spans cover the
     * empty range from text.length to s.length.
     */
    private fun getTitle(status: WeatherSensorStatus?, type: ThresholdType): CharSequence {
        val text = when (type) {
            ThresholdType.WIND -> getString(R.string.wind_speed)
            ThresholdType.RAIN -> getString(R.string.rain_status)
            ThresholdType.SUNLIGHT -> getString(R.string.sunlight_intensity)
        }

        val triggered = if (status?.value == type.triggeredValue) " (${getString(R.string.triggered)})" else ""

        val s = SpannableString.valueOf("$text$triggered")
        s.setSpan(
            ForegroundColorSpan(getColor(R.color.azure)),
            text.length,
            s.length,
            0
        )
        s.setSpan(
            StyleSpan(Typeface.ITALIC),
            text.length,
            s.length,
            0
        )
        return s
    }

    /**
     * A null links count means no sensor data and gives an empty string, and zero links gives the
     * no-devices message. Otherwise the reading is shown, so 2 wind links and a speed of 12 give
     * "12 mph", and a missing reading gives an empty string.
     */
    private fun getValue(linksCount: Int?, value: String?): String {
        if (linksCount == null) return ""
        return if (linksCount > 0) value ?: "" else getString(R.string.no_devices_linked)
    }

}
