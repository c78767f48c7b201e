package io.brivenia.bondbackend

/**
 * Each base URL ends in "/", which Retrofit requires.
 */
object BackendConstants {
    private const val BASE_URL = "https://gateway.example/v2/"
    const val API_BASE_URL = "${BASE_URL}api/"
    const val INTERNAL_BASE_URL = "${BASE_URL}internal/"

    const val PORTAL_API_BASE_URL = "https://portal.example/api/"
    const val S3_BASE_URL = "https://updates.example/"
    const val SERVICE_STATUS_BASE_URL = "https://service-status.example/"
}
