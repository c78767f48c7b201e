package io.brivenia.bondapp.shared.exceptions

// The bond is password-protected ("locked").
class BondLockedException : Exception()
