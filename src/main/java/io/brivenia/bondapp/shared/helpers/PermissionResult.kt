/*
 * Carries the outcome of a permission request: grant status, denied names and dismissal flag.
 */
package io.brivenia.bondapp.shared.helpers

data class PermissionResult(
    val allGranted: Boolean,
    val denied: List<String> = emptyList(),
    val permanentlyDenied: List<String> = emptyList(),
    val dismissed: Boolean = false
)
