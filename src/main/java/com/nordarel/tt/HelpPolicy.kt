/*
 * Holds the support contact address and a mailto link with a URL-encoded subject.
 */
package com.nordarel.tt

object HelpPolicy {
    const val SUPPORT_EMAIL = "help@support.example"
    const val SUPPORT_MAILTO = "mailto:$SUPPORT_EMAIL?subject=tera%20Android%20Support"
}
