/*
 * Creates a home from a name field and an address chosen in an address search screen. Name edits
 * and the picked address go to the view model, which reports whether Create may be enabled, any
 * name error, and the created home, whose arrival closes the screen. The name is held to
 * HomesHelper.HOME_NAME_MAX_CODE_POINTS code points by cutting off any overflow as it is typed.
 */
package io.brivenia.bondapp.modules.homes.createhome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityCreateHomeBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.AddressAutocompleteHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper

/**
 * New home: a name and an address picked through the address search. The created home becomes
 * the active one, and the screen closes.
 */
class CreateHomeActivity : BaseActivity(Screens.CREATE_HOME) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityCreateHomeBinding.inflate(layoutInflater) }
    private var viewModel: CreateHomeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model = ViewModelProvider(this)[CreateHomeViewModel::class.java]
        baseViewModel = model
        viewModel = model
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null value, as well as false, keeps Create disabled.
        viewModel?.canSubmitLiveData?.observe(this) { binding.createButton.isEnabled = it == true }
        viewModel?.nameErrorLiveData?.observe(this) { binding.nameInputLayout.error = it }
        // Any emitted value finishes the screen; the value itself is not read.
        viewModel?.createdHomeLiveData?.observe(this) { finish() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ADDRESS_REQUEST_CODE) {
            // A cancelled picker leaves the address as it was.
            val picked = AddressAutocompleteHelper.parseResult(resultCode, data) ?: return
            // Logged only when parseResult returns a pick.
            AnalyticsHelper.logHomeAddressSelected("create_home")
            binding.addressTextView.text = picked.address
            viewModel?.onAddressPicked(picked)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.create_home_title)

        binding.nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                val text = editable ?: return
                // A non-null result is the index where the kept text ends, since everything from
                // it to the end is deleted.
                val cut = HomeNameCodePointCap.overflowStart(text, HomesHelper.HOME_NAME_MAX_CODE_POINTS)
                if (cut != null) {
                    // Cutting the text calls this watcher again with the name that is kept; the
                    // error is shown after it.
                    text.delete(cut, text.length)
                    // Returning skips onNameChanged, so this watcher never passes on a name past
                    // the limit.
                    viewModel?.onNameOverflowAttempted()
                    return
                }
                viewModel?.onNameChanged(text.toString())
            }
        })

        binding.addressTextView.setOnClickListener {
            // The current address text seeds the search, so reopening it starts from the last
            // choice; the result comes back through onActivityResult under ADDRESS_REQUEST_CODE.
            AddressAutocompleteHelper.present(
                activity = this,
                requestCode = ADDRESS_REQUEST_CODE,
                initialQuery = binding.addressTextView.text?.toString()
            )
        }
        // Create reads none of the fields; the view model works from the name and address it was
        // handed by the watcher and onActivityResult.
        binding.createButton.setOnClickListener { viewModel?.createHome() }
    }

    companion object {
        private const val ADDRESS_REQUEST_CODE = 1121

        fun buildIntent(context: Context): Intent = Intent(context, CreateHomeActivity::class.java)
    }
}
