/*
 * Clicks through OnboardingActivity using the plain labels its base class gives the buttons: Skip,
 * Next and Done. It checks the slide order, the battery-settings link, where the Crashlytics
 * choice is stored on Done and on Skip, and the slide colours after recreation.
 */
package com.priralor.app202020

import android.provider.Settings
import android.widget.CheckBox
import androidx.preference.PreferenceManager
import com.github.appintro.SlideBackgroundColorHolder
import com.priralor.app202020.activities.OnboardingActivity
import com.priralor.app202020.fragments.FragmentAppIntroBatteryOpt
import com.priralor.app202020.fragments.FragmentAppIntroCrashlytics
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
import org.robolectric.shadows.ShadowToast

/** The onboarding slides. */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * setup runs onStart, which is where the first slide is shown.
     */
    private val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    private fun shown(text: String) = findText(activity.window.decorView, text)

    private fun shown(id: Int) = shown(app.getString(id))

    @Test
    fun walksSixSlidesOpensBatterySettingsAndDoneStoresTheChoice() {
        assertNotNull(shown(R.string.app_intro_welcome_title))
        // Four clicks go from the welcome slide to the fifth, the battery slide. One more reaches
        // the sixth and last slide, where Next is hidden.
        repeat(4) { shown("Next")!!.performClick() }
        assertNotNull(shown(R.string.app_intro_battery_title))
        shown(R.string.title_settings)!!.performClick()
        assertEquals(app.getString(R.string.toast_battery_optimization), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shown("Next")!!.performClick()
        // The check box is found by its label, the Crashlytics summary text. It starts unticked,
        // so one click turns it on.
        assertNull(shown("Next"))
        (shown(R.string.pref_crashlytics_summary) as CheckBox).performClick()
        shown("Done")!!.performClick()
        // With a default of false, this check passes only if true was really written.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_use_crashlytics), false))
        // collectionEnabled returns Any?, so the result is compared with true instead of passed to
        // assertTrue.
        assertEquals(true, collectionEnabled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skipFromTheFirstSlideStoresTheCheckboxAsLeftAndCloses() {
        shown("Skip")!!.performClick()
        // With a default of true, an absent key fails the check.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_use_crashlytics), true))
        assertEquals(false, collectionEnabled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheSlidesWithTheirColours() {
        // Recreation rebuilds the slides from the fragment manager's saved state. The set ignores
        // order and compares only slides that hold a colour.
        val fragments = Robolectric.buildActivity(OnboardingActivity::class.java).setup().recreate().get().supportFragmentManager.fragments
        assertEquals(
            setOf(FragmentAppIntroBatteryOpt::class to app.getColor(R.color.appIntro5PageBg),
                FragmentAppIntroCrashlytics::class to app.getColor(R.color.appIntro6PageBg)),
            fragments.filterIsInstance<SlideBackgroundColorHolder>().map { it::class to it.getDefaultBackgroundColor() }.toSet())
    }
}
