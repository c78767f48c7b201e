/*
 * Declares the hooks that the scene details screen calls from its rows and dialogs. Subclasses
 * must implement the actor, add-device and rename hooks. The schedule hooks default to doing
 * nothing, so a subclass that does not override them ignores schedule taps, toggles and deletions.
 */
package io.brivenia.bondapp.modules.scenes.base

import android.app.Activity
import android.app.Application
import io.brivenia.bondapp.modules.base.BaseViewModel
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule

abstract class BaseSceneViewModel(app: Application) : BaseViewModel(app) {
    abstract fun onAddDeviceOrGroupTapped(activity: Activity)
    open fun onAddScheduleTapped(activity: Activity) {}
    abstract fun onActorTapped(actor: BondActor, activity: Activity)
    open fun onScheduleTapped(schedule: BondSchedule, activity: Activity) {}
    open fun onScheduleDeleteTapped(activity: Activity, schedule: BondSchedule) {}
    open fun onScheduleSwitchToggled(schedule: BondSchedule, value: Boolean) {}
    abstract fun onRemoveActorTapped(activity: Activity, actor: BondActor)
    abstract fun onSceneNameChanged(name: String)
}
