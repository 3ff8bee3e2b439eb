/*
 * Launches MainActivity under Robolectric and checks the first-launch path, the settings tab
 * across recreation, and the FAB's start/stop toggle. The file also defines top-level helpers that
 * other tests in the package use. shownTexts and findText search the visible view tree by text.
 * reportMainServiceRunning fills the running-services list, which decides whether the FAB or the
 * tile sends a start or a stop.
 */
package com.priralor.app202020

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.priralor.app202020.activities.MainActivity
import com.priralor.app202020.activities.OnboardingActivity
import com.priralor.app202020.fragments.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen, its tabs and its FAB. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the controller rather than the activity, so a test can recreate it. setup runs the
     * activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.fab() = findViewById<FloatingActionButton>(R.id.fab)!!

    /**
     * Gives the resource id the FAB's drawable was loaded from, which is compared with R.drawable
     * ids to tell which icon shows.
     */
    private fun MainActivity.fabIcon() = shadowOf(fab().drawable).createdFromResId

    @Test
    fun firstLaunchShowsMainScreenOpensOnboardingOnceAndCountsTheLaunch() {
        val activity = launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame_layout) is MainFragment)
        assertNotNull(findText(activity.window.decorView, activity.getString(R.string.main_fragment_explain_text)))
        assertEquals(R.drawable.ic_alarm_on_white_24dp, activity.fabIcon())
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(MainService.ReminderNotificationChannelId))
        assertNotNull(manager.getNotificationChannel(MainService.ForegroundNotificationChannelId))

        // A second activity in the same test reads the state the first one stored. Onboarding is
        // not started again, and the launch counter reaches 2.
        launch()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(2L, app.getSharedPreferences("app_rater", 0).getLong("app_launch_count", 0))

        // The tour button on the main screen reopens onboarding even after the first launch.
        findText(activity.window.decorView, activity.getString(R.string.main_fragment_app_tour))!!.performClick()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun bottomNavigationSwapsTabsAndTheTabSurvivesRecreation() {
        val controller = launch()
        controller.get().findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_settings
        // The tab switch commits its fragment change through the main looper, so the looper must
        // be idled before the frame is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.frame_layout) is SettingsFragment)
        assertTrue(controller.get().fab().isOrWillBeHidden)

        // After this, controller.get() returns the rebuilt activity, so the settings tab has to
        // come back from saved state.
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.frame_layout) is SettingsFragment)
    }

    @Test
    fun fabStartsTheServiceOrStopsItWhenItRuns() {
        val activity = launch().get()
        activity.fab().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).nextStartedService.action)
        assertEquals(R.drawable.ic_alarm_off_white_24dp, activity.fabIcon())
        // The confirmation is looked up in the activity's own view tree, not as a system toast.
        assertNotNull(findText(activity.window.decorView, activity.getString(R.string.toast_service_started)))

        // Without this the activity manager lists nothing as running, and a second click would
        // send start again.
        reportMainServiceRunning(app)
        activity.fab().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).nextStartedService.action)
        assertEquals(R.drawable.ic_alarm_on_white_24dp, activity.fabIcon())
        assertNotNull(findText(activity.window.decorView, activity.getString(R.string.toast_service_stopped)))
    }
}

/** The shown text views below [view], in layout order. */
fun shownTexts(view: View): Sequence<TextView> = when {
    // A hidden view ends the search for its whole subtree, so a text under an invisible parent is
    // never returned.
    view.visibility != View.VISIBLE -> emptySequence()
    // Buttons and check boxes are TextViews, so they are found by their label.
    view is TextView -> sequenceOf(view)
    // The sequence is lazy, so findText stops at the first match.
    view is ViewGroup -> (0 until view.childCount).asSequence().flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptySequence()
}

/** The shown view whose text is [text], searched below [view]. */
fun findText(view: View, text: String): View? = shownTexts(view).firstOrNull { it.text.toString() == text }

/** Makes the activity manager list MainService as running, as Util.isServiceRunning reads it. */
fun reportMainServiceRunning(app: android.app.Application) {
    val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, MainService::class.java) }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
}
