/*
 * Two action strings: one names a command request, the other its response.
 */
package io.brivenia.bondapp.shared.constants

object IntentActions {
    const val EXECUTE_COMMAND = "execute_command"
    const val COMMAND_RESPONSE = "command_response"
}
