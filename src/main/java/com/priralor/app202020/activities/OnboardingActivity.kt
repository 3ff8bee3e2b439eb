package com.priralor.app202020.activities

import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priralor.app202020.R
import com.priralor.app202020.fragments.FragmentAppIntroBatteryOpt
import com.priralor.app202020.fragments.FragmentAppIntroCrashlytics

/**
 * Shows a series of introductory slides to the user when the app is first launched.
 *
 * @see MainActivity.showOnboardingIfFirstLaunch
 * @see FragmentAppIntroCrashlytics
 * @see FragmentAppIntroBatteryOpt
 */
class OnboardingActivity : AppIntro() {

    /**
     * Lazily initializes the fragment shown on the final onboarding slide that asks the user
     * to opt into Firebase Crashlytics data collection. The fragment's checkbox is pre-populated
     * with whatever the user previously chose (persisted under the
     * [R.string.pref_key_use_crashlytics] key).
     */
    private val crashlyticsFragment by lazy {
        // Being lazy, the same instance is added as the last slide and later read in
        // finishWithCrashlyticsChoice. A non-lazy getter would return a fragment the user never
        // saw.
        val titleColorBar = ContextCompat.getColor(this, R.color.appIntro6PageBg)
        val title = getString(R.string.dialog_crashlytics_title)
        val message = getString(R.string.dialog_crashlytics_message)

        val preferences = PreferenceManager.getDefaultSharedPreferences(application)
        // No stored choice counts as opted out, so the checkbox starts unchecked.
        val optIn = preferences.getBoolean(getString(R.string.pref_key_use_crashlytics), false)
        val summary = getString(R.string.pref_crashlytics_summary)

        FragmentAppIntroCrashlytics.newInstance(
            titleColorBar, R.drawable.ic_laptop_dev, message, title, summary, optIn
        )
    }

    /**
     * Persists the user's Crashlytics opt-in/opt-out choice, enables or disables Firebase
     * Crashlytics collection accordingly, and closes the activity. Called when the user
     * completes or skips onboarding.
     */
    private fun finishWithCrashlyticsChoice() {
        // Both Done and Skip end here, and both branches write the preference. The stored key and
        // the collection setting therefore always agree once onboarding closes.
        if (crashlyticsFragment.isCheckBoxChecked) {
            Log.d("AppIntro", "enable crashlytics")
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(getString(R.string.pref_key_use_crashlytics), true).apply()
        } else {
            Log.d("AppIntro", "disable crashlytics")
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putBoolean(getString(R.string.pref_key_use_crashlytics), false).apply()
        }
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        /* --------------------------------------------------
        * Common config
        * ----------------------------------------------- */
        super.onCreate(savedInstanceState)
        // Allow color transitions so we have pretty background transitions
        setColorTransitionsEnabled(true)
        // Turn on status bar
        showStatusBar(true)
        // Lock back button
        isSystemBackButtonLocked = true

        /* --------------------------------------------------
        * Add slides
        * ----------------------------------------------- */
        addSlide(AppIntroFragment.newInstance(
            getString(R.string.app_intro_welcome_title),
            getString(R.string.main_fragment_explain_text),
            R.drawable.ic_stare_on_phone,
            // Use ContextCompat to ensure equivalent colors in newer API versions
            ContextCompat.getColor(this, R.color.appIntro1PageBg)))

        addSlide(AppIntroFragment.newInstance(
            getString(R.string.app_intro_take_a_brake_title),
            getString(R.string.main_fragment_et_2),
            R.drawable.ic_mountain,
            ContextCompat.getColor(this, R.color.appIntro2PageBg)))

        addSlide(AppIntroFragment.newInstance(
            getString(R.string.app_intro_rule_title),
            getString(R.string.main_fragment_et_3),
            R.drawable.ic_clock,
            ContextCompat.getColor(this, R.color.appIntro3PageBg)))

        addSlide(AppIntroFragment.newInstance(
            getString(R.string.app_intro_notification_title),
            getString(R.string.app_intro_notification_description),
            R.drawable.ic_phone_in_hand,
            ContextCompat.getColor(this, R.color.appIntro4PageBg)))

        addSlide(
            FragmentAppIntroBatteryOpt.newInstance(
            ContextCompat.getColor(this, R.color.appIntro5PageBg),
            R.drawable.ic_phone_square,
            getString(R.string.app_intro_battery_description),
            getString(R.string.app_intro_battery_title),
            buttonText = getString(R.string.title_settings)
        ))

        // This is the first access to the lazy property, so the fragment is created here, as the
        // final slide.
        addSlide(crashlyticsFragment)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // Finishing goes through the shared helper so Skip persists the checkbox state exactly
        // like Done.
        finishWithCrashlyticsChoice()
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        finishWithCrashlyticsChoice()
    }
}
