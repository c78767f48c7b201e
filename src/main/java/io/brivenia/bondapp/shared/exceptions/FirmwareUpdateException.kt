package io.brivenia.bondapp.shared.exceptions

import io.brivenia.bondapp.shared.enums.FirmwareUpdateError

// A bond firmware update failed; `error` carries the typed classification.
class FirmwareUpdateException(val error: FirmwareUpdateError) : Exception()
