/*
 * Resolves the language option to English or Chinese and picks the matching string. SYSTEM means
 * English unless the device language is zh or yue, compared case-insensitively, so "ZH" gives
 * Chinese.
 */
package com.nordarel.tt

import java.util.Locale

object UiLanguagePolicy {
    fun isEnglish(
        option: LanguageOption,
        systemLanguage: String = Locale.getDefault().language,
    ): Boolean = when (option) {
        LanguageOption.ENGLISH -> true
        LanguageOption.CHINESE -> false
        LanguageOption.SYSTEM -> systemLanguage.lowercase() !in setOf("zh", "yue")
    }

    fun text(
        option: LanguageOption,
        chinese: String,
        english: String,
        systemLanguage: String = Locale.getDefault().language,
    ): String = if (isEnglish(option, systemLanguage)) english else chinese
}
