/*
 * Shows the remote for one cloud device as a wrapping grid of buttons. onCreate builds the layout,
 * gets the view model, hands it the launch intent and then subscribes to its LiveData. Those
 * updates fill the adapter, the toolbar title and the banner image. Button taps come back through
 * the adapter's click listener, are logged to analytics and are passed to the view model.
 * buildIntent packs the bond id and cloud device as extras, and the screen closes itself when a
 * result of DEVICE_DELETED comes back.
 */
package io.brivenia.bondapp.modules.remote.clouddevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityRemoteCloudDeviceBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.setImageResource
import brivenia.io.bondcommons.dataclasses.CloudDevice
import io.brivenia.bondapp.shared.constants.ResultCodes

class RemoteCloudDeviceActivity : BaseActivity(Screens.REMOTE_CLOUD_DEVICES),
                                  RemoteControlsClickListener {

    private lateinit var binding: ActivityRemoteCloudDeviceBinding
    /**
     * The activity is both context and click listener, so taps in the list land in the onButton…
     * and onMomentary… methods below.
     */
    private val adapter = RemoteControlsAdapter(this, this)

    /**
     * Stays null until onCreate, so the ?. calls before then do nothing.
     */
    private var viewModel: RemoteCloudDeviceViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRemoteCloudDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The same instance is kept as baseViewModel for BaseActivity and as the typed viewModel
        // used here.
        baseViewModel = ViewModelProvider(this).get(RemoteCloudDeviceViewModel::class.java)
            .also { viewModel = it }
        // The recycler gets its adapter and layout manager before the view model is set up and
        // observed, so items delivered later have somewhere to go.
        setupView()
        viewModel?.setupWithIntent(intent)
        registerObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.cloud_device_remote_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The settings item logs analytics, opens settings from this activity and returns true so
        // the event is consumed.
        if (id == R.id.settings) {
            AnalyticsHelper.logDeviceSettingsTapped()
            viewModel?.openSettings(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.recyclerView.adapter = adapter
        // Row direction lays buttons left to right and wraps them onto new lines.
        binding.recyclerView.layoutManager =
            FlexboxLayoutManager(this, FlexDirection.ROW)
        binding.recyclerView.addItemDecoration(RemoteControlsItemDecoration(this))
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.remoteControlsLiveData?.observe(this) {
            // A null list clears the grid instead of leaving stale buttons.
            adapter.items = it ?: emptyList()
        }
        viewModel?.deviceNameLiveData?.observe(this) {
            binding.toolbarLayout.title = it
        }
        viewModel?.deviceTypeLiveData?.observe(this) {
            // A null device type passes a null resource through to setImageResource.
            binding.deviceImageView.setImageResource(it?.bannerImageResource)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with DEVICE_DELETED closes the remote; every other result keeps it
        // open.
        if (requestCode == 0 && resultCode == ResultCodes.DEVICE_DELETED) {
            finish()
        }
    }

    override fun onButtonTapped(remoteButton: RemoteButton) {
        // The placeholder name keeps the analytics event from being dropped when a button has no
        // name, and a null argument is logged as an empty string.
        val name = remoteButton.name ?: "Button name error"

        AnalyticsHelper.logPanelButtonTapped(name, remoteButton.argument ?: "")
        viewModel?.onButtonTapped(remoteButton)
    }

    override fun onMomentaryButtonStartTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        val name = remoteMomentaryButton.name ?: "Momentary Button name error"

        AnalyticsHelper.logPanelButtonTapped(name, remoteMomentaryButton.directivePush ?: "")
        viewModel?.onMomentaryButtonStartTapped(remoteMomentaryButton)
    }

    override fun onMomentaryButtonStopTapped(remoteMomentaryButton: RemoteMomentaryButton) {
        val name = remoteMomentaryButton.name ?: "Momentary Button name error"

        // Unlike the push directive, the release directive is passed to analytics without a
        // fallback.
        AnalyticsHelper.logPanelButtonTapped(name, remoteMomentaryButton.directiveRelease)
        viewModel?.onMomentaryButtonStopTapped(remoteMomentaryButton)
    }

    companion object {
        /**
         * Keys under which buildIntent stores its extras.
         */
        private const val bondIdArgument = "bond_id"
        private const val cloudDeviceArgument = "cloud_device"

        /**
         * For example, buildIntent(ctx, "X1", device) gives an intent for this activity carrying
         * "X1" under bond_id and device under cloud_device.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            cloudDevice: CloudDevice
        ) = Intent(context, RemoteCloudDeviceActivity::class.java).apply {
            putExtra(bondIdArgument, bondID)
            putExtra(cloudDeviceArgument, cloudDevice)
        }
    }
}
