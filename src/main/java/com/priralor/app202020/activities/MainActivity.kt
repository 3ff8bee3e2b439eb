package com.priralor.app202020.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.priralor.app202020.AppRater
import com.priralor.app202020.MainService
import com.priralor.app202020.R
import com.priralor.app202020.SettingsFragment
import com.priralor.app202020.Util
import com.priralor.app202020.databinding.ActivityMainBinding
import com.priralor.app202020.fragments.MainFragment

/**
 * This is the main Activity
 * Shows either a [MainFragment] or a [SettingsFragment]
 * Also has a FAB that start or stops the foreground [MainService]
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * 0 shows MainFragment and 1 shows SettingsFragment, matching showFragment. It is saved under
     * "CurrentFragment" so the same tab comes back after the activity is recreated.
     */
    private var currentFragment = 0 // Stores the currently displayed Fragment

    /*----Navigation---------------------------------------------------------*/
    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_main -> {
                    currentFragment = 0
                    showFragment(currentFragment)
                }
                R.id.navigation_settings -> {
                    currentFragment = 1
                    showFragment(currentFragment)
                }
                else -> return false
            }
            // Returning true lets the navigation view mark the tapped item as selected. Unknown
            // ids return false and leave the selection as it was.
            return true
        }
    }

    /**
     * Replaces visible fragment based on the passed id [currentFragmentID]
     * @param currentFragmentID fragment to show, 1 -> [SettingsFragment], anything else -> [MainFragment]
     */
    private fun showFragment(currentFragmentID: Int) {
        // No back stack entry is added, so Back leaves the activity rather than returning to the
        // previous tab. Each call builds a new fragment instance.
        val ft = supportFragmentManager.beginTransaction()
        if (currentFragmentID == 1) {
            // Replace the contents of the container with the new fragment
            ft.replace(R.id.frame_layout, SettingsFragment.newInstance())
            binding.fab.hide() // Hide FAB when showing settings
        } else {
            ft.replace(R.id.frame_layout, MainFragment.newInstance())
            binding.fab.show()
        }
        // Complete the changes added above
        ft.commit()
    }

    /* Shared preferences --------------------------------------------------------------------- */
    /**
     * For accessing the preferences
     */
    val prefs by lazy { // Will only intialize if needed
        getSharedPreferences("app_launch_preference", MODE_PRIVATE)
    }

    // Prefs object to push updates to the preferences
    private val prefsEditor by lazy {
        prefs.edit()
    }

    /**
     * Starts the [OnboardingActivity] if its the first launch of the app / app data cleared
     */
    private fun showOnboardingIfFirstLaunch() {
        // The default of true means a missing flag, on first launch or after app data is cleared,
        // shows onboarding. The flag is written before the activity starts, so onboarding appears
        // once even if the user leaves it partway.
        if (prefs.getBoolean("isFistLaunchOnboarding", true)) {
            // Save to indicate that the onboarding has been shown
            prefsEditor.putBoolean("isFistLaunchOnboarding", false)
            prefsEditor.apply()
            // Launch the activity
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }

    /**
     * Updates the FAB icon to indicate its current function
     */
    fun updateFabIcon() {
        // Update the FAB's icon to indicate the current state
        binding.fab.setImageResource(
            if (Util.isServiceRunning(this, MainService::class.java)) {
                R.drawable.ic_alarm_off_white_24dp
            } else {
                R.drawable.ic_alarm_on_white_24dp
            }
        )
    }

    /* Android ----------------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create UI from layout
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /* --------------------------------------------------
        * Retrieve state and display fragment
        * ----------------------------------------------- */
        if (savedInstanceState != null) {
            // A missing key falls back to 0, the main fragment.
            currentFragment = savedInstanceState.getInt("CurrentFragment", 0)
        }
        // This runs on every create, so after recreation any fragment the manager restored is
        // replaced by a fresh one of the same kind.
        showFragment(currentFragment)

        /* --------------------------------------------------
        * Listen for nav selects
        * ----------------------------------------------- */
        binding.navigation.setOnNavigationItemSelectedListener(navigationListener)

        /* --------------------------------------------------
        * FAB code
        * ----------------------------------------------- */
        // Set what happens when the FAB is clicked
        binding.fab.setOnClickListener(object : View.OnClickListener {
            // The icon and snackbar show the requested state, not a confirmed one. updateFabIcon
            // re-reads the real service state when the window regains focus.
            override fun onClick(view: View) {
                // Start the service or stop it if already running
                if (Util.isServiceRunning(applicationContext, MainService::class.java)) {
                    // Stop Service
                    val stopIntent = Intent(applicationContext, MainService::class.java)
                    stopIntent.action = "ACTION_STOP_FOREGROUND_SERVICE"
                    startService(stopIntent)

                    // Change FAB icon
                    binding.fab.setImageResource(R.drawable.ic_alarm_on_white_24dp)

                    // Show user notification
                    Snackbar.make(
                        binding.coorLayout,
                        getString(R.string.toast_service_stopped),
                        Snackbar.LENGTH_LONG
                    ).show()
                } else {
                    // Start service
                    val startIntent = Intent(applicationContext, MainService::class.java)
                    startIntent.action = "ACTION_START_FOREGROUND_SERVICE"
                    startService(startIntent)

                    // Change FAB icon
                    binding.fab.setImageResource(R.drawable.ic_alarm_off_white_24dp)

                    // Show user notification
                    Snackbar.make(
                        binding.coorLayout,
                        getString(R.string.toast_service_started),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        })

        // The starting icon comes from whether the service is actually running, not from any saved
        // state.
        updateFabIcon()

        /* --------------------------------------------------
        * Instructions
        * ----------------------------------------------- */
        showOnboardingIfFirstLaunch()

        /* --------------------------------------------------
        * AppRater
        * ----------------------------------------------- */
        AppRater.app_launched(this)

        /* --------------------------------------------------
        * Create init notication channels
        * ----------------------------------------------- */
        MainService.createNotificationChannels(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save which fragment is currently shown
        super.onSaveInstanceState(outState)
        // This key must match the one read in onCreate.
        outState.putInt("CurrentFragment", currentFragment)
    }

    /* --------------------------------------------------
    * Update FAB icon
    * ----------------------------------------------- */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The icon is re-checked whenever the window regains focus, such as after onboarding
        // closes. That way a service started or stopped while away is reflected.
        if (hasFocus) {
            updateFabIcon()
        }
    }
}
