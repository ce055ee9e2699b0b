/*
 * Runs the validate-and-save callback; a non-null result is shown as an error and validating ends.
 */
package com.nordarel.tt

import androidx.compose.runtime.MutableState

internal suspend fun ValidateAndSaveProvider(
    onValidateAndSave: suspend (ProviderConfig) -> String?,
    config: ProviderConfig,
    validationFailed: String,
    validationError: MutableState<String?>,
    validating: MutableState<Boolean>,
) {
    val error = onValidateAndSave(config)
    // Null means success, and validating is then not reset here.
    if (error != null) {
        validationError.value = "$validationFailed：$error"
        validating.value = false
    }
}
