/*
 * Resolves each backend base URL from a JVM system property and falls back to a built-in default
 * when the property is unset.
 */
package io.brivenia.bondbackend

object BackendConstants {
    /**
     * Declared first because the next two defaults interpolate it, and Kotlin initializes object
     * properties in declaration order.
     */
    private val BASE_URL = System.getProperty("BASE_URL", "https://gateway.example/v2/")
    val API_BASE_URL = System.getProperty("API_BASE_URL", "${BASE_URL}api/")
    val INTERNAL_BASE_URL = System.getProperty("INTERNAL_BASE_URL", "${BASE_URL}internal/")

    val PORTAL_API_BASE_URL = System.getProperty("PORTAL_API_BASE_URL", "https://portal.example/api/")
    val S3_BASE_URL = System.getProperty("S3_BASE_URL", "https://updates.example/")
    val SERVICE_STATUS_BASE_URL = System.getProperty("SERVICE_STATUS_BASE_URL", "https://service-status.example/")
}
