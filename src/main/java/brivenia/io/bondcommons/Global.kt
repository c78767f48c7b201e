package brivenia.io.bondcommons

// Inlined so that the stack depth is counted from the calling site
internal inline fun fileAndLineTag(depth:Int = 0): String{
    // An out-of-range depth throws, because no bounds check is done here.
    Throwable().stackTrace[depth].apply {
        return "$fileName:$lineNumber"
    }
}

const val APP_LOCK_PRIORITY = 50

const val APP_LOCK_EXPIRATION = 0
