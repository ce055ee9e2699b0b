/*
 * Picks a two-letter language code for a search query: kana, Hangul or Han characters decide it,
 * checked in that order; otherwise the chosen option or the system locale decides.
 */
package com.nordarel.tt

import java.util.Locale

internal object SearchLanguagePolicy {
    fun resolve(
        query: String,
        option: LanguageOption,
        systemLanguage: String = Locale.getDefault().language,
    ): String {
        var han = 0
        var kana = 0
        var hangul = 0
        var latin = 0

        query.forEach { character ->
            when (character.code) {
                in 0x3040..0x30FF -> kana += 1
                in 0x4E00..0x9FFF, in 0x3400..0x4DBF -> han += 1
                in 0xAC00..0xD7AF -> hangul += 1
                in 0x41..0x5A, in 0x61..0x7A -> latin += 1
            }
        }

        // Kana is checked before Han, so a mixed query such as "東京へ" resolves to "ja", not "zh".
        if (kana > 0) return "ja"
        if (hangul > 0) return "ko"
        if (han > 0) return "zh"

        return when (option) {
            LanguageOption.SYSTEM -> when (systemLanguage) {
                "zh", "ja", "de", "es", "fr" -> systemLanguage
                else -> "en"
            }
            LanguageOption.CHINESE -> "zh"
            LanguageOption.ENGLISH -> "en"
        }
    }
}
