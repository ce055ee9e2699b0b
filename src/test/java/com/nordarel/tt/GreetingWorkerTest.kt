/*
 * Checks the daily greeting in two ways. GreetingWorker, run directly, posts notification 7080
 * with title "tt" and some text. AppViewModel.setGreeting clamps the time it is given and enqueues
 * or cancels the unique periodic work named daily_greeting in WorkManager.
 */
package com.nordarel.tt

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GreetingWorkerTest {
    @get:Rule val phone = PhoneEnvironment()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun postsAGreeting() {
        // Grants POST_NOTIFICATIONS, so posting the notification is allowed by the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val worker = TestWorkerBuilder.from(app, GreetingWorker::class.java, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7080)
        assertEquals("tt", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.isNotBlank())
    }

    @Test fun setGreetingEnqueuesOrCancelsTheDailyWork() {
        val vm = AppViewModel(app)
        // 25 and 70 are out of range and are clamped to 23:59, the largest valid hour and minute.
        vm.setGreeting(true, 25, 70)
        assertEquals(23 to 59, vm.state.greetingHour to vm.state.greetingMinute)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_greeting").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)
        // The first run is delayed by more than zero and at most one day, so the first greeting
        // comes within 24 hours.
        assertTrue(work.initialDelayMillis in 1..TimeUnit.HOURS.toMillis(24))

        vm.setGreeting(false)
        // Turning the greeting off leaves the unique work in place but marks it CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_greeting").get().single().state)
    }
}
