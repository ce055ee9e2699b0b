package com.nordarel.tt

/**
 * Non-string values, such as a JSON null, read as empty text rather than the literal "null".
 */
object JsonTextValuePolicy {
    /**
     * Numbers and booleans also read as empty text.
     */
    fun text(value: Any?): String = value as? String ?: ""
}
