package brivenia.io.bondcommons.exceptions

// Optional `data` carries whatever was partially produced.
// Access it at the catch site: `(e as? PartiallySuccessfulException)?.data as? MyType`.
class PartiallySuccessfulException(val data: Any? = null) : Exception()
