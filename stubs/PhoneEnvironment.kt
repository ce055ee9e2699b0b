package com.nordarel.tt

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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

/**
 * Runs the main looper (and its clock, for coroutine delays) until the condition holds.
 */
internal fun awaitMain(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
