/*
 * Shows a fixed regulatory notice screen: buildIntent gives callers an explicit intent to open it,
 * onCreate inflates the view binding and sets it as content, and setupView sets the toolbar as the
 * action bar and fills the single text view from an inline HTML string. The screen identifier goes
 * to BaseActivity through the constructor, and nothing here reads intent extras or saved state.
 */
package io.brivenia.bondapp.modules.fcc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import io.brivenia.bondapp.databinding.ActivityFccComplianceBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode

class FccComplianceActivity : BaseActivity(Screens.FCC_COMPLIANCE) {

    companion object {
        /**
         * Carries no extras, so any context can start the screen with just this intent.
         */
        fun buildIntent(context: Context): Intent {
            return Intent(context, FccComplianceActivity::class.java)
        }
    }
    /**
     * Inflated on first access, which happens in onCreate once layoutInflater is usable; NONE
     * skips locking because this private binding is only touched from main-thread lifecycle code
     * in this class.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {ActivityFccComplianceBinding.inflate(layoutInflater)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupView()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // COMPACT mode puts a single line break between block elements, so the explicit br tags
        // add the blank line between paragraphs; this two-argument form needs API 24 or later.
        binding.textView.text = Html.fromHtml("<p><strong><u>User Manual and User Information for Part 15 Devices</u></strong></p><br>" +
            "<p>This device complies with part 15 of the FCC Rules. Operation is subject to the following two conditions: (1) This device may not cause harmful interference, and (2) this device must accept any interference received, including interference that may cause undesired operation.</p><br>" +
            "<p>This Device has been tested and found to comply with the limits for a Class B digital device, pursuant to part 15 of the FCC rules. These limits are designed to provide reasonable protection against harmful interference in a residential installation. However, there is no guarantee that interference will not occur in a particular installation.</p><br>" +
            "<p>This Device meets the FCC Radio Frequency Emission Guidelines and is certified with the FCC as the FCC ID number found on the back of the Device. Changes or modifications not expressly approved by the party responsible for compliance could void the user’s authority to operate the equipment.</p><br>" +
            "<p>This equipment complies with FCC radiation exposure limits set forth for an uncontrolled environment. This equipment should be installed and operated with minimum distance of 20 cm between the radiator and your body. This transmitter must not be co-located or operating in conjunction with any other antenna or transmitter.</p>", Html.FROM_HTML_MODE_COMPACT)
    }
}
