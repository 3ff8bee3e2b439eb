/*
 * Drives one MainService instance through a ServiceController and hands it each intent by hand.
 * Robolectric records the intents the app sends to services instead of delivering them, so
 * forwardSent replays the oldest one. The countdown is read by reflection from the service's
 * timerTask field and run directly, instead of waiting 20 minutes. After that, the break
 * notification is read under breakId.
 */
package com.priralor.app202020

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.priralor.app202020.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimerTask

/** The service as the FAB, its countdown, its notifications and the receivers drive it. */
@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val controller = Robolectric.buildService(MainService::class.java).create()
    /**
     * This is the id the break notification is expected under. It must match the id MainService
     * posts it with.
     */
    private val breakId = 202020

    private fun send(intent: Intent) = controller.withIntent(intent).startCommand(0, 1)

    /** Hands the service the intent that the app sent last. */
    private fun forwardSent() = send(shadowOf(app).nextStartedService)

    private fun start() = send(Intent(app, MainService::class.java).setAction(MainService.ACTION_START_FOREGROUND_SERVICE))

    /**
     * The lookup goes by field name, so renaming timerTask in MainService breaks these tests only
     * when they run. Null means no countdown is armed.
     */
    private fun countdown() =
        MainService::class.java.getDeclaredField("timerTask").apply { isAccessible = true }.get(controller.get()) as TimerTask?

    /** Runs the armed countdown as its Timer would after 20 minutes. */
    private fun timeUp(): Notification {
        // Runs the task's body on the test thread. What the task sends to the service is then
        // forwarded, and that posts the notification.
        countdown()!!.run()
        forwardSent()
        return notifications.getNotification(breakId)
    }

    /** Minutes left on the count, or null when none is armed; disarms it. */
    private fun minutesLeft(): Long? {
        val task = countdown() ?: return null
        // (left + 30,000) / 60,000 rounds to the nearest minute. For example, 1,199,990 ms left
        // gives 1,229,990 / 60,000 = 20.
        val left = task.scheduledExecutionTime() - System.currentTimeMillis()
        // TimerTask.cancel returns true only for a one-shot task that has not yet run, so a task
        // that already fired gives null. Cancelling also stops the real Timer from firing later in
        // the test.
        return if (task.cancel()) (left + 30_000) / 60_000 else null
    }

    private fun behaviour(value: String) =
        prefs.edit().putString(app.getString(R.string.pref_key_notification_behaviour), value).commit()

    @Test
    fun fabStartShowsPersistentNotificationAndArmsTwentyMinutes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.fab)!!.performClick()
        forwardSent()
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(MainService.ForegroundNotificationChannelId, notification.channelId)
        assertEquals(app.getString(R.string.notification_service_action_stop), notification.actions[0].title)
        assertEquals(MainService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(20L, minutesLeft())
    }

    @Test
    fun timeUpPostsTheBreakNotification() {
        start()
        val notification = timeUp()
        assertEquals(MainService.ReminderNotificationChannelId, notification.channelId)
        assertEquals(app.getString(R.string.notification_time_up_coll_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_time_up_text), notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.ic_eye_4dp, notification.smallIcon.resId)
        assertEquals(app.getColor(R.color.colorPrimary), notification.color)
    }

    @Test
    fun behaviourDecidesRestartAndConfirmAction() {
        start()
        // Only "3" leaves the count unarmed after time is up, and only "3" puts one action on the
        // break notification. The value is passed as the assertion message, so a failure names the
        // setting.
        for ((value, restarts) in listOf("1" to true, "2" to true, "3" to false, "4" to true)) {
            behaviour(value)
            start()
            val notification = timeUp()
            // Without a new count, minutesLeft gives null. This holds whether the field was
            // cleared or still holds the task that ran, whose cancel returns false.
            assertEquals(value, restarts, minutesLeft() == 20L)
            assertEquals(value, if (restarts) null else 1, notification.actions?.size)
        }
    }

    @Test
    fun behaviourTwoDismissesAfterTwentySecondsWithABuzz() {
        // No behaviour is stored here, so the test relies on the default acting like "2".
        start()
        timeUp()
        // Waits in real time rather than idling the looper, so the dismissal after 20 seconds has
        // to come from a timer thread. This makes the test take more than 21 seconds.
        Thread.sleep(21_000)
        assertNull(notifications.getNotification(breakId))
        // The pattern is zero delay, then three 100 ms buzzes with 100 ms pauses between them.
        assertArrayEquals(longArrayOf(0, 100, 100, 100, 100, 100), shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
    }

    /** From Android O on, NotificationCompat leaves vibration and sound to the channel: only priority shows. */
    @Test
    fun headsUpPreferenceSetsThePriority() {
        start()
        assertEquals(NotificationCompat.PRIORITY_HIGH, timeUp().priority)
        prefs.edit().putBoolean(app.getString(R.string.pref_key_heads_up), false).commit()
        // Starting again arms a new count, because the task timeUp ran cannot run twice.
        start()
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, timeUp().priority)
    }

    @Test
    fun confirmActionDismissesAndRestartsTheCount() {
        behaviour("3")
        start()
        val confirm = timeUp().actions[0]
        assertEquals(app.getString(R.string.notification_time_up_confirm), confirm.title)
        // Sending the action's saved intent straight to the service does what tapping the action
        // would.
        send(shadowOf(confirm.actionIntent).savedIntent)
        assertNull(notifications.getNotification(breakId))
        assertEquals(20L, minutesLeft())
    }

    @Test
    fun screenOffClearsTheBreakAndScreenOnStartsANewCount() {
        start()
        timeUp()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // The screen receiver reacts by sending the service an intent, and that intent arrives
        // only once it is forwarded.
        forwardSent()
        assertNull(notifications.getNotification(breakId))
        assertNull(minutesLeft())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        forwardSent()
        assertEquals(20L, minutesLeft())
    }

    @Test
    fun stopActionStopsTheServiceAndDestroyClearsAll() {
        behaviour("4")
        start()
        timeUp()
        send(shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertEquals(0, notifications.size())
        assertFalse(prefs.getBoolean("IS_FOREGROUND_ENABLED", true))
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is ScreenBroadcastReciver })
    }

    @Test
    fun bootStartsTheServiceOnlyWhenThePreferenceIsOn() {
        // The same boot intent is reused below, so the service's own preference check is tested
        // apart from the receiver.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val bootIntent = shadowOf(app).nextStartedService
        assertEquals(MainService.ACTION_BOOT_START, bootIntent.action)
        send(bootIntent)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        // This is a fresh instance, so the first instance's foreground notification cannot be
        // mistaken for this one's.
        val off = Robolectric.buildService(MainService::class.java).create()
        prefs.edit().putBoolean(app.getString(R.string.pref_key_boot_start), false).commit()
        off.withIntent(bootIntent).startCommand(0, 2)
        assertTrue(shadowOf(off.get()).isStoppedBySelf)
        assertNull(shadowOf(off.get()).lastForegroundNotification)
    }
}
