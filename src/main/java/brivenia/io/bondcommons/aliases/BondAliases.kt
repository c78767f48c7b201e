package brivenia.io.bondcommons.aliases

import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.exceptions.BondCommonError

typealias Action = (() -> Unit)
typealias BondAction = ((result: BondResponse) -> Unit)
/**
 * Reports a success flag plus an optional BondCommonError describing the failure.
 */
typealias Completion = ((success: Boolean, errorMsg: BondCommonError?) -> Unit)
