@file:JvmName("HomeKt")

package brivenia.io.bondcommons.dataclasses

/**
 * Deterministic Home ordering: by `createdDate` (epoch ms) ascending,
 * missing dates sorting last (`Long.MAX_VALUE`), tie-break by `id`.
 */
fun List<Home>.sortedByCreation(): List<Home> =
    sortedWith(compareBy({ it.createdDate ?: Long.MAX_VALUE }, { it.id }))
