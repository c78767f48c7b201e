/*
 * Lets the user choose which device action a key link should trigger, showing the base screen's
 * selectable actions as one list and passing each choice to the view model. A tap is logged first.
 * If the action needs an argument, a dialog (number list, direction, timer or color) writes
 * item.argument before onItemTapped is called; otherwise the tap goes straight to the view model.
 * The chosen argument appears as a subtitle only on the selected row.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.what

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseActivity
import io.brivenia.bondapp.modules.sidekick.keylink.base.AddKeyLinkBaseViewModel
import io.brivenia.bondapp.modules.sidekick.keylink.pokos.KeyLinkData
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.colorPickerDialog
import io.brivenia.bondapp.shared.extensions.friendlyActionName
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.indexOfOrZero
import io.brivenia.bondapp.shared.extensions.numberPicker
import io.brivenia.bondapp.shared.extensions.timerPicker
import io.brivenia.bondapp.shared.helpers.ActionArgument
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.pokos.SelectableItem

class SelectWhatToKeyLinkActivity : AddKeyLinkBaseActivity<KeyLinkAction>(Screens.SELECT_ACTION_TO_LINK) {

    override fun buildTitle() = getString(R.string.what)

    override fun buildHeaderText(key: Int): CharSequence = getText(R.string.what_you_want_to_happen_when_you_trigger_the_key)

    /**
     * Stores the model in baseViewModel as well as returning it; the cast cannot fail because the
     * provider was asked for exactly this class.
     */
    override fun buildViewModel(): SelectWhatToKeyLinkViewModel {
        val model: BaseViewModel = ViewModelProvider(this).get(SelectWhatToKeyLinkViewModel::class.java)
        baseViewModel = model
        return model as SelectWhatToKeyLinkViewModel
    }

    /**
     * All actions go into a single section, so the outer list always has one element; each row's
     * click passes its underlying KeyLinkAction on, not the SelectableItem wrapper.
     */
    override fun buildItems(state: AddKeyLinkBaseViewModel.State<KeyLinkAction>): List<List<CommonListItem>> {
        return listOf(state.items.map { item ->
            CommonListItem.Selectable(
                    item.item.action.friendlyDeviceActionName(this),
                    buildSubtitle(item),
                    item.isSelected,
                    clickListener = { handleActionClick(item.item) }
            )
        }.toList())
    }

    // region Handle Action Click
    private fun handleActionClick(item: KeyLinkAction) {
        AnalyticsHelper.logActionTapped(item.action.value)
        // Any non-null argument type opens a dialog, and onItemTapped waits for that dialog's
        // callback; only actions without an argument type are reported right away.
        item.actionArgument?.let { actionArgumentType ->
            when (actionArgumentType) {
                is ActionArgument.Default -> showDefaultArgumentsDialog(item, actionArgumentType)
                is ActionArgument.Direction -> showDirectionArgumentsDialog(item, actionArgumentType)
                is ActionArgument.Time -> showTimerDialog(item)
                is ActionArgument.Color -> showColorPickerDialog(item)
            }
        } ?: viewModel.onItemTapped(item)
    }

    /**
     * Returns null for unselected rows and for selected rows with no argument yet, so those rows
     * get no subtitle.
     */
    private fun buildSubtitle(item: SelectableItem<KeyLinkAction>): CharSequence? {
        return if (item.isSelected)
            (item.item.argument)?.let { argument ->
                ActionsHelper.getActionWithArgument(this, item.item.action, argument)
            }
        else
            null
    }

    // Show Default Arguments Dialog
    private fun showDefaultArgumentsDialog(item: KeyLinkAction, argumentType: ActionArgument.Default) {
        // Builds every allowed value from the range, e.g. min 10, max 50, step 20 gives [10, 30,
        // 50]; each value then becomes a label with the optional prefix and unit around it.
        val allowedArguments = (argumentType.min..argumentType.max step argumentType.step).toList()
        val selectedArgument = allowedArguments.indexOfOrZero(item.argument)

        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(ActionsHelper.getDefaultArgumentsDialogTitle(this, item.action))

        // The picker reports a position, which the callback maps back to the value at that index
        // in allowedArguments; it then stores, logs and forwards the item.
        dialogBuilder.numberPicker(
                layoutInflater,
                allowedArguments.map { (argumentType.prefix ?: "") + it + (argumentType.unit ?: "") }.toTypedArray(),
                selectedArgument,
                { selectedValue ->
                    item.argument = allowedArguments[selectedValue]
                    AnalyticsHelper.logActionArgumentSelected(item.action.value, item.argument)
                    viewModel.onItemTapped(item)
                }
        ).show()
    }

    // Show Direction Arguments Dialog
    private fun showDirectionArgumentsDialog(item: KeyLinkAction, argumentType: ActionArgument.Direction) {
        // Pairs each direction value with its label string; forward is listed first, so picker
        // position 0 means forward and 1 means reverse.
        val allowedArguments = listOf(
                argumentType.forward to R.string.forward,
                argumentType.reverse to R.string.reverse)
        val selectedArgument = allowedArguments.map { it.first }.indexOfOrZero(item.argument)

        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(item.action.friendlyActionName(this))

        dialogBuilder.numberPicker(
                layoutInflater,
                allowedArguments.map { getString(it.second) }.toTypedArray(),
                selectedArgument,
                { selectedValue ->
                    item.argument = allowedArguments[selectedValue].first
                    AnalyticsHelper.logActionArgumentSelected(item.action.value, item.argument)
                    viewModel.onItemTapped(item)
                }
        ).show()
    }

    // Show Timer Dialog
    private fun showTimerDialog(item: KeyLinkAction) {
        AnalyticsHelper.logTimerDialogOpen()

        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(R.string.timer)

        // The callback stores the time in seconds, e.g. 1 hour 30 minutes gives 1 * 3600 + 30 * 60
        // = 5400.
        dialogBuilder.timerPicker(
                layoutInflater,
                getString(R.string.timer_picker_description),
                1,
                0
        ) { hour, min ->
            item.argument = hour * 3600 + min * 60
            AnalyticsHelper.logActionArgumentSelected(item.action.value, item.argument)
            viewModel.onItemTapped(item)
        }.show()
    }

    // Show Color Picker Dialog
    private fun showColorPickerDialog(item: KeyLinkAction) {
        val dialogBuilder = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
                .setTitle(getString(R.string.set_color))

        // The current argument is passed in only if it is already an HSV; any other type, or no
        // argument, passes null. The picked color replaces the argument entirely.
        dialogBuilder.colorPickerDialog(
                layoutInflater,
                item.argument as? HSV,
                { selectedColor ->
                    item.argument = selectedColor
                    AnalyticsHelper.logActionArgumentSelected(item.action.value, item.argument)
                    viewModel.onItemTapped(item)
                })
                .show()
    }
    // endregion

    companion object {

        /**
         * Delegates to the base class helper, giving it this activity as the target so the key
         * link data reaches this screen.
         */
        fun buildIntent(context: Context, keyLinkData: KeyLinkData) =
                AddKeyLinkBaseActivity.buildIntent(context, keyLinkData, SelectWhatToKeyLinkActivity::class.java)
    }
}
