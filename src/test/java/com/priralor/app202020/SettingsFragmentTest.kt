/*
 * Every test opens MainActivity, switches the bottom navigation to the settings tab and takes the
 * SettingsFragment from the frame. It then clicks preferences and reads the intents they start
 * from Robolectric's record. The tests cover the version summary, the entries removed on this API
 * level, the ringtone picker round trip, the outgoing links with a fallback for rating, and the
 * Crashlytics switch.
 */
package com.priralor.app202020

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priralor.app202020.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var fragment: SettingsFragment

    @Before
    fun openSettings() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_settings
        shadowOf(Looper.getMainLooper()).idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.frame_layout) as SettingsFragment
        // Pops the onboarding intent, so click later returns only what the preference started.
        shadowOf(app).nextStartedActivity // the first launch's onboarding
    }

    /**
     * Returns null when the fragment has removed the entry with that key.
     */
    private fun pref(key: Int) = fragment.findPreference<Preference>(app.getString(key))

    private fun click(key: Int): Intent {
        pref(key)!!.performClick()
        // Returns null when the click started nothing.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun screenShowsTheVersionAndDropsWhatChannelsHandleOnThisApi() {
        // The version is written out here, so changing the app's version breaks this assertion.
        assertEquals(app.getString(R.string.pref_about_summary_text, "1.2.1"), pref(R.string.pref_key_about)!!.summary)
        // The heads-up, vibration and sound entries are absent on this API level, while the links
        // to channel settings remain.
        assertNull(pref(R.string.pref_key_heads_up))
        assertNull(pref(R.string.pref_key_vibrate_style))
        assertNull(pref(R.string.pref_key_notification_sound))
        assertNotNull(pref(R.string.pref_key_notification_channel_settings))
        assertNotNull(pref(R.string.pref_key_hide_persistent_notification))
    }

    /** The sound entry is dropped on this API level, so its click is handed to the fragment directly. */
    @Test
    fun soundEntryOpensThePickerWithTheStoredValueAndStoresThePick() {
        val key = app.getString(R.string.pref_key_notification_sound)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val stored = Uri.parse("content://media/internal/audio/media/7")
        prefs.edit().putString(key, stored.toString()).commit()
        // The fragment is expected to match the click on the key alone, so a new Preference
        // carrying that key is enough.
        fragment.onPreferenceTreeClick(Preference(activity).apply { this.key = key })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        assertEquals(stored, request.intent.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        val picked = Uri.parse("content://media/internal/audio/media/9")
        // receiveResult hands the result to the activity with the request's code, and from there
        // it reaches the fragment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(picked.toString(), prefs.getString(key, null))

        // A second click must offer the newly stored pick, so the stored value has to be read on
        // every click.
        fragment.onPreferenceTreeClick(Preference(activity).apply { this.key = key })
        val again = shadowOf(activity).nextStartedActivityForResult
        assertEquals(picked, again.intent.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
        // A result without a picked URI stores an empty string rather than removing the key.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent())
        assertEquals("", prefs.getString(key, null))
    }

    @Test
    fun linksOpenShareRatePrivacyChannelsAndLicences() {
        val share = click(R.string.pref_key_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("details?id=com.priralor.app202020"))
        // With activity checks off, the market link is started even though nothing handles it.
        assertEquals("market://details?id=com.priralor.app202020", click(R.string.pref_rate_key).dataString)
        assertEquals(Intent.ACTION_VIEW, click(R.string.pref_key_privacy_policy).action)
        val reminder = click(R.string.pref_key_notification_channel_settings)
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, reminder.action)
        assertEquals(MainService.ReminderNotificationChannelId, reminder.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // hide_persistent_notification opens the settings of the foreground channel, not the
        // reminder channel.
        assertEquals(MainService.ForegroundNotificationChannelId,
            click(R.string.pref_key_hide_persistent_notification).getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(OssLicensesMenuActivity::class.java.name, click(R.string.pref_key_about).component!!.className)
    }

    @Test
    fun rateFallsBackToTheWebLinkWithoutAStoreApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.priralor.app202020"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        // With checks on, starting an intent that nothing resolves throws. The market link
        // therefore fails, and the fragment falls back to the web link, which the browser entry
        // resolves.
        shadowOf(app).checkActivities(true)
        assertEquals(web.dataString, click(R.string.pref_rate_key).dataString)
    }

    @Test
    fun crashlyticsSwitchSetsCollectionAtOnce() {
        val switch = pref(R.string.pref_key_use_crashlytics) as SwitchPreferenceCompat
        // The switch starts off, and each click sets Crashlytics collection at once, without
        // waiting for a restart.
        switch.performClick()
        assertTrue(switch.isChecked)
        assertEquals(true, collectionEnabled())
        switch.performClick()
        assertEquals(false, collectionEnabled())
    }
}

/** What the Crashlytics stand-in was last told. */
fun collectionEnabled() = FirebaseCrashlytics::class.java.getDeclaredField("collectionEnabled")
    .apply { isAccessible = true }.get(FirebaseCrashlytics.getInstance())
