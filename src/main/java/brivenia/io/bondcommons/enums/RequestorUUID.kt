/*
 * Enumerates requestors by two-character hex codes, and Gson writes and reads each constant as
 * that same code through @SerializedName. from maps a raw code back to its constant but never
 * returns null: unknown or differently cased codes, such as "09" or "0a", become ANONYMOUS.
 */
package brivenia.io.bondcommons.enums

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Because value is a var, reassigning it changes what from matches for later calls, while the Gson
 * name stays fixed by the annotation.
 */
enum class RequestorUUID (var value: String) {
    @SerializedName("00")
    @Expose
    TEST("00"),

    @SerializedName("01")
    @Expose
    ANDROID("01"),

    @SerializedName("02")
    @Expose
    IOS("02"),

    @SerializedName("03")
    @Expose
    BACKEND("03"),

    @SerializedName("04")
    @Expose
    FACTORY("04"),

    @SerializedName("05")
    @Expose
    BOND("05"),

    @SerializedName("06")
    @Expose
    HTTP("06"),

    @SerializedName("07")
    @Expose
    V1("07"),

    @SerializedName("08")
    @Expose
    BPUP("08"),

    // Used for automated commands / transitions
    @SerializedName("0A")
    @Expose
    SCHEDULER("0A"),

    @SerializedName("0B")
    @Expose
    ALEXA("0B"),

    @SerializedName("0C")
    @Expose
    GOOGLE_HOME("0C"),

    @SerializedName("0D")
    @Expose
    SMART_THINGS("0D"),

    @SerializedName("0E")
    @Expose
    ANDROID_WIDGET("0E"),

    @SerializedName("0F")
    @Expose
    IOS_WIDGET("0F"),

    @SerializedName("10")
    @Expose
    IOS_SIRI("10"),



    /**
     * Codes 09 and 11 through FE have no constant here, so from sends them to this one.
     */
    @SerializedName("FF")
    @Expose
    ANONYMOUS("FF");

    companion object {
        fun from(rawValue: String): RequestorUUID {
            return RequestorUUID.values().firstOrNull { it.value == rawValue } ?: ANONYMOUS
        }
    }
}
