/*
 * Creates Gson instances from one shared builder configuration. gsonWithNulls also writes null
 * fields, which gson() leaves out.
 */
package brivenia.io.bondcommons.helpers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

object GsonHelper {

    fun gson(): Gson {
        return builder().create()
    }

    fun gsonWithNulls(): Gson {
        return builder().serializeNulls().create()
    }

    fun builder(): GsonBuilder {
        val builder = GsonBuilder()
        // Untyped JSON numbers become Long when they are whole and Double otherwise: 3 gives 3L
        // and 3.5 gives 3.5.
        builder.setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        builder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        return builder
    }
}
