/*
 * Hosts the screen for picking which device a weather sensor event should drive, on top of the
 * shared actor-selection activity. A caller builds the launch intent with buildIntent, and
 * onCreate hands that intent to the view model, which reads the three extras back under the same
 * keys.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectdevices

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.selectdevice.BaseSelectActorsActivity
import io.brivenia.bondapp.shared.enums.Screens

class SelectWeatherSensorDevicesActivity
    : BaseSelectActorsActivity(Screens.SELECT_WEATHER_SENSOR_DEVICES) {

    // Created on first access, which also hands the instance to the base class through
    // baseViewModel.
    override val viewModel by lazy {
        ViewModelProvider(this).get(SelectWeatherSensorDevicesViewModel::class.java).also {
            baseViewModel = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Build view model data
        viewModel.setupWithIntent(intent)
    }

    companion object {

        fun buildIntent(
                context: Context,
                bondID: String,
                sidekickId: String,
                event: String
        ): Intent {
            val intent = BaseActivity.buildIntent(context, SelectWeatherSensorDevicesActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("sidekick_id", sidekickId)
            intent.putExtra("event", event)
            return intent
        }

    }

}
