/*
 * Shows the Compose app using one AppViewModel tied to this activity, and reports each resume and
 * pause to BackgroundExecutionController.
 */
package com.nordarel.tt

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.nordarel.tt.ui.theme.TtTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps the same instance across configuration changes such as rotation.
     */
    private val appViewModel by viewModels<AppViewModel>()

    /**
     * Lets tests reach the same view model the UI uses.
     */
    internal fun getViewModelForTest(): AppViewModel = appViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TtTheme {
                TeraApp(appViewModel)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        BackgroundExecutionController.onAppResumed(this)
    }

    override fun onPause() {
        // The pause is reported before super.onPause runs, while resume is reported after
        // super.onResume.
        BackgroundExecutionController.onAppPaused(this)
        super.onPause()
    }
}
