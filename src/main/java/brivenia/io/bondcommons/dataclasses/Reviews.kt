/*
 * Holds a review score and total count, both zero by default.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose

import java.io.Serializable

data class Reviews (@Expose val score: Float = 0.0f,
                    @Expose val total: Long = 0): Serializable
