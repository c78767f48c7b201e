/*
 * Shows a pairing step in which the user presses buttons on an on-screen remote and then confirms
 * the step or asks for help. onCreate picks or creates the view model and loads the intent into
 * it. It then sets up the views and registers the observers. The observers redraw the title,
 * toolbar, instructions, remote buttons and answer buttons from LiveData, and they launch
 * commissioning when asked. In bidirectional mode, a continue value advances the step on its own
 * instead of revealing the answer buttons.
 */
package io.brivenia.bondapp.modules.pairing.pairingactionbuttons

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityPairingActionButtonsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addtransformer.commissioning.FixtureCommissioningActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.pairing.DevicePairingActivity
import io.brivenia.bondapp.modules.pairing.DevicePairingViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class PairingActionButtonsActivity : DevicePairingActivity(Screens.PAIRING_ACTION_BUTTONS), RemoteControlsClickListener {

	private var viewModel: PairingActionButtonsViewModel? = null
	/**
	 * The binding is also stored in devicePairingBinding, so the inherited code works on the same
	 * views. NONE skips locking; the binding is read only from activity callbacks on the main
	 * thread.
	 */
	private val binding: ActivityPairingActionButtonsBinding by lazy(LazyThreadSafetyMode.NONE) {
		ActivityPairingActionButtonsBinding.inflate(layoutInflater).also { devicePairingBinding = it }
	}
	private var adapter = RemoteControlsAdapter(this, this, false)
	// True when a recreated screen would receive a continue value that was already handled
	private var skipReplayedContinue = false

	override fun onButtonTapped(remoteButton: RemoteButton) {
		// A button with no action is ignored: it is neither logged nor forwarded. A missing
		// argument is logged as an empty string.
		remoteButton.action?.let {
			AnalyticsHelper.logActionButtonTapped(it, remoteButton.argument ?: "")
			viewModel?.actionButtonTapped(remoteButton)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(binding.root)

		// Reuse the shared pairing / add-device view model when one exists, otherwise create it
		val model: BaseViewModel
		// These checks compare only classes, so the same branch is taken every time.
		// devicePairingViewModel is reused first and addBaseViewModel second, so state carries
		// across screens; a new model is created only when neither is set.
		if (DevicePairingViewModel::class.java.isAssignableFrom(PairingActionButtonsViewModel::class.java)) {
			val pairingViewModel = devicePairingViewModel
			if (pairingViewModel != null) {
				model = pairingViewModel as PairingActionButtonsViewModel
			} else {
				if (AddDeviceViewModel::class.java.isAssignableFrom(PairingActionButtonsViewModel::class.java)) {
					val addViewModel = addBaseViewModel
					if (addViewModel != null) {
						model = addViewModel as PairingActionButtonsViewModel
					} else {
						// A newly created model becomes baseViewModel and, if it is an
						// AddDeviceViewModel, also addBaseViewModel, which is set up from the
						// intent.
						model = ViewModelProvider(this).get(PairingActionButtonsViewModel::class.java)
						baseViewModel = model
						(model as? AddDeviceViewModel)?.let {
							addBaseViewModel = it
							addBaseViewModel?.baseSetupWithIntent(intent)
						}
					}
				} else {
					model = ViewModelProvider(this).get(PairingActionButtonsViewModel::class.java)
					baseViewModel = model
				}
				(model as? DevicePairingViewModel)?.let {
					// A newly created model is registered as the shared pairing model and set up
					// from the intent. A reused model skips this setup.
					devicePairingViewModel = it
					devicePairingViewModel?.setupWithIntent(intent)
				}
			}
		} else {
			model = ViewModelProvider(this).get(PairingActionButtonsViewModel::class.java)
			baseViewModel = model
		}
		viewModel = model as PairingActionButtonsViewModel
		// This runs on every path, after any shared setup.
		viewModel?.setupWithIntent(intent, this)

		setupView()
		// This must be set before registerObservers, because observing delivers the current value
		// at once. After a rotation with continue already true, that first delivery is marked as
		// replayed, so bidirectional mode does not complete the step twice.
		skipReplayedContinue = savedInstanceState != null && viewModel?.continueVisibleLiveData?.value == true
		registerObservers()
	}

// region setup methods

	private fun setupView() {
		setSupportActionBar(binding.collapsingToolbar)
		showBackButton()

		title = getString(R.string.pair_your_device)

		adjustScrollableViewHeight(binding.appBar, binding.scrollView)

		binding.recyclerView.adapter = adapter
		// A row-direction flexbox wraps the remote buttons onto as many rows as they need.
		val flexboxLayoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
		binding.recyclerView.layoutManager = flexboxLayoutManager
		val itemDecoration = RemoteControlsItemDecoration(this)
		binding.recyclerView.addItemDecoration(itemDecoration)

		binding.pairingPositiveButton.setOnClickListener {
			viewModel?.onStepCompletedTapped(this)
		}

		binding.pairingHelpButton.setOnClickListener {
			viewModel?.onHelpTapped(this)
		}
	}

	override fun registerObservers() {
		super.registerObservers()

		viewModel?.titleLiveData?.observe(this) {
			title = it
			binding.collapsingToolbarLayout.title = title
			binding.fixedToolbar.title = title
		}

		viewModel?.showBannerLiveData?.observe(this) {
			// Each swap calls showBackButton again, because setSupportActionBar replaces the
			// action bar that held the back button.
			if (it) {
				binding.fixedToolbar.gone()
				binding.collapsingToolbarLayout.visible()
				setSupportActionBar(binding.collapsingToolbar)
				showBackButton()
				binding.collapsingToolbarLayout.title = title
			} else {
				binding.fixedToolbar.visible()
				binding.collapsingToolbarLayout.gone()
				setSupportActionBar(binding.fixedToolbar)
				showBackButton()
				binding.fixedToolbar.title = title
			}
		}

		viewModel?.continueVisibleLiveData?.observe(this, Observer { continueVisible ->
			val replayed = skipReplayedContinue
			// The flag is cleared on the first delivery, so only that one replayed value can be
			// skipped.
			skipReplayedContinue = false
			if (viewModel?.mode?.isBidirectional == true) {
				// Every value, whether true, false or null, completes the step here. The only
				// exception is a replayed true.
				if (!(replayed && continueVisible == true)) {
					viewModel?.onStepCompletedTapped(this)
				}
			} else {
				// INVISIBLE keeps the views' space, so the layout does not shift when they appear;
				// null counts as hidden.
				val visibility = if (continueVisible == true) View.VISIBLE else View.INVISIBLE
				binding.pairingQuestionTextView.visibility = visibility
				binding.pairingPositiveButton.visibility = visibility
				binding.pairingHelpButton.visibility = visibility
			}
		})

		viewModel?.remoteControlsLiveData?.observe(this) {
			adapter.items = it
		}

		viewModel?.pairScreenLiveData?.observe(this) {
			binding.pairingInstructionsTextView.setText(it.text)
			binding.pairingQuestionTextView.setText(it.question)
			binding.pairingPositiveButton.setText(it.positiveAnswer)
			binding.pairingHelpButton.setText(it.negativeAnswer)
		}

		viewModel?.commissioningStartedLiveData?.observe(this) {
			// Only a true value starts commissioning, which receives the view model's flowData.
			if (it == true) {
				viewModel?.let { model ->
					startActivityForResult(FixtureCommissioningActivity.buildIntent(this, model.flowData), 0)
				}
			}
		}
	}

// endregion

}
