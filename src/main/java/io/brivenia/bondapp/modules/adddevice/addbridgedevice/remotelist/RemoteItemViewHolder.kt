/*
 * Binds one remote cell to an inflated row: title and description text, a tap handler, and a title
 * color that follows the cell's read flag. setup runs on every (re)bind. It keeps a single
 * subscription per holder, so a recycled row stops reacting to its previous cell and shows only
 * the one now bound.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import brivenia.io.bondcommons.BondLogger

class RemoteItemViewHolder(val binding: ItemRemoteBinding) : RecyclerView.ViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(
        ItemRemoteBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
    )

    var item: OneClickRemoteCell? = null
    /**
     * The current read-flag subscription, replaced on each setup.
     */
    var disposable: Disposable? = null

    fun setup(listener: RemoteClickListener, item: OneClickRemoteCell?) {
        this.item = item
        // Falls back to the remote ID when there is no title; a null item leaves both texts empty.
        binding.titleTextView.text = item?.remote?.title ?: item?.remote?.remoteId
        binding.descriptionTextView.text = item?.remote?.shortDescription
        // Reads this.item at tap time, so the tap always reports the cell bound at that moment.
        itemView.setOnClickListener { this.item?.let { listener.onRemoteClicked(it) } }

        // The previous cell's subscription is disposed before subscribing to the new one. The
        // BehaviorSubject emits its current value at once, so the color is set during binding.
        disposable?.dispose()
        disposable = item?.isReadObservable
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ isRead ->
                binding.titleTextView.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (isRead) R.color.black_60 else R.color.black_87
                    )
                )
            }, { throwable ->
                BondLogger.logError(throwable)
            })
    }
}
