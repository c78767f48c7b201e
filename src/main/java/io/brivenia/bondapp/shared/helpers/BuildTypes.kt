package io.brivenia.bondapp.shared.helpers

/**
 * Contains build types that are available for this app.
 */
enum class BuildTypes(val value: String) {
    /**
     * Each value holds the build type name in lowercase.
     */
    DEBUG("debug"),
    ALPHA("alpha"),
    BETA("beta"),
    RELEASE("release");
}
