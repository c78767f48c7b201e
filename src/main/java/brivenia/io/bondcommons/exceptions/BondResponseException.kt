package brivenia.io.bondcommons.exceptions

import com.google.gson.JsonElement
import com.google.gson.JsonParser

data class BondResponseException(
    val statusCode: Int?,
    val reason: String,
    // Optional application error code; preferred over `statusCode` in the message.
    val errorCode: Int? = null,
    // The `detail` text of the error body, when present.
    val backendDetail: String? = null,
) : BondCommonError(reason) {

    override val message: String
        get() {
            val messageWithoutSpaces = reason.replaceFirstChar { it.uppercaseChar() }.trim()
            // With neither code set, no label is appended; e.g. "scan busy" with errorCode 1574
            // gives "Scan busy (1574)".
            val codeLabel = (errorCode ?: statusCode)?.let { " ($it)" } ?: ""
            return messageWithoutSpaces + codeLabel
        }

    companion object {
        // Extracts a detail string from a raw JSON error body: the "detail" field, else the first
        // string in any array field, else the first string of a top-level array.
        fun drfDetail(body: String?): String? {
            if (body.isNullOrBlank()) return null
            // A body that is not valid JSON yields null instead of throwing.
            val root = try {
                JsonParser.parseString(body)
            } catch (e: Exception) {
                return null
            }
            return when {
                root.isJsonObject -> {
                    val obj = root.asJsonObject
                    // A non-string `detail` falls through to the array search, which tries fields
                    // in object order.
                    obj.get("detail")?.takeIf { it.isString }?.asString
                        ?: obj.entrySet().firstNotNullOfOrNull { (_, v) ->
                            v.takeIf { it.isJsonArray }?.asJsonArray?.firstOrNull { it.isString }?.asString
                        }
                }
                // Any other top-level value, such as a bare string or number, yields null.
                root.isJsonArray -> root.asJsonArray.firstOrNull { it.isString }?.asString
                else -> null
            }
        }

        private val JsonElement.isString: Boolean
            get() = isJsonPrimitive && asJsonPrimitive.isString
    }
}
