package com.nordarel.tt

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val phone = PhoneEnvironment()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnChatWithDisclosureAndRemembersAcceptance() {
        compose.onNodeWithText("Before you start").assertExists()
        compose.onNodeWithText("Ask something").assertExists()
        // the default daily greeting is scheduled at start
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("daily_greeting").get().single().state)
        compose.onNodeWithText("Accept").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Before you start").assertDoesNotExist()
        assertTrue(AppStorage(compose.activity).load().disclosureShown)
        // notifications are on by default, so the app asks for them once the disclosure is accepted
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        val res = compose.activity.resources
        assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", compose.activity.packageName))
    }
}
