/*
 * Posts a daily greeting notification and schedules it through WorkManager. schedule either
 * cancels the unique "daily_greeting" work or enqueues a 24-hour periodic request. That request's
 * first run is delayed to the next occurrence of the chosen hour and minute. doWork reads the
 * saved language to pick English or Chinese text.
 */
package com.nordarel.tt

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

class GreetingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val english = UiLanguagePolicy.isEnglish(
            AppStorage(applicationContext).load().selectedLanguage
        )
        val messages = if (english) {
            listOf(
                "Good things are on their way. Wishing you a smooth day.",
                "A little energy boost has arrived. Good news is lining up.",
                "Your lucky moment is ready. May small joys find you today.",
                "Wishing you momentum, focus, and a pleasant surprise.",
            )
        } else {
            listOf(
                "好运正在敲门，愿你一路顺顺的。",
                "元气已送达，好事正在排队。",
                "锦鲤已就位，愿小确幸准时出现。",
                "祝你状态开挂，收获稳稳的惊喜。",
            )
        }
        // One message per calendar day, rotating through the list.
        Notifications.post(applicationContext, "tt", messages[(System.currentTimeMillis() / 86_400_000L % messages.size).toInt()], 7080)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context, enabled: Boolean, hour: Int, minute: Int) {
            val manager = WorkManager.getInstance(context)
            if (!enabled) {
                manager.cancelUniqueWork("daily_greeting")
                return
            }
            val now = Calendar.getInstance()
            val first = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // If the chosen time today is now or already past, the first run moves to
                // tomorrow; at 09:30 with 08:00 chosen, the delay is 22.5 hours.
                if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
            }
            val request = PeriodicWorkRequest.Builder(GreetingWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(first.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
                .build()
            // UPDATE keeps a single work under this name, applying the new request to one already
            // enqueued instead of adding another.
            manager.enqueueUniquePeriodicWork("daily_greeting", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
