package brivenia.io.bondcommons.aliases

typealias Action = (() -> Unit)
typealias BondAction = ((result: DeviceResult) -> Unit)
/**
 * Reports a success flag plus an optional BondError describing the failure.
 */
typealias Completion = ((success: Boolean, errorMsg: BondError?) -> Unit)
