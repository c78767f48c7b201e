/*
 * Builds the scene details screen as a list of sections: an optional integration source, the name
 * and ID, the devices and groups with their actions, and schedules. Each row's tap, long-press and
 * toggle logs an analytics event and then forwards to baseSceneViewModel or opens a dialog. The
 * confirmed dialog result also goes to the view model. Because the callbacks read the lateinit
 * view model, a subclass must assign it before the user can tap any row.
 */
package io.brivenia.bondapp.modules.scenes.base

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.extensions.copyToClipboard
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.name
import io.brivenia.bondapp.shared.extensions.nameOrId
import io.brivenia.bondapp.shared.extensions.getIconImage
import io.brivenia.bondapp.shared.extensions.warningMessageRes
import io.brivenia.bondapp.shared.extensions.colorRes
import io.brivenia.bondapp.shared.extensions.getActionString
import io.brivenia.bondapp.shared.extensions.localizedDescription
import io.brivenia.bondapp.shared.extensions.removeSceneActorConfirmationDialog
import io.brivenia.bondapp.shared.extensions.joinToCharSequence
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.SceneAction
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

open class BaseSceneActivity(screen: Screens) : BaseActivity(screen) {
    /**
     * Lateinit: reading it before a subclass assigns it throws
     * UninitializedPropertyAccessException, and every row callback and dialog button below reads
     * it.
     */
    lateinit var baseSceneViewModel: BaseSceneViewModel
    private var sceneActions: List<SceneAction> = emptyList()

    var adapter = CommonListAdapter()
    /**
     * Inflated on first access with no synchronization (LazyThreadSafetyMode.NONE), so it is meant
     * to be read only from the main thread.
     */
    val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityGenericListCollapsableBinding.inflate(layoutInflater) }

    /**
     * Returns one inner list per section, in display order. A null id drops the ID row and the
     * whole schedules section and forces isLastActor to false. A non-null importedFrom adds a
     * leading source title and swaps the add button for an info header. For example, with id and
     * importedFrom both null the result has two sections: name, then devices and groups.
     */
    fun buildSceneDetailsItems(
        id: String?,
        name: String,
        sceneActions: List<SceneAction>,
        onlineStatus: OnlineStatus = OnlineStatus.ONLINE,
        schedules: List<BondSchedule>? = null,
        importedFrom: String? = null,
        imageSource: ImageSource? = null,
    ): List<List<CommonListItem>> {
        this.sceneActions = sceneActions
        val sections = mutableListOf<List<CommonListItem>>()

        // Integration Source Section (if applicable)
        if (importedFrom != null) {
            // The source title shows the integration name in the string and an optional image
            // beside it.
            sections.add(
                listOf(
                    CommonListItem.SectionTitle(
                        getText(
                            R.string.from_x_integration,
                            importedFrom,
                        ),
                        imageSource,
                    ),
                ),
            )
        }

        // Scene Name Section
        val nameSectionItems = mutableListOf<CommonListItem>()
        // Tapping the name row opens a rename dialog prefilled with the current name.
        nameSectionItems.add(
            CommonListItem.Routing(
                identifier = "scene_name",
                title = getString(R.string.scene_name),
                value = name,
                callback = {
                    AnalyticsHelper.logNameTapped()
                    showNameDialog(name)
                },
            ),
        )

        // Scene ID Section (non-editable)
        if (id != null) {
            // Tapping the ID row copies it under the label "Scene ID" and confirms with a
            // snackbar.
            nameSectionItems.add(
                CommonListItem.Info(
                    title = getString(R.string.scene_id),
                    value = id,
                    onTapped = {
                        AnalyticsHelper.logSceneIdCopyTapped()
                        copyToClipboard("Scene ID", id)
                        showMessageInSnackbar(getString(R.string.scene_id_copied_to_clipboard))
                    },
                ),
            )
        }
        sections.add(nameSectionItems)

        // Devices and Groups Section
        val devicesAndGroupsItems = mutableListOf<CommonListItem>()
        devicesAndGroupsItems.add(
            CommonListItem.Header(
                title = getString(R.string.groups_and_devices),
            ),
        )

        // Groups actions by the actor's unique ID so each actor gets one row listing all its
        // actions. For example, two actions on the same fan become one row.
        val groupedActions = sceneActions.groupBy { it.actor.actorID.uniqueID }

        // The banner and actor rows appear only when there is at least one action. The rows are
        // sorted by name in natural order, then stably by "is not a group". Since false sorts
        // before true, groups come first and each kind stays in name order.
        if (groupedActions.isNotEmpty()) {
            // A banner is added only for offline or partially online scenes, and only when that
            // status supplies both a message and a color resource.
            if (listOf(OnlineStatus.OFFLINE, OnlineStatus.PARTIALLY_ONLINE).contains(onlineStatus)) {
                onlineStatus.warningMessageRes?.let { message ->
                    onlineStatus.colorRes?.let { color ->
                        devicesAndGroupsItems.add(
                            CommonListItem.WarningBanner(
                                message = getString(message),
                                color = getColor(color),
                            ),
                        )
                    }
                }
            }
            // Groups come before single devices
            groupedActions
                .values
                .sortedNaturalOrderBy { it.first().actor.name }
                .sortedBy { it.first().actor !is GroupBondActor }
                .mapTo(devicesAndGroupsItems) {
                    // first() cannot fail, because groupBy never yields an empty list. The row's
                    // actor is taken from the group's first action.
                    val actor = it.first().actor
                    // Actions are sorted by action in natural order and joined with ", ". The
                    // resulting text is both the row description and its identifier.
                    val actionsText = it
                        .sortedNaturalOrderBy { it.action }
                        .joinToCharSequence(", ") { it.getActionString(this) }
                    // A tap forwards the actor to the view model. A long press shows the remove
                    // confirmation. In that dialog isLastActor regroups all actions by actorID,
                    // not uniqueID, and is true only for a saved scene with exactly one actor.
                    CommonListItem.Thumbnail(
                        title = actor.nameOrId,
                        description = actionsText,
                        imageSource = actor.getIconImage(
                            context = this,
                            widthInDp = 40,
                            heightInDp = 40,
                        ),
                        identifier = actionsText.toString(),
                        onTapCallback = {
                            baseSceneViewModel.onActorTapped(actor, this)
                        },
                        onHoldCallback = {
                            AnalyticsHelper.logSceneActorLongTapped(actor.actorID, id)
                            MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                                .removeSceneActorConfirmationDialog(
                                    activity = this,
                                    actor = actor,
                                    isLastActor = id != null && sceneActions.groupBy { it.actor.actorID }.size == 1,
                                    sceneID = id,
                                    onRemoveActorTapped = baseSceneViewModel::onRemoveActorTapped,
                                )
                                .show()
                        },
                    )
                }
        }

        // Imported scenes cannot gain actors here, so they get an explanatory header instead of
        // the add row.
        if (importedFrom != null) {
            devicesAndGroupsItems.add(
                CommonListItem.Header(
                    title = getString(R.string.integrated_from_message),
                ),
            )
        } else {
            // The add row always closes the section, after any actor rows.
            devicesAndGroupsItems.add(
                CommonListItem.Action(
                    title = getString(R.string.add_group_or_device),
                    imageSource = ImageSource.DrawableResource(
                        res = R.drawable.ic_plus_circle,
                    ),
                    onTapped = {
                        AnalyticsHelper.logAddAnotherDeviceOrGroupTapped(id)
                        baseSceneViewModel.onAddDeviceOrGroupTapped(this)
                    },
                    identifier = "Add another device or group",
                ),
            )
        }
        sections.add(devicesAndGroupsItems)

        // Schedules Section
        if (id != null) {
            // Built only when an ID exists, so schedule callbacks always receive that ID.
            val schedulesItems = mutableListOf<CommonListItem>()
            schedulesItems.add(
                CommonListItem.Header(
                    title = getString(R.string.schedules),
                ),
            )

            // Null schedules give no rows, leaving just the header and the add row. When
            // TimeOption.from returns null the title becomes empty. The switch is on only when
            // isEnabled is exactly true, so null reads as off.
            val schedulesListItems = schedules?.map { schedule ->
                val timeOption = TimeOption.from(schedule.time?.mark, schedule.time?.secondsFromMark)
                val timeText = timeOption?.getLocalizedDescription(this, schedule.time?.secondsFromMark)
                val description = schedule.repeat.localizedDescription(this)

                CommonListItem.Toggle(
                    title = timeText.orEmpty(),
                    description = description,
                    state = schedule.isEnabled == true,
                    listener = CommonListItem.Toggle.Listener(
                        onCellTapped = {
                            AnalyticsHelper.logScheduleCellTapped(schedule.id)
                            baseSceneViewModel.onScheduleTapped(schedule, this)
                        },
                        onCellLongTapped = {
                            AnalyticsHelper.logScheduleLongPress(schedule.id)
                            showScheduleDeletionConfirmationDialog(schedule)
                        },
                        onToggleChanged = { isChecked ->
                            AnalyticsHelper.logScheduleSwitchTapped(schedule.id, isChecked)
                            baseSceneViewModel.onScheduleSwitchToggled(schedule, isChecked)
                        },
                    ),
                )
            } ?: emptyList()

            // Schedule rows keep the order in which they were passed in.
            schedulesItems.addAll(schedulesListItems)

            // The add-schedule row is placed last, below all existing schedules.
            schedulesItems.add(
                CommonListItem.Action(
                    title = getString(R.string.add_schedule),
                    imageSource = ImageSource.DrawableResource(
                        res = R.drawable.ic_plus_circle,
                    ),
                    onTapped = {
                        AnalyticsHelper.logAddScheduleToSceneTapped(id)
                        baseSceneViewModel.onAddScheduleTapped(this)
                    },
                    identifier = "Add Schedule",
                ),
            )

            sections.add(schedulesItems)
        }

        return sections
    }

    /**
     * Shows a text prompt prefilled with the current name. A null or blank entry is silently
     * ignored, so only a non-blank name reaches onSceneNameChanged, unchanged.
     */
    private fun showNameDialog(name: String) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_scene,
                defaultText = name,
                hint = getString(R.string.name),
                positiveCallback = {
                    if (!it.isNullOrBlank()) {
                        baseSceneViewModel.onSceneNameChanged(it)
                    }
                },
            )
            .setTitle(R.string.scene_name)
            .show()
    }

    /**
     * Delete is wired to the negative button and Cancel to the neutral one. Only Delete calls the
     * view model, which receives the activity along with the schedule. Cancel just logs the event.
     */
    private fun showScheduleDeletionConfirmationDialog(schedule: BondSchedule) {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.delete_schedule)
            .setMessage(getText(R.string.delete_schedule_message))
            .setNegativeButton(R.string.delete) { _, _ ->
                AnalyticsHelper.logRemoveScheduleConfirmedTapped(schedule.id)
                baseSceneViewModel.onScheduleDeleteTapped(this, schedule)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
                AnalyticsHelper.logCancelTapped()
            }
            .create()
            .show()
    }

}
