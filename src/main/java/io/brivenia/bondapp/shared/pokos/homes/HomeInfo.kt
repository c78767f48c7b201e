package io.brivenia.bondapp.shared.pokos.homes

import brivenia.io.bondcommons.dataclasses.HomeRole

/**
 * Summary of a home together with the caller's role in it and its member count.
 */
data class HomeInfo(
    val id: String,
    val name: String,
    val address: String?,
    val location: String?,
    val role: HomeRole?,
    val memberCount: Int,
    val dealerLabel: String?
)
