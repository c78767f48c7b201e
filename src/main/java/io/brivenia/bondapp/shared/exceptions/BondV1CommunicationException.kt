package io.brivenia.bondapp.shared.exceptions

// Communication with a V1 bond failed.
class BondV1CommunicationException : Exception()
