/*
 * Checks when AppRater asks the Play review library for a review. Each test writes a launch count
 * and a first-launch time into the app_rater preferences, runs one or more launches, and then
 * reads either the PlayCore log or the stored launch_index_last_asked.
 */
package com.priralor.app202020

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.priralor.app202020.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** The review prompt. */
@RunWith(RobolectricTestRunner::class)
class AppRaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("app_rater", 0)

    /**
     * A daysAgo of 7 gives 604,800,000 ms before now. commit writes at once, so the next launch
     * reads these values.
     */
    private fun seed(launches: Long, daysAgo: Long) = prefs.edit().putLong("app_launch_count", launches)
        .putLong("date_first_launch", System.currentTimeMillis() - daysAgo * 24 * 60 * 60 * 1000).commit()

    private fun launch() {
        AppRater.app_launched(activity)
        // Runs what the launch posted to the main looper, such as the review flow's callbacks,
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The real review library logs each review flow it is asked for. */
    private fun reviewRequested() = ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg }

    @Test
    fun thirdLaunchSixDaysOnAsksTheReviewLibrary() {
        seed(2, 7)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(reviewRequested())
    }

    @Test
    fun noRequestBeforeThreeLaunchesOrSixDays() {
        seed(1, 7)
        launch()
        // This overwrites the count the last launch stored, so the sixth launch falls on day five:
        // it has enough launches but too few days.
        seed(5, 5)
        launch()
        assertEquals(false, reviewRequested())
    }

    /**
     * The shadow makes ReviewManagerFactory.create hand out the fake manager. instrumentedPackages
     * lets Robolectric apply the shadow to the review library's classes.
     */
    @Test
    @Config(shadows = [FakeReviewManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.review"])
    fun asksAgainOnlyAfterMoreThanSixFurtherLaunches() {
        seed(2, 7)
        launch()
        assertEquals(3L, prefs.getLong("launch_index_last_asked", 0))
        repeat(6) { launch() }
        assertEquals(3L, prefs.getLong("launch_index_last_asked", 0))
        // Launches four to nine keep the index at 3. The tenth, seven launches after the last ask,
        // is stored as the new index.
        launch()
        assertEquals(10L, prefs.getLong("launch_index_last_asked", 0))
    }

    /** Hands AppRater the review library's own fake manager, whose review flow succeeds. */
    @Implements(ReviewManagerFactory::class)
    class FakeReviewManagerFactory {
        companion object {
            @JvmStatic
            @Implementation
            fun create(context: Context): ReviewManager = FakeReviewManager(context)
        }
    }
}
