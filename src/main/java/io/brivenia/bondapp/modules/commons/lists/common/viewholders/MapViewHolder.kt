/*
 * Shows a map row for a CommonListItem.Map with a positioned camera, an optional radius circle, an
 * optional hint and an optional tap action. The map arrives asynchronously, so setup and
 * onMapReady both call the same two refresh methods with mapItem as their shared state; whichever
 * runs second finds both the map and the item set. unbind clears the hint and the shapes drawn on
 * the map.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemMapBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondcommons.extensions.gone
import kotlin.math.sqrt

class MapViewHolder(
    val binding: ItemMapBinding
) : CommonBaseViewHolder(binding.root),
    OnMapReadyCallback {

  /**
   * Null until onMapReady delivers it; every use is a safe call, so map work before then is
   * skipped.
   */
  private var map: GoogleMap? = null
  private var mapItem: CommonListItem.Map? = null

  constructor(
      parent: ViewGroup
  ) : this(ItemMapBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  init {
    binding.mapView.run {
      // The MapView needs onCreate before getMapAsync; passing null restores no saved state.
      onCreate(null)
      getMapAsync(this@MapViewHolder)
    }
  }

  override fun setup(listItem: CommonListItem) {
    val item = listItem as? CommonListItem.Map
    mapItem = item
    refreshMapLocation()
    refreshMapInteraction()
    binding.hintTextView.text = item?.hint
    binding.hintLayout.visibility = if (item?.hint != null) View.VISIBLE else View.GONE
  }

  override fun onMapReady(googleMap: GoogleMap) {
    MapsInitializer.initialize(itemView.context)
    map = googleMap
    map?.mapType = GoogleMap.MAP_TYPE_NORMAL
    map?.uiSettings?.isMapToolbarEnabled = false
    refreshMapLocation()
    refreshMapInteraction()
  }

  private fun refreshMapInteraction() {
    // Gestures are re-enabled and the click listener removed first, so an item without onTapped
    // does not inherit the previous item's tap mode.
    map?.uiSettings?.setAllGesturesEnabled(true)
    map?.setOnMapClickListener(null)
    mapItem?.run {
      onTapped?.run {
        // With a tap action the map stays still and every tap on it runs onTapped.
        map?.uiSettings?.setAllGesturesEnabled(false)
        map?.setOnMapClickListener {
          onTapped?.invoke()
        }
      }
    }
  }

  private fun refreshMapLocation() {
    mapItem?.run {
      // With no circleRadius the camera instead centers on the location at the item's zoom level.
      LatLng(latitude, longitude).also { location ->
        circleRadius?.also {
          map?.addCircle(
              CircleOptions()
                  .center(location)
                  .radius(it)
                  .strokeWidth(0F)
                  .fillColor(ContextCompat.getColor(itemView.context, R.color.azure_24))
          )
          // Corners at radius times √2 toward 225° and 45° form a square whose inscribed circle is
          // the drawn circle; for a 100 m radius each corner lies about 141 m from the center.
          val southwest = SphericalUtil.computeOffset(location, it * sqrt(2.0), 225.0)
          val northeast = SphericalUtil.computeOffset(location, it * sqrt(2.0), 45.0)
          // Fitting those bounds with 16 dp padding keeps the circle just inside the map edges.
          val packAll = CameraUpdateFactory.newLatLngBounds(LatLngBounds(southwest, northeast), 16.dpToPx().toInt())
          map?.moveCamera(packAll)
        } ?: /* ELSE : */ map?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom))
      }
    }
  }

  override fun unbind() {
    binding.hintTextView.text = null
    binding.hintLayout.gone()
    // Removes the circles added by refreshMapLocation, which otherwise pile up each time the
    // holder is set up again.
    map?.clear()
  }
}
