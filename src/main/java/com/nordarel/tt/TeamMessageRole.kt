/*
 * Lists the four kinds of message author; TeamMessage maps each one to a fallback author label.
 */
package com.nordarel.tt

enum class TeamMessageRole {
    USER,
    PROVIDER,
    SYSTEM,
    CONTROL
}
