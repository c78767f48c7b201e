/*
 * Runs the weather-sensor threshold screen of the add-device flow, where the user switches wind,
 * rain and sunlight detection on or off, sets wind and sunlight thresholds with sliders, tests a
 * trigger and manages the devices linked to each detection. onCreate inflates the layout, wires up
 * the list and the continue button, subscribes to the view model's sensor LiveData, and only then
 * hands the launch intent to the view model. Every sensor emission rebuilds all list sections from
 * scratch. Taps on toggles, sliders, rows, thumbnails and the unlink dialog log an analytics event
 * and call the view model, so the list changes only when the view model emits a new sensor.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.enums.SunScale
import io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.enums.WindScale
import io.brivenia.bondapp.modules.commons.lists.common.CommonItemDecoration
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.animateListChanges
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.nameOrId
import io.brivenia.bondapp.shared.extensions.getNameRes
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SidekickEventLink
import brivenia.io.bondcommons.dataclasses.WeatherSensor
import brivenia.io.bondcommons.enums.ThresholdType

/**
 * Passes Screens.SET_THRESHOLDS to the shared add-device base class, which also supplies
 * getViewModel, showBackButton and the dialog field used below.
 */
class SetThresholdActivity : AddDeviceActivity(Screens.SET_THRESHOLDS) {
    /**
     * Uses lazy with NONE because the binding is first touched in onCreate on the main thread, so
     * it needs no locking; it must not be read before the activity has a layoutInflater.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListCollapsableBinding.inflate(layoutInflater) }
    /**
     * Assigned in onCreate before the observers are registered, since both they and every list
     * callback read it; any access before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SetThresholdViewModel

    companion object {

        fun buildIntent(context: Context, flowData: DeviceAddFlowData, isSetupFlow: Boolean = true): Intent {
            val intent = Intent(context, SetThresholdActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("is_setup_flow", isSetupFlow)
            return intent
        }
    }

    /**
     * Created once per activity; reloadItems replaces its sectionedItems on each emission instead
     * of creating a new adapter.
     */
    private var adapter = CommonListAdapter()
    /**
     * Holds the last non-null sensor name and keeps the literal default until a named sensor
     * arrives.
     */
    private var sensorName: String = "Breeze Pro"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Runs before setupView and registerObservers because both go on to use viewModel, and the
        // intent is passed to setupWithIntent last so it reaches a view model whose observer is
        // already attached.
        viewModel = getViewModel<SetThresholdViewModel>()
        setupView(intent.getBooleanExtra("is_setup_flow", true))
        registerObservers()
        viewModel.setupWithIntent(intent = intent)
    }

    override fun onResume() {
        super.onResume()
        // Forwards every return to the foreground to the view model, not just the first start.
        viewModel.onResume()
    }

    private fun setupView(isSetupFlow: Boolean) {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setTitle(getString(R.string.set_thresholds))
        binding.recyclerView.adapter = adapter
        binding.recyclerView.animateListChanges(false)
        binding.recyclerView.addItemDecoration(CommonItemDecoration(context = this, bottomButton = binding.bottomButton))
        // Outside the setup flow the button is GONE, so onContinueButtonTapped can't be reached
        // from this screen.
        binding.bottomButton.visibility = if (isSetupFlow) View.VISIBLE else View.GONE
        binding.bottomButton.isEnabled = true
        binding.bottomButton.contentDescription = "Continue Button"
        binding.bottomButton.text = getString(R.string.button_continue)
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel.onContinueButtonTapped(activity = this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.weatherSensorLiveData.observe(this) { weatherSensor ->
            sensorName = weatherSensor.name ?: sensorName
            // The whole list is rebuilt for every emitted sensor, including emissions caused by
            // this screen's own toggles and sliders.
            reloadItems(weatherSensor = weatherSensor)
        }
    }

    /**
     * Builds four sections in a fixed order: the intro header, then wind, rain and sunlight. Each
     * detection section starts with its toggle, and its details are added only while that feature
     * is on. For example, with wind on and two wind links, the wind section has 1 toggle + 1
     * slider + 1 test row + 1 header + 2 thumbnails + 1 add action = 7 items, and with rain off
     * the rain section is just its toggle.
     */
    private fun reloadItems(weatherSensor: WeatherSensor) {
        val sections = mutableListOf<List<CommonListItem>>()

            // The header carries a link callback, so tapping its link logs an event and opens the
            // learn-more flow through the view model.
            val introCopy = getText(R.string.set_threshold_header)
            val introTapAction = {
                AnalyticsHelper.logWeatherSensorSetThresholdLearnMoreTapped()
                viewModel.onLearnMoreTapped(activity = this)
            }
            val introSections = listOf(
                CommonListItem.Header(
                    title = introCopy,
                    linkCallback = introTapAction,
                )
            )
            sections.add(introSections)


        val windSection: MutableList<CommonListItem> = mutableListOf()
        windSection.addAll(listOf(buildToggleItem(thresholdType = ThresholdType.WIND, weatherSensor = weatherSensor)))
        // Gating on isFeatureEnabled means switching a toggle off hides the slider, test row and
        // links on the next rebuild; the toggle itself is always shown.
        if (weatherSensor.isFeatureEnabled(thresholdType = ThresholdType.WIND)) {
            windSection.addAll(
                buildLinkedSection(
                    thresholdType = ThresholdType.WIND,
                    weatherSensor = weatherSensor,
                    slider = CommonListItem.Slider(
                        title = "${getThreshold(thresholdType = ThresholdType.WIND)} (${getString(R.string.mph)})",
                        subtitle = weatherSensor.windSpeedMPH?.let { windSpeed ->
                            val mphCopy = getString(R.string.mph)
                            // With windSpeedMPH = 12, the subtitle reads "<last measurement>: 12
                            // (<mph>) - <scale label for 12>". If windSpeedMPH is null, the
                            // subtitle is null and the slider shows no measurement.
                            return@let "${getString(R.string.last_measurement)}: $windSpeed ($mphCopy) - ${WindScale.fromInt(windSpeed)?.let { getString(it.valueRes) }}"
                        },
                        minValue = weatherSensor.minWindThresholdMPH,
                        maxValue = weatherSensor.maxWindThresholdMPH,
                        step = 1,
                        isEnabled = weatherSensor.isWindEnabled,
                        value = weatherSensor.safeWindThresholdMPH,
                        callback = {
                            AnalyticsHelper.logWeatherSensorSliderUpdated(ThresholdType.WIND)
                            viewModel.onSliderUpdated(thresholdType = ThresholdType.WIND, value = it)
                        },
                    ),
                )
            )
        }
        sections.add(windSection)

        val rainSection: MutableList<CommonListItem> = mutableListOf()
        rainSection.addAll(listOf(buildToggleItem(thresholdType = ThresholdType.RAIN, weatherSensor = weatherSensor)))
        if (weatherSensor.isFeatureEnabled(thresholdType = ThresholdType.RAIN)) {
            // Rain gets no slider, so its linked section starts directly with the test-trigger
            // row.
            rainSection.addAll(buildLinkedSection(thresholdType = ThresholdType.RAIN, weatherSensor = weatherSensor),)
        }
        sections.add(rainSection)

        val sunlightSection: MutableList<CommonListItem> = mutableListOf()
        sunlightSection.addAll(listOf(buildToggleItem(thresholdType = ThresholdType.SUNLIGHT, weatherSensor = weatherSensor)))
        if (weatherSensor.isFeatureEnabled(thresholdType = ThresholdType.SUNLIGHT)) {
            sunlightSection.addAll(
                buildLinkedSection(
                    thresholdType = ThresholdType.SUNLIGHT,
                    weatherSensor = weatherSensor,
                    slider = CommonListItem.Slider(
                        title = getThreshold(thresholdType = ThresholdType.SUNLIGHT),
                        subtitle = weatherSensor.sunLevel?.let { sunLevel ->
                            return@let "${getString(R.string.last_measurement)}: $sunLevel - ${SunScale.fromInt(sunLevel)?.let { getString(it.valueRes) }}"
                        },
                        minValue = weatherSensor.minSunlightThreshold,
                        maxValue = weatherSensor.maxSunlightThreshold,
                        step = 1,
                        isEnabled = weatherSensor.isSunEnabled,
                        value = weatherSensor.safeSunThreshold,
                        callback = { value ->
                            viewModel.onSliderUpdated(thresholdType = ThresholdType.SUNLIGHT, value = value)
                            AnalyticsHelper.logWeatherSensorSliderUpdated(ThresholdType.SUNLIGHT)
                        },
                    ),
                )
            )
        }
        sections.add(sunlightSection)

        // All sections are swapped into the adapter in one assignment after being fully built.
        adapter.sectionedItems = sections
    }

    /**
     * The toggle state mirrors isFeatureEnabled for the given type. Flipping it only logs and
     * notifies the view model, and the visible sections change only when a new sensor is emitted.
     */
    private fun buildToggleItem(thresholdType: ThresholdType, weatherSensor: WeatherSensor): CommonListItem.Toggle {
        return CommonListItem.Toggle(
            title = getDetection(thresholdType),
            description = null,
            state = weatherSensor.isFeatureEnabled(thresholdType = thresholdType),
            listener = CommonListItem.Toggle.Listener { isOn ->
                AnalyticsHelper.logWeatherSensorToggleTapped(thresholdType, isOn)
                viewModel.onToggleUpdated(thresholdType = thresholdType, isChecked = isOn)
            },
        )
    }

    /**
     * Returns items in a fixed order: the optional slider, the test-trigger row, the
     * linked-devices header, one thumbnail per event link, then the add-link action. With no
     * slider and no links, that is three items.
     */
    private fun buildLinkedSection(
        thresholdType: ThresholdType,
        weatherSensor: WeatherSensor,
        slider: CommonListItem.Slider? = null
    ): List<CommonListItem> {
        val list = mutableListOf<CommonListItem>()

        slider?.let { list.add(it) }

        list.add(
            CommonListItem.Routing(
                title = getString(R.string.test_x_trigger, getString(thresholdType.getNameRes())),
                value = getString(R.string.simulate_trigger_subtitle),
                identifier = "Test ${thresholdType.name} Trigger",
                isEnabled = true,
                callback = {
                    AnalyticsHelper.logWeatherSensorSimulateTriggerTapped(thresholdType)
                    viewModel.testTriggerTapped(activity = this, thresholdType = thresholdType)
                }
            )
        )

        list.add(
            CommonListItem.Header(
                title = getLinkedDevices(thresholdType),
            )
        )

        list.addAll(buildEventLinkItems(
            thresholdType = thresholdType,
            links = weatherSensor.getEventLinksForThresholdTypeWithShadows(thresholdType = thresholdType))
        )

        list.add(
            CommonListItem.Action(
                title = getString(R.string.link_a_device_to_be_triggered),
                imageSource = ImageSource.DrawableResource(res = R.drawable.ic_plus_circle),
                identifier = "Add link to be triggered by ${thresholdType.name}",
                onTapped = {
                    AnalyticsHelper.logWeatherSensorLinkDeviceTapped(thresholdType)
                    viewModel.linkADeviceToBeTriggered(activity = this, thresholdType = thresholdType)
                }
            )
        )

        return list
    }

    private fun getDetection(thresholdType: ThresholdType): String {
        return getString(R.string.x_detection, getString(thresholdType.getNameRes()))
    }

    private fun getThreshold(thresholdType: ThresholdType): String {
        return getString(R.string.x_threshold, getString(thresholdType.getNameRes()))
    }

    private fun getLinkedDevices(thresholdType: ThresholdType) : String {
        // The type name is lowercased with the default locale so that it reads mid-sentence in the
        // linked-devices header.
        return getString(R.string.linked_devices_to_x_detection, getString(thresholdType.getNameRes()).lowercase(Locale.getDefault()))
    }

    private fun buildEventLinkItems(thresholdType: ThresholdType, links: List<SidekickEventLink>) : List<CommonListItem.Thumbnail> {
        return links.map { link ->
            val actor = link.actor
            val title = actor.nameOrId
            // fromString can return null, and the readable action text is only built through
            // ActionsHelper, using the link's argument, when it matches a known action type.
            val action = DeviceActionType.fromString(link.action)
                ?.let { ActionsHelper.getActionWithArgument(context = this, deviceActionType = it, argument = link.argument) }
            val subtitle = "$action"
            val imageSource = actor.getIconImage(context = this)
            // The identifier combines the actor's string form, the action text and the enum name,
            // so it differs per link only as far as those values differ.
            val tag = "$actor $action Trigger ${thresholdType.name}"

            val onClick = {
                AnalyticsHelper.logWeatherSensorLinkedActorTapped(thresholdType, actor)
                viewModel.onLinkedDeviceTapped(activity = this, thresholdType = thresholdType, actor = actor)
            }

            // A long press never unlinks directly; it only opens the confirmation dialog for this
            // exact link.
            val onLongPress = {
                AnalyticsHelper.logWeatherSensorLinkedActorHold(thresholdType, actor)
                showDeleteLinkDialog(thresholdType, link)
            }

            return@map CommonListItem.Thumbnail(
                title = title,
                description = subtitle,
                imageSource = imageSource,
                identifier = tag,
                onTapCallback = onClick,
                onHoldCallback = onLongPress,
            )
        }
    }

    private fun showDeleteLinkDialog(thresholdType: ThresholdType, link: SidekickEventLink) {
        // Dismisses any dialog already stored in the base-class field first, so at most one is
        // tracked and shown at a time.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(getString(R.string.unlink_x, link.actor.nameOrId))
            .setMessage(getString(R.string.unlink_device_message, link.actor.type.value, getString(thresholdType.getNameRes())))
            .setNegativeButton(R.string.unlink) { _, _ ->
                AnalyticsHelper.logWeatherSensorLinkDeleteActorTapped(thresholdType, link.actor)
                // Only this button asks the view model to remove the link; cancel just logs, and
                // either button closes the dialog.
                viewModel.onUnlinkConfirmationTapped(thresholdType = thresholdType, eventLink = link)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .show()
    }
}
