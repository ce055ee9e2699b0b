/*
 * Walks BackgroundExecutionController through beginWork and endWork and through app pause and
 * resume. BackgroundRequestService must start only when work is running while the app is paused,
 * must run in the foreground with its notification, and must stop when the work ends. The
 * controller's state is shared across calls, so the test ends by putting it back to resumed with
 * no work.
 */
package com.nordarel.tt

import android.app.Application
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundRequestServiceTest {
    @Test fun runsInTheForegroundOnlyWhileWorkRunsAndTheAppIsHidden() {
        FakeAndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Marks the app resumed first, so that beginWork alone must not start the service while
        // the app is visible.
        BackgroundExecutionController.onAppResumed(app)
        BackgroundExecutionController.beginWork(app)
        assertNull(shadowOf(app).nextStartedService)

        BackgroundExecutionController.onAppPaused(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundRequestService::class.java.name, started.component!!.className)
        // Builds the service from the very intent the controller sent, so its foreground
        // notification can be inspected.
        val service = Robolectric.buildService(BackgroundRequestService::class.java, started).create().get()
        assertTrue(BackgroundRequestService.runningForTest)
        // The test expects notification id 7081 and this exact title.
        assertEquals(7081, shadowOf(service).lastForegroundNotificationId)
        assertEquals("tera is completing your response", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        BackgroundExecutionController.endWork(app)
        assertEquals(BackgroundRequestService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertFalse(BackgroundRequestService.runningForTest)
        // an extra endWork cannot drive the count below zero and block the next start
        BackgroundExecutionController.endWork(app)
        BackgroundExecutionController.beginWork(app)
        assertEquals(BackgroundRequestService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        BackgroundExecutionController.endWork(app)
        // Leaves the controller resumed with no work, so later tests start from the same state.
        BackgroundExecutionController.onAppResumed(app)
    }
}
