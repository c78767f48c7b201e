/*
 * Describes one pairing or unpairing flow: its connection source, title, text, image, PairingMode
 * and the screens it shows. Every parameter has a default except title, so code that builds a flow
 * must always pass a title.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.brivenia.bondcommons.enums.ConnectionSource
import java.io.Serializable

class PairUnpairFlow(
	@Expose
	@SerializedName("order")
	var order: Int = 0,

	@Expose
	@SerializedName("source")
	var source: ConnectionSource = ConnectionSource.UNKNOWN,

	@Expose
	@SerializedName("title")
	var title: String,

	@Expose
	@SerializedName("text")
	var text: String? = null,

	@Expose
	@SerializedName("image_url")
	var imageUrl: String? = null,

	@Expose
	@SerializedName("mode")
	var mode: PairingMode = PairingMode.UNKNOWN,

	@Expose
	@SerializedName("screens")
	var screens: List<PairScreen>? = null,

	) : Serializable
