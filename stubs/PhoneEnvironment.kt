package com.nordarel.tt

import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Stand-in for what a phone gives the app before it starts: the AndroidKeyStore (absent under
 * Robolectric), WorkManager started by androidx.startup's provider (Robolectric creates no manifest
 * providers) and the model/search hosts (the stand-in server of StandIn.java). Each test is a fresh
 * app process, so AndroidX's static factory must forget the previous test's Application.
 */
class PhoneEnvironment : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.nordarel.tt.androidx-startup")
        StandInServer.start()
    }
}
