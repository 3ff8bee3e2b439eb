package com.priralor.app202020

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
        printTexts(activity.window.decorView)
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedActivity }.forEach { println("Started activity: ${it.component?.className}") }
        generateSequence { app.nextStartedService }.forEach { println("Started service: ${it.component?.className} ${it.action}") }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
