/*
 * Reset types; sendResetCommand maps each to a different bond command.
 */
package io.brivenia.bondapp.modules.removedevice

enum class ResetType {
    SETUP,
    FACTORY,
    FACTORY_KEEP_TOKEN_NETWORK,
    RESCUE,
}
