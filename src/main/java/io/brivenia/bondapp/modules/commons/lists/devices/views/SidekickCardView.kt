/*
 * Renders one sidekick card in a flexbox dashboard grid. setupWith binds the name, icon and click
 * listener from SidekickCellData and subscribes to its loading, online-status and sidekick streams
 * on the main thread. The loading and online values are cached in fields, and onStateChanged
 * combines them to choose between the battery icon and the online badge. All subscriptions share
 * one CompositeDisposable that both setupWith and unbind clear, so a reused card stops reacting to
 * its previous data. flexItemSetup widens the card so that whole cards fill each row.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.flexbox.FlexboxLayout
import io.brivenia.bondapp.databinding.ItemSidekickBinding
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.extensions.batteryIcon
import io.brivenia.bondapp.shared.extensions.dashboardIcon
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.OnlineStatus

class SidekickCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = ItemSidekickBinding.inflate(LayoutInflater.from(context), this, true)

    var data: SidekickCellData? = null
        private set
    private var isLoading = false
    private var compositeDisposable = CompositeDisposable()
    private var onlineStatus = OnlineStatus.UNDEFINED

    fun flexItemSetup(parentWidth: Int) {
        val lp = FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        val width = parentWidth
        // Both max(1, …) guards keep this from dividing by zero and give at least one column; e.g.
        // parentWidth 1000 and minimumWidth 300 give 3 columns, spacing 100, rSpacing 33 and a
        // card width of 333.
        val columns = max(1, width / max(1, binding.rootView.minimumWidth))
        val spacing = width - (binding.rootView.minimumWidth * columns)
        val rSpacing = if (columns > 0) spacing / columns else 0

        lp.width = binding.rootView.minimumWidth + rSpacing
        // The inflated root's own params are widened to the same width, so the content fills the
        // enlarged card.
        binding.rootView.layoutParams.width = binding.rootView.minimumWidth + rSpacing

        lp.order = 1
        lp.flexGrow = 0f
        lp.flexShrink = 1f

        layoutParams = lp
    }

    fun setupWith(data: SidekickCellData, listener: DashboardClickListener) {
        this.data = data

        // Drops the subscriptions from any earlier binding, so old streams no longer update this
        // reused view.
        compositeDisposable.clear()

        binding.cardView.setOnClickListener {
            listener.onSidekickClicked(data.sidekick)
        }
        val displayName = data.sidekick.name ?: data.sidekick.id
        binding.nameTextView.text = displayName
        binding.cardView.contentDescription = "Sidekick $displayName"

        binding.iconImageView.setImageSource(data.sidekick.dashboardIcon)

        // on loading
        compositeDisposable.add(data.isLoadingObservable
            .debounce {
                // A false value passes at once. A true value is held for one second only while
                // online and is dropped if false arrives first, so quick loads never show the
                // loading badge. onlineStatus is read when the value arrives.
                if (!it) Observable.just(0L) else {
                    // delay the loading state only while the device is online
                    if (onlineStatus.isOnline) {
                        Observable.timer(1, TimeUnit.SECONDS)
                    } else {
                        Observable.just(0L)
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                isLoading = it
                onStateChanged()
            }, {
                BondLogger.logError(it)
            })
        )

        // Status Badge
        compositeDisposable.add(data.onlineStatusSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onlineStatus = it
                onStateChanged()
            }, {
                BondLogger.logError(it)
            })
        )

        // name & icon change
        compositeDisposable.add(data.sidekickSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                binding.iconImageView.setImageSource(it.dashboardIcon)
                binding.nameTextView.text = it.name ?: it.id
            }, {
                BondLogger.logError(it)
            })
        )
    }

    fun unbind() {
        with(binding) {
            batteryIcon.setImageDrawable(null)
            iconImageView.setImageDrawable(null)
            nameTextView.text = null
            cardView.setOnClickListener(null)
            // Resets the badge to offline and not loading, so a reused card shows no stale state.
            onlineBadgeView.update(OnlineStatus.OFFLINE, false)
        }

        compositeDisposable.clear()
    }

    private fun onStateChanged() {
        binding.onlineBadgeView.update(onlineStatus, isLoading)

        val batteryIcon = data?.sidekick?.batteryIcon

        // Loading always shows the badge; the battery icon appears only when online and the
        // sidekick has a battery icon.
        when {
            isLoading -> showOnlineBadge()
            onlineStatus.isOnline && batteryIcon != null -> showBatteryIcon(batteryIcon)
            else -> showOnlineBadge()
        }
    }

    private fun showOnlineBadge() {
        binding.batteryIcon.invisible()
        binding.onlineBadgeView.visible()
    }

    private fun showBatteryIcon(batteryIcon: Int) {
        binding.batteryIcon.setImageResource(batteryIcon)
        binding.batteryIcon.visible()

        binding.onlineBadgeView.invisible()
    }

}
