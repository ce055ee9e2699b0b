package com.nordarel.tt

/** Credential success requires provider acceptance and a response proving model access. */
object CredentialValidationPolicy {
    /**
     * A provider error wins; a reply with no error but blank text still fails validation.
     */
    fun error(result: ModelReply): String? =
        result.error ?: if (result.text.isBlank()) "服务未返回可验证的内容" else null
}
