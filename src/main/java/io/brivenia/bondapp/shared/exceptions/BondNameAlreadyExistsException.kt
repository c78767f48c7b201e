package io.brivenia.bondapp.shared.exceptions

// A bond with the requested name already exists.
class BondNameAlreadyExistsException : Exception()
