package com.priralor.app202020;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

/**
 * Asks for a Play Store review once the app has been launched often enough over enough days, and
 * not again until several more launches have passed.
 */
public class AppRater {
    /**
     * Static so the review callback, which runs later, can compare it with the stored index.
     */
    public static long launch_count = 0; // number of launches
    private static final long DAYS_UNTIL_PROMPT = 6; // Min number of days
    private static final long LAUNCHES_UNTIL_PROMPT = 3; // Min number of launches

    // Fetch state from shared preferences
    public static void app_launched(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Increment the launch counter
        launch_count = prefs.getLong("app_launch_count", 0) + 1;
        editor.putLong("app_launch_count", launch_count);

        // Set the date of the first launch if not previously set
        Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
        // Zero means no first-launch date was ever stored, so this launch becomes the start of the
        // waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        // Wait at least n days before opening the prompt
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The long constant keeps the arithmetic in long: 6 days is 6 * 86,400,000 =
            // 518,400,000 ms.
            if (System.currentTimeMillis() >= (date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))) {
                showReviewPrompt(context, prefs, editor);
            }
        }
        // The review callback runs asynchronously, so this commit usually happens before it fires;
        // the callback commits its own write.
        editor.commit();
    }

    public static void showReviewPrompt(Context context, SharedPreferences prefs,
                                        SharedPreferences.Editor editor) {
        // The context must be an Activity, or this cast throws ClassCastException.
        ReviewManager manager = ReviewManagerFactory.create((Activity) context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                // Ask on the first occasion, then again only after more than 6 further launches
                long launchIndexLastAsked = prefs.getLong("launch_index_last_asked", 0);
                // Example: first asked at launch 3, asked again no earlier than launch 10, since
                // 10 - 3 = 7 > 6.
                if (reviewInfo != null && ((launchIndexLastAsked == 0) || ((launch_count - launchIndexLastAsked) > 6))) {
                    editor.putLong("launch_index_last_asked", launch_count);
                    editor.commit();
                    manager.launchReviewFlow((Activity) context, reviewInfo);
                }
            }
        });
    }
}
