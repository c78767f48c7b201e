/*
 * Screen for choosing the action a weather sensor threshold triggers, built on the shared
 * select-actions base. Callers open it through buildIntent, which packs the bond, actor, sidekick
 * and threshold event into extras. The view model is created lazily and handed to the base as
 * baseViewModel.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.selectactions

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.base.selectactions.BaseSelectActionsActivity
import io.brivenia.bondapp.shared.enums.Screens

import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.enums.ThresholdType

class SelectWeatherSensorActionsActivity : BaseSelectActionsActivity(Screens.SELECT_WEATHER_SENSOR_ACTIONS) {

    override val titleRes = R.string.triggered_action
    /**
     * baseViewModel is assigned only when this lazy value is first read, so it stays unset until
     * then.
     */
    override val viewModel: SelectWeatherSensorActionsViewModel by lazy {
        val vm = ViewModelProvider(this).get(SelectWeatherSensorActionsViewModel::class.java)
        baseViewModel = vm
        vm
    }

    companion object {

        fun buildIntent(context: Context, bondID: String, sidekickId: String, actorID: ActorID, thresholdType: ThresholdType): Intent =
            BaseActivity.buildIntent(context, SelectWeatherSensorActionsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("actor_id", actorID)
                putExtra("sidekick_id", sidekickId)
                // Only the threshold's event value is stored, not the ThresholdType itself.
                putExtra("event", thresholdType.event)
            }
    }
}
