/*
 * Converts numbers or JSON elements to Int, or null otherwise.
 */
package brivenia.io.bondcommons.extensions

import com.google.gson.JsonElement

fun Any.getAsInt(): Int? {
  return when (this) {
    is Int -> this
    is Long -> {
      this.toInt()
    }
    is Double -> {
      val int = this.toInt()
      // Whole values only: 3.0 gives 3, 3.5 gives null.
      if (this - int == 0.0) {
        int
      } else null
    }
    is Float -> {
      this.toDouble().getAsInt()
    }
    is JsonElement -> this.asIntOrNull()
    else -> null
  }
}
