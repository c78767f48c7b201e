/*
 * Shows a cloud device's Bond ID, name and location and lets the user rename it, pick a location,
 * copy the ID or remove the device from the account. onCreate must set the content view, fetch the
 * view model and feed it the launching intent before it wires listeners and observers, because
 * both go through viewModel. User actions call into the view model, and its LiveData values are
 * written back into the text views. A chosen location comes back through onActivityResult. A
 * confirmed removal ends the screen once the view model reports success.
 */
package io.brivenia.bondapp.modules.remote.clouddevicesettings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityCloudDeviceSettingsBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.changeTextColor
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.CloudDevice
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class CloudDeviceSettingsActivity : BaseActivity(Screens.CLOUD_DEVICE_SETTINGS) {

    /**
     * NONE skips lazy locking. The binding is first read by setContentView in onCreate, on the
     * activity's main thread.
     */
    private val binding: ActivityCloudDeviceSettingsBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityCloudDeviceSettingsBinding.inflate(layoutInflater)
    }

    /**
     * Null until onCreate. It is also assigned to baseViewModel, so the base class works on the
     * same instance.
     */
    private var viewModel: CloudDeviceSettingsViewModel? = null

    companion object {

        /**
         * Puts the ID and device under the "bond_id" and "cloud_device" keys. The putExtra
         * overload requires CloudDevice to be Parcelable or Serializable.
         */
        fun buildIntent(context: Context, bondID: String, cloudDevice: CloudDevice): Intent {
            return Intent(context, CloudDeviceSettingsActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("cloud_device", cloudDevice)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The provider scopes the view model to this activity, so it survives configuration
        // changes. setupWithIntent still runs again on each recreation.
        viewModel = ViewModelProvider(this)[CloudDeviceSettingsViewModel::class.java]

        baseViewModel = viewModel

        val intent = this.intent
        viewModel?.setupWithIntent(intent)

        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both codes must match. A null data intent or a missing "selected_location" extra is
        // ignored without any message.
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            if (data != null) {
                data.getStringExtra("selected_location")?.let {
                    viewModel?.onLocationChosen(it)
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.cloud_device_settings_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Runs each time the menu is prepared, so the remove item is shown in red every time the
        // menu appears.
        menu?.findItem(R.id.remove_device)?.changeTextColor(Color.RED)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.remove_device -> {
                showRemoveConfirmationDialog()
                true
            } else -> {
            super.onOptionsItemSelected(item)
        }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.settings)

        binding.nameContainer.setOnClickListener {
            AnalyticsHelper.logNameTapped()
            showNameDialog()
        }

        binding.locationContainer.setOnClickListener {
            AnalyticsHelper.logLocationTapped()
            viewModel?.onLocationFieldClicked(this)
        }

        binding.bondIdContainer.setOnClickListener {
            // Copies whatever text the Bond ID view currently shows. Before bondIDLiveData emits,
            // that is the layout's initial text.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Bond ID", binding.bondIdValueTextView.text.toString())
            clipboard.setPrimaryClip(clip)
            Snackbar.make(binding.rootView, R.string.bond_id_copied_to_clipboard, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.bondIDLiveData?.observe(this, { value ->
            binding.bondIdValueTextView.text = value
        })

        viewModel?.deviceNameLiveData?.observe(this, { value ->
            binding.nameValueTextView.text = value
        })

        viewModel?.deviceLocationLiveData?.observe(this, { value ->
            binding.locationValueTextView.text = value
        })

        // False values are ignored. True hands DEVICE_DELETED to the caller and closes the screen.
        viewModel?.deviceRemovedFromAccount?.observe(this, {
            if (it) {
                setResult(ResultCodes.DEVICE_DELETED)
                finish()
            }
        })
    }

    private fun showNameDialog() {
        val dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
        // The current displayed name pre-fills the dialog. It can be null if the view has no text.
        val initialValue = binding.nameValueTextView.text?.toString()
        dialog.inputField(
            messageRes = R.string.rename_your_device,
            defaultText = initialValue,
            hint = getString(R.string.name),
            positiveCallback = { value ->
            if (!value.isNullOrBlank())
                viewModel?.onNameEntered(value)
        }).setTitle(R.string.device_name).show()
    }

    private fun showRemoveConfirmationDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.remove_device_title)
            .setMessage(R.string.remove_device_message)
            .setNegativeButton(R.string.remove) { _, _ ->
                viewModel?.removeFromAccount()
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }
}
