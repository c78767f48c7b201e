/*
 * Shows one library's name as the screen title and its license text as the body. The library
 * arrives as a Serializable intent extra that onCreate reads before calling setupView, so the
 * views have data to show. If the extra is missing or of another type, the title and body stay
 * empty.
 */
package io.brivenia.bondapp.modules.opensource

import android.os.Build
import android.os.Bundle
import io.brivenia.bondapp.databinding.ActivityOpenSourceDetailBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.enums.Screens
import kotlin.LazyThreadSafetyMode

class OpenSourceDetailActivity : BaseActivity(Screens.OPEN_SOURCE_DETAIL) {

    private val binding: ActivityOpenSourceDetailBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityOpenSourceDetailBinding.inflate(layoutInflater)
    }

    private var library: OpenSourceLibrary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Android 13 and later use the typed getter. Older versions cast with as?, which yields
        // null on a wrong type.
        library = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("open_source_library", OpenSourceLibrary::class.java)
        } else {
            intent.getSerializableExtra("open_source_library") as? OpenSourceLibrary
        }

        setupView()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        title = library?.libraryName
        showBackButton()

        binding.bodyTextView.text = library?.licenseDescription
    }

}
