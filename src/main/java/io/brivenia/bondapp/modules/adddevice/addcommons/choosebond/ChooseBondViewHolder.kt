/*
 * Shows one bond as a tappable card, with the base holder filling the shared card views and tap
 * callback. After each shadow update the status line shows either the bond's support error or the
 * number of connected devices.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.choosebond

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemChooseBondBinding
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.BaseBondViewHolder
import io.brivenia.bondapp.shared.enums.AddDeviceType
import brivenia.io.bondcommons.dataclasses.BondShadow

class ChooseBondViewHolder(
  val binding: ItemChooseBondBinding,
  val listener: ChooseBondListener,
  val addDeviceType: AddDeviceType?
): BaseBondViewHolder(
  parent = binding.root,
  contentLayout = binding.constraintLayout,
  cardView = binding.cardView,
  deviceIconImageView = binding.deviceIconImageView,
  bridgeLocationTextView = binding.bridgeLocationTextView,
  bridgeNameTextView = binding.bridgeNameTextView,
  loadingView = binding.loadingView,
  connectedImageView = binding.connectedImageView,
  upgradeBadge = binding.upgradeBadge,
  callback = { bond ->
    listener.onBondSelected(
      bondID = bond.bondID
    )
  }
)
{
  constructor(
    parent: ViewGroup,
    listener: ChooseBondListener,
    addDeviceType: AddDeviceType?,
  ): this(
    binding = ItemChooseBondBinding.inflate(
      LayoutInflater.from(parent.context),
      parent,
      false
    ),
    listener = listener,
    addDeviceType = addDeviceType
  )

  override fun onShadowUpdated(shadow: BondShadow)
  {
    super.onShadowUpdated(shadow = shadow)

    // A support error takes priority, replacing the device count with its own message and color.
    if (bond?.supportError != null)
    {
      bond?.supportError?.let{ currentSupportError ->
        binding.devicesConnectedTextView.text = itemView.context.getString(currentSupportError.msgRes)
        binding.devicesConnectedTextView.setTextColor(itemView.context.getColor(currentSupportError.colorRes))
      }
    } else
    {
      // The count goes in twice, once to choose the plural form and once to fill the number, so 3
      // devices gives the plural text showing 3.
      binding.devicesConnectedTextView.text = itemView.context.resources.getQuantityString(
        /* id = */ R.plurals.x_devices_already_connected,
        /* quantity = */ shadow.devices.count(),
        shadow.devices.count()
      )

      binding.devicesConnectedTextView.setTextColor(itemView.context.getColor(R.color.gray_600))
    }
  }
}
