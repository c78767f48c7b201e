/*
 * Decides whether a remote button shows as active by turning a feedback expression such as
 * "state.power==1 and state.light==1" into arithmetic text and evaluating it with EvalEx. Each
 * state.<name> reference is replaced by that key's value from the state map, and any left
 * unmatched become 0.
 */
package io.brivenia.bondapp.shared.helpers

import com.udojava.evalex.Expression
import io.brivenia.bondapp.shared.enums.RemoteControlState
import java.math.BigDecimal
import java.util.HashMap
import brivenia.io.bondcommons.BondLogger

object DeviceStateHelper {
    @Throws(Expression.ExpressionException::class)
    fun getRemoteButtonState(state: HashMap<String, Any>?, feedback: String?): RemoteControlState {
        if (isStateActive(state, feedback)) {
            return RemoteControlState.ACTIVE
        }
        return RemoteControlState.INACTIVE
    }

    @Throws(Expression.ExpressionException::class)
    private fun isStateActive(state: HashMap<String, Any>?, feedback: String?): Boolean {
        // A null or empty state or feedback counts as inactive, and nothing is evaluated.
        if (state == null || state.size <= 0 || feedback == null || feedback.isEmpty()) {
            return false
        }
        val stateDependencies: Sequence<MatchResult> = Regex("state\\.([^<>=]+)").findAll(feedback)
        var string: String = feedback.replace(" and ", " && ").replace(" or ", " || ")
        for (result in stateDependencies) {
            val stateDependency: String = result.value
            val stateVariableName: String = result.value.replace("state.", "")
            for ((variableName, value) in state.entries) {
                if (stateVariableName == variableName) {
                    // The (?!\w) lookahead keeps "state.power" from replacing the start of
                    // "state.powerLevel", and the lambda replacement inserts the value as literal
                    // text.
                    string = Regex(Regex.escape(stateDependency) + "(?!\\w)").replace(string) { value.toString() }
                }
            }
        }

        // Any state variables left unresolved evaluate as 0
        if (string.contains("state.")) {
            // With state {power=1}, the example becomes "1==1 && state.light==1" and then "1==1 &&
            // 0", which evaluates to 0, so the button is inactive.
            string = Regex("(state\\.)[A-z]*(==[\\w\\d-]*)*([<>=]*[\\w\\d-]*(?=\\))*)*").replace(string, "0")
        }
        try {
            return Expression(string).eval() == BigDecimal.ONE
        } catch (runtimeError: Exception) {
            if (string.contains("null")) {
                BondLogger.logError("Error trying to evaluate null state: $string", runtimeError)
            } else {
                BondLogger.reportError("Error trying to evaluate: $string]", runtimeError)
            }
            throw runtimeError
        }
    }
}
