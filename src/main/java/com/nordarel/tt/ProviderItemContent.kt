/*
 * Draws one provider row: a bold provider label above the model name, with a remove button at the
 * end.
 */
package com.nordarel.tt

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ProviderItemContent(
    vm: AppViewModel,
    config: ProviderConfig,
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the text column take the leftover width, which pushes the button to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(providerLabel(config.provider), fontWeight = FontWeight.Bold)
            Text(config.model, style = MaterialTheme.typography.bodySmall)
        }
        // Keying remember on vm and config reuses the same handler across recompositions; a new
        // one is built only when either changes.
        IconButton(onClick = remember(vm, config) { RemoveProviderAction(vm, config) }) { RemoveProviderIcon() }
    }
}
