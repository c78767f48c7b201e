/*
 * Groups the flows offered under one id, with optional text; code that builds one must pass id and
 * flows.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PairUnpairFlows(

	@Expose
	@SerializedName("id")
	var id: String,

	@Expose
	@SerializedName("text")
	var text: String? = null,

	@Expose
	@SerializedName("flows")
	var flows: List<PairUnpairFlow>,
)
