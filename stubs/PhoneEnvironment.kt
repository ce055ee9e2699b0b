package com.nordarel.tt

import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Stand-in for what a phone gives the app before it starts: the AndroidKeyStore (absent under
 * Robolectric), WorkManager started by androidx.startup's provider (Robolectric creates no manifest
 * providers) and the model/search hosts (the stand-in server of StandIn.java).
 */
class PhoneEnvironment : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.nordarel.tt.androidx-startup")
        StandInServer.start()
    }
}
