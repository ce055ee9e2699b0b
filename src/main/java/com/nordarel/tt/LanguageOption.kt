/*
 * The three language choices: follow the system, English, or Chinese.
 */
package com.nordarel.tt

enum class LanguageOption { SYSTEM, ENGLISH, CHINESE }
