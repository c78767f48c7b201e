package io.brivenia.bondapp.shared.exceptions

import brivenia.io.bondcommons.dataclasses.BondVersion

// The operation can only be performed after a firmware update.
class BondRequiresUpdateException(val version: BondVersion) : Exception()
