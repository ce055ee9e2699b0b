/*
 * Orders provider configs by the declaration order of their provider enum.
 */
package com.nordarel.tt

import java.util.Comparator

internal class SaveProviderComparator : Comparator<ProviderConfig> {
    override fun compare(a: ProviderConfig, b: ProviderConfig): Int = compareValues(a.provider.ordinal, b.provider.ordinal)
}
