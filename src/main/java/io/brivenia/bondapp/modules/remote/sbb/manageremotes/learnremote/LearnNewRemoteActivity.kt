/*
 * Runs the remote-learning pairing flow for one bond and shows the view model's state as it
 * changes. onCreate sets the layout, gives the view model to the base class as well, registers the
 * state observer, and starts pairing only when the view model has no state yet. A resultShown
 * flag, saved across recreation, lets the success or error screen open at most once per outcome
 * and is cleared when learning resumes. A CLOSE_FLOW result from a child screen is passed up and
 * ends this screen too.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.learnremote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.databinding.ActivityLearnNewRemoteBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.constants.ResultCodes

class LearnNewRemoteActivity : BaseActivity(Screens.LEARN_NEW_REMOTE) {
   companion object {
      /**
       * Bundle key under which resultShown survives recreation.
       */
      private const val KEY_RESULT_SHOWN = "result_shown"

      fun buildIntent(context: Context, bondID: String): Intent {
         val intent = Intent(context, LearnNewRemoteActivity::class.java)
         // The bond id travels in the intent under "bond_id".
         intent.putExtra("bond_id", bondID)
         return intent
      }
   }

   /**
    * Created on first access, which is setContentView in onCreate; NONE skips locking.
    */
   private val binding: ActivityLearnNewRemoteBinding by lazy(mode = LazyThreadSafetyMode.NONE) {
      ActivityLearnNewRemoteBinding.inflate(
         layoutInflater
      )
   }

   private var viewModel: LearnNewRemoteViewModel? = null

   private var resultShown = false

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      setContentView(binding.root)

      val vm = ViewModelProvider(this)[LearnNewRemoteViewModel::class.java]
      viewModel = vm
      baseViewModel = vm
      // A missing bundle or missing key gives false.
      resultShown = savedInstanceState?.getBoolean(KEY_RESULT_SHOWN) ?: false

      setupView()
      // Observers are registered before pairing starts, so its first state updates reach
      // onStateUpdated.
      registerObservers()

      // A view model that already holds a state kept its session through recreation.
      if (vm.stateLiveData?.value == null) {
         // A new session: a flag saved by an ended process belongs to the old one.
         resultShown = false
         viewModel?.setupWithIntent(intent)
         viewModel?.startPairing()
      }
   }

   override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      outState.putBoolean(KEY_RESULT_SHOWN, resultShown)
   }

   override fun registerObservers() {
      super.registerObservers()

      // Null states are ignored, so the screen keeps what it last showed.
      viewModel?.stateLiveData?.observe(this) { state -> state?.let { onStateUpdated(state) } }
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      // Forwarding CLOSE_FLOW and finishing lets a child screen close the whole flow; any other
      // result goes to the base handling.
      if (resultCode == ResultCodes.CLOSE_FLOW) {
         setResult(resultCode, data)
         finish()
      } else {
         super.onActivityResult(requestCode, resultCode, data)
      }
   }

   private fun setupView() {
      setSupportActionBar(binding.toolbar)
      showBackButton()

      adjustScrollableViewHeight(binding.appBar, binding.scrollView)

      binding.remotePowerButtonView.startAnimatingPowerButton()

      binding.cancelButton.setOnClickListener {
         AnalyticsHelper.logCancelTapped()
         // The screen does not close here; it finishes only when the Canceled state arrives.
         viewModel?.cancelPairing()
      }
   }

   private fun onStateUpdated(state: LearnRemoteState) {
      when (state) {
         is LearnRemoteState.Cancelling -> {
            showBaseLoading(true)
         }

         is LearnRemoteState.Learning -> {
            showBaseLoading(false)
            // Clearing the flag lets the next success or error open its screen again.
            resultShown = false

            binding.progressTextView.text = state.progressText
         }

         is LearnRemoteState.Success -> {
            showBaseLoading(false)

            // LiveData hands its last state to the new observer after recreation; the restored
            // flag stops that state from opening the result screen a second time.
            if (!resultShown) {
               resultShown = true
               viewModel?.showSuccessScreen(this)
            }
         }

         is LearnRemoteState.Error -> {
            showBaseLoading(false)

            if (!resultShown) {
               resultShown = true
               AnalyticsHelper.logLearnNewRemoteError()

               viewModel?.showErrorScreen(this)
            }
         }

         is LearnRemoteState.Canceled -> {
            finish()
         }
      }
   }
}
