/*
 * One chat message, pairing a role string with its text.
 */
package com.nordarel.tt

data class ChatMessage(val role: String, val content: String)
