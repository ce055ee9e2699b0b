package com.nordarel.tt

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.text.Charsets

object BedrockModelPolicy {
    @Throws(UnsupportedEncodingException::class)
    fun encodedModelId(model: String): String {
        // Form encoding turns spaces into '+'; the model path needs them as %20.
        return URLEncoder.encode(model, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
