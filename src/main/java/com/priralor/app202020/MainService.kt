/*
 * Runs a foreground service that repeatedly counts down a fixed interval and then posts a reminder
 * notification. startTimer schedules a one-shot TimerTask, and when it fires, sendTimeIsUp routes
 * control back through onStartCommand as ACTION_TIME_IS_UP, which calls postNotificationTimeIsUp.
 * Depending on the stored behaviour preference, that method either restarts the countdown at once
 * or waits for a confirm action before restarting. Intents for screen state, the quick settings
 * tile, boot and the stop action all arrive through onStartCommand and start, pause or end the
 * cycle. The timer fields, the preferences and the foreground flag stored in them are shared
 * across these calls.
 */
package com.priralor.app202020

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.service.quicksettings.TileService
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.priralor.app202020.activities.MainActivity

import java.util.Timer
import java.util.TimerTask

/**
 * The service keeps at most one countdown alive: every path that starts counting goes through
 * startTimer, which first discards the previous Timer and task.
 */
class MainService : Service() {

    /**
     * Replaced with a new instance on each startTimer call, because java.util.Timer cannot
     * schedule again after cancel().
     */
    private var timer : Timer? =  null
    /**
     * Kept separately so cancelTimerAndTask can cancel the pending task as well as its Timer.
     */
    private var timerTask : TimerTask? = null
    /**
     * Delay of each countdown, converted to milliseconds as a Long in startTimer.
     */
    private val timeLimitMillis = BuildConfig.CountdownLength

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls always pair within
     * one service lifetime.
     */
    private lateinit var screenReceiver : BroadcastReceiver

    /**
     * Only assigned in onCreate, so it must not be read before the service is created.
     */
    private lateinit var preferences : SharedPreferences

    /**
     * Shared by posting and dismissing the reminder; it differs from the id 1 passed to
     * startForeground, so cancelling the reminder leaves the foreground notification in place.
     */
    private val notificationId = 202020

    /**
     * Set to true when the service enters the foreground and to false in onDestroy, so the stored
     * value tracks whether the service is running.
     */
    private val foregroundEnabledKey = "IS_FOREGROUND_ENABLED"



    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")

    }

    /**
     * Runs on the Timer's background thread. It sends an intent to this same service instead of
     * posting directly, so the notification work runs in onStartCommand on the main thread.
     */
    private fun sendTimeIsUp() {
        Log.d("202020Service","TimerMethod")
        val timerIntent = Intent(this, MainService::class.java)
        timerIntent.action = ACTION_TIME_IS_UP
        startService(timerIntent)
    }

    /**
     * Each call makes its own Timer, so an auto-cancel that is still pending is unaffected by
     * cancelTimerAndTask or startTimer.
     */
    private fun scheduleAutoCancelNotification(timeInMillis : Long) {

        val autoCancelTimer = Timer()

        autoCancelTimer.schedule(object : TimerTask() {
            override fun run() {
                Log.d("202020Service","autoCancelNotificationRun")
                dismissBrakeNotification()
                // Under behaviour "2", the auto-dismissal is also signalled by a short vibration:
                // three 100 ms pulses from vibrateForDuration.
                if (preferences.getString(getString(R.string.pref_key_notification_behaviour),"2")=="2")
                    vibrateForDuration(100)
                this.cancel()
                // Cancelling the one-shot Timer ends its background thread once the task has run.
                autoCancelTimer.cancel()
            }
        },timeInMillis)
    }

    /**
     * Safe to call before any countdown exists, because the null-safe calls do nothing when the
     * fields are null.
     */
    private fun cancelTimerAndTask()
    {
        Log.d("202020Service","cancelTimerAndTask")
        timer?.cancel()
        timer?.purge()
        timerTask?.cancel()
    }

     private fun dismissBrakeNotification() {
        Log.d("202020Service","dismissBrakeNotification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun postNotificationTimeIsUp(){
        Log.d("202020Service","postNotificationTimeIsUp")
        // Stops the countdown first; each behaviour branch below decides whether and when a new
        // one starts.
        cancelTimerAndTask()

        val notifIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        notifIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val notifPendingIntent = PendingIntent.getActivity(this,0,notifIntent,0)

        val notificationBuilder = NotificationCompat.Builder(this,
            ReminderNotificationChannelId)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(getString(R.string.notification_time_up_title))
                .bigText(getString(R.string.notification_time_up_text)))

            .setContentTitle(getString(R.string.notification_time_up_coll_title))
            .setContentText(
                getText(R.string.notification_time_up_coll_text))
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_eye_4dp)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setLocalOnly(true)
            .setContentIntent(notifPendingIntent)

        // Priority only matters before Oreo; from Oreo on, the importance of the reminder channel
        // created in createNotificationChannels applies instead.
        val headsUp = preferences.getBoolean(getString(R.string.pref_key_heads_up),true)


        when(headsUp)
        {
            true->notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
            false->notificationBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        }

        // Each array alternates off and on durations in milliseconds, starting with a wait. For
        // example, "3" gives 0 wait, 100 on, 100 off and 100 on, which is two short pulses. "1"
        // and unknown values have no on segment, so they do not vibrate.
        var pattern : LongArray
        when(preferences.getString(getString(R.string.pref_key_vibrate_style),"1")){
            "1"-> pattern = longArrayOf(0)
            "2"-> pattern = longArrayOf(0,100)
            "3"-> pattern = longArrayOf(0,100,100,100)
            "4"->pattern = longArrayOf(0,600)
            "5"-> pattern= longArrayOf(0,600,200,600)
            else-> pattern = longArrayOf(0)
        }
        notificationBuilder.setVibrate(pattern)


        // Behaviours "1", "2" and unknown values hide the reminder after 20000 ms and restart the
        // countdown at once. "4" restarts it but leaves the reminder up. "3" starts no countdown
        // here; the next one starts only when the confirm action sends ACTION_CONFIRM_BREAK.
        when(preferences.getString(getString(R.string.pref_key_notification_behaviour),"2")){
            "1"->{
                Log.d("202020Service","case1 or case 2 :D ")
                scheduleAutoCancelNotification(20000)
                startTimer()
            }
            "2"->{
                Log.d("202020Service","case1 or case 2 :D ")
                scheduleAutoCancelNotification(20000)
                startTimer()
            }
            "3"->{
                Log.d("202020Service","case3")
                // This intent comes back to onStartCommand, where it dismisses the reminder and
                // calls startTimer.
                val confirmIntent = Intent(this, MainService::class.java)
                confirmIntent.action = ACTION_CONFIRM_BREAK
                val snoozePendingIntent = PendingIntent.getService(this, 0, confirmIntent, 0)
                notificationBuilder.addAction(NotificationCompat.Action(R.drawable.ic_done_black_24dp, getString(R.string.notification_time_up_confirm), snoozePendingIntent))
            }
            "4"->{
                Log.d("202020Service","case4")
                startTimer()
            }
            else-> {
                Log.d("202020Service","case1 or case 2 :D ")
                scheduleAutoCancelNotification(20000)
                startTimer()
            }
        }

        // A custom sound is set only when a sound preference has been stored; otherwise the
        // notification keeps its default sound.
        if (preferences.getString(getString(R.string.pref_key_notification_sound),"")!="")
            notificationBuilder.setSound(Uri.parse(preferences.getString(getString(R.string.pref_key_notification_sound),"")))

        val notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(notificationId,notificationBuilder.build())
    }

    private fun registerScreenReceiver() {
        // Register broadcast receiver to receive screen on/off events
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        // Screen events are handled by ScreenBroadcastReciver, which is registered at runtime with
        // this filter.
        filter.addAction(Intent.ACTION_SCREEN_OFF)

        screenReceiver = ScreenBroadcastReciver()
        registerReceiver(screenReceiver, filter)
    }

    private fun startTimer(){
        Log.d("202020Service","startTimer")
        // Cancelling before creating a new Timer means that repeated starts, such as quick
        // settings followed by a screen-on event, never leave two countdowns running.
        cancelTimerAndTask()

        timer = Timer()

        timerTask = object : TimerTask() {
            override fun run() {
                sendTimeIsUp()
            }
        }
        // This is a one-shot schedule with no period. The cycle repeats only because the reminder
        // handling calls startTimer again.
        timer!!.schedule(timerTask, timeLimitMillis.toLong()) //This timer takes in the timer task and the delay
    }

    private fun showForegroundNotification() {
        Log.d("FOREGROUND_SERVICE", "Start foreground service.")

        // The channels must exist before startForeground on Oreo and later, so they are created on
        // every entry to the foreground.
        createNotificationChannels(this)

        val requestCode = 0
        val stopSelf = Intent(this, MainService::class.java)
        stopSelf.action = ACTION_STOP_FOREGROUND_SERVICE
        // The stop action sends ACTION_STOP_FOREGROUND_SERVICE back to this service, which ends it
        // with stopSelf.
        val pendingStopSelf =
            PendingIntent.getService(this, requestCode, stopSelf, 0)

        val notifIntent = Intent(this, MainActivity::class.java)
        notifIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val notifPendingIntent = PendingIntent.getActivity(this,requestCode,notifIntent,0)

        val foregroundNotification =
            NotificationCompat.Builder(this, ForegroundNotificationChannelId)
                .setContentTitle(getString(R.string.notification_service_coll_title))
                .setContentText(getString(R.string.notification_service_coll_text))
                .setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(getString(R.string.notification_service_title))
                    .bigText(getString(R.string.notification_service_text)))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_statusbar)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .addAction(
                    R.drawable.ic_cancel_service_24dp,
                    getString(R.string.notification_service_action_stop), pendingStopSelf
                )
                .setContentIntent(notifPendingIntent)
                .build()

        startForeground(1, foregroundNotification)

        // Records the running state before asking for the tile to rebind.
        preferences.edit().putBoolean(foregroundEnabledKey,true).apply()
        requestTileUpdate()
    }

    /**
     * stopSelf leads to onDestroy, which does all the cleanup and resets the stored foreground
     * flag.
     */
    private fun stopForegroundService() {
        Log.d("FOREGROUND_SERVICE", "Stop foreground service.")
        // Stop the foreground service.
        stopSelf()
    }

    /**
     * TileService.requestListeningState exists only from Android N, so older versions skip the
     * tile refresh.
     */
    private fun requestTileUpdate() {
        // Requests that the system rebind to the TileService for this component,
        // so that it can update the Tile UI.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                this,
                ComponentName(packageName, QuickSettingsTileService::class.java.name))
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("FOREGROUND_SERVICE", "MainService onCreate().")
        // startTimer replaces this Timer when the first countdown starts.
        timer = Timer()
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        registerScreenReceiver()
    }

    override  fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing or unknown action is ignored, and only the base return value
        // is produced.
        if (intent != null){
            if (intent.action != null) {
                when(intent.action){
                    ACTION_START_FOREGROUND_SERVICE->{
                        Log.d("202020Service", ACTION_START_FOREGROUND_SERVICE)
                        showForegroundNotification()
                        startTimer()
                    }
                    ACTION_CANCEL_BREAK_NOTIFICATION->{
                        Log.d("202020Service","Cancel Notification")
                        dismissBrakeNotification()
                    }
                    // A true extra means the screen turned on, which starts a fresh countdown.
                    // False means it turned off, which pauses counting and hides any reminder that
                    // is showing.
                    ACTION_SCREEN_STATE-> {
                        var screenState = intent.getBooleanExtra("screen_state", false)

                        if (screenState) {
                            Log.d("202020Service","Screen turned ON")
                            startTimer()
                        } else {
                            Log.d("202020Service","Screen turned OFF")
                            cancelTimerAndTask()
                            dismissBrakeNotification()
                        }
                    }
                    ACTION_CONFIRM_BREAK-> {
                        Log.d("202020Service", "Confirm break")
                        dismissBrakeNotification()
                        startTimer()
                    }
                    ACTION_TIME_IS_UP->{
                        Log.d("202020Service", "Time is Up")
                        postNotificationTimeIsUp()
                    }
                    ACTION_QUICK_SETTINGS_START-> {
                        Log.d("202020Service", "Start Service from quick settings tile")
                        showForegroundNotification()
                        startTimer()
                    }
                    ACTION_BOOT_START->{
                        Log.d("202020Service", "Start Service from Boot")
                        // Boot start defaults to enabled. When it is off, the service started for
                        // the boot intent stops itself right away.
                        if (preferences.getBoolean(getString(R.string.pref_key_boot_start),true )){
                            showForegroundNotification()
                            startTimer()
                        }else{
                            stopForegroundService()
                        }

                    }
                    ACTION_STOP_FOREGROUND_SERVICE->{
                        Log.d("202020Service", ACTION_STOP_FOREGROUND_SERVICE)
                        stopForegroundService()
                    }
                }
            }
        }

        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Log.d("202020Service", "onDestroy")

        // Removes the reminder, then the foreground notification, then stops the countdown, so no
        // notification from this service stays visible after it ends.
        dismissBrakeNotification()
        stopForeground(true)
        cancelTimerAndTask()

        unregisterReceiver(screenReceiver)
        // Resets the flag set in showForegroundNotification, then asks the tile to rebind.
        preferences.edit().putBoolean(foregroundEnabledKey,false).apply()
        requestTileUpdate()
    }

    private fun vibrateForDuration(durationMillis: Long) {
        // For 100 the array is 0, 100, 100, 100, 100, 100: three 100 ms pulses with 100 ms gaps,
        // 500 ms in total.
        val patternWithDuration = longArrayOf(
            0 /* no wait before first vibration */,
            durationMillis,
            100 /* pause duration */,
            durationMillis,
            100 /* pause duration */,
            durationMillis
        )

        val v = getSystemService (Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once.
            v.vibrate(VibrationEffect.createWaveform(patternWithDuration,-1))
        } else {

            @Suppress("DEPRECATION")

            v.vibrate(patternWithDuration,-1)
        }
    }

    companion object{
        const val ForegroundNotificationChannelId = "ForegroundNotificationChannel"
        const val ReminderNotificationChannelId = "ReminderNotificationChannelIdd"

        const val ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE"
        const val ACTION_TIME_IS_UP = "ACTION_TIME_IS_UP"
        const val ACTION_CANCEL_BREAK_NOTIFICATION = "ACTION_CANCEL_BREAK_NOTIFICATION"
        const val ACTION_CONFIRM_BREAK = "ACTION_CONFIRM_BREAK"
        const val ACTION_SCREEN_STATE = "ACTION_SCREEN_STATE"
        const val ACTION_QUICK_SETTINGS_START = "ACTION_QUICK_SETTINGS_START"
        const val ACTION_BOOT_START = "ACTION_BOOT_START"


        /**
         * Lives in the companion so callers without a service instance can create the channels.
         * Creating a channel that already exists does not reset the importance or other settings
         * the user has changed.
         */
        fun createNotificationChannels(context: Context) {
            // This won't do anything if the Android version is pre-Oreo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the notification channel.
                val channel1 = NotificationChannel(
                    ReminderNotificationChannelId, context.getString(R.string.notification_channel_take_break),
                    NotificationManager.IMPORTANCE_HIGH)
                // The reminder channel has high importance, so reminders can appear as heads-up
                // notifications on Oreo and later.
                channel1.setShowBadge(true)
                channel1.enableLights(false)
                // VISIBILITY_SECRET hides the notification on the secure lock screen.
                channel1.lockscreenVisibility = Notification.VISIBILITY_SECRET
                channel1.enableVibration(true)
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel1)

                val channel2 = NotificationChannel(
                    ForegroundNotificationChannelId,
                    context.getString(R.string.notification_channel_persistent_service),
                    NotificationManager.IMPORTANCE_NONE)
                channel2.setShowBadge(false)
                channel2.enableLights(false)
                channel2.lockscreenVisibility = Notification.VISIBILITY_SECRET
                manager.createNotificationChannel(channel2)
            }
        }
    }
}
