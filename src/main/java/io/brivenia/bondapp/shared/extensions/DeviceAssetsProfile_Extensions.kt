/*
 * Converts DeviceAssetsProfile to and from JSON with the shared Gson instance. It also gathers
 * asset URLs from the brand images, the profile's own images and every bridge device type profile.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.helpers.GsonHelper

fun DeviceAssetsProfile.toJsonString(): String {
	return GsonHelper.gson().toJson(this)
}

fun DeviceAssetsProfile.Companion.fromJsonString(jsonString: String): DeviceAssetsProfile?  {
	return GsonHelper.gson().fromJson(jsonString, DeviceAssetsProfile::class.java)
}

fun DeviceAssetsProfile.allUrls(context: Context): List<String> {
	val allUrls = mutableListOf<String>()

	brand?.images?.allUrls(context)?.let {
		allUrls.addAll(it)
	}

	images?.allUrls(context)?.let {
		allUrls.addAll(it)
	}

	// The map's values must be non-null; the !! throws on a null entry.
	bridgeDeviceTypeProfiles?.values?.flatMap {
		it!!.allUrls(context)
	}?.let { allUrls.addAll(it) }

	return allUrls
}
