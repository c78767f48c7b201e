/*
 * Lists device categories, each with a readable description.
 */
package io.brivenia.bondapp.shared.enums

enum class DeviceCategory(val description: String) {
    SBB ("SBB"),
    RAW_RECORDED ("Raw Recorded"),
    CLOUD_DEVICE ("Cloud Device")
}
