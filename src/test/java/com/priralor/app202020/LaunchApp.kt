/*
 * Prints instead of asserting, so it fails only if the launch itself throws.
 */
package com.priralor.app202020

import com.priralor.app202020.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the launcher's part: creates MainActivity as Android would, then prints the texts the
 * screen shows and the intents the start sent. Run with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Screen of ${activity.javaClass.simpleName}:")
        // shownTexts already skips views that are not visible, and empty texts are dropped here as
        // well.
        shownTexts(activity.window.decorView).filter { it.text.isNotEmpty() }.forEach { println("  ${it.text}") }
        val app = shadowOf(activity.application)
        // Each nextStartedActivity call removes one recorded intent, and null ends the sequence,
        // so every intent the start sent is printed exactly once.
        generateSequence { app.nextStartedActivity }.forEach { println("Started activity: ${it.component?.className}") }
        generateSequence { app.nextStartedService }.forEach { println("Started service: ${it.component?.className} ${it.action}") }
    }
}
