/*
 * Builds the settings screen from a preference XML, then prunes it by Android version: below API
 * 26 the channel-settings and hide-notification entries go, and from API 26 the heads-up, vibrate
 * and sound entries go. Clicks on action preferences are routed to intents for the ringtone
 * picker, sharing, the store page, channel settings, licenses and the privacy page. The
 * notification sound has three stored states in default shared preferences: absent (null), silent
 * (empty string) or a URI string. The picker reads this value before opening and writes it back
 * when its result arrives.
 */
package com.priralor.app202020;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Marks the ringtone picker result in onActivityResult; any other request code goes to the
     * superclass.
     */
    public static int REQUEST_CODE_ALERT_RINGTONE = 20203;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded first, because each later step looks up preferences by key and
        // would get null otherwise.
        addPreferencesFromResource(R.xml.preferences);

        removeHideNotificationPreference();
        cleanNotificationPreferences();
        setupCrashlyticsPreference();
        setAboutSummary();
    }

    /**
     * Assumes every key it removes exists in the XML, since a missing category or preference would
     * make findPreference return null.
     */
    public final void cleanNotificationPreferences() {

        PreferenceCategory notificationPreference = findPreference(getString(R.string.pref_key_category_notifications));
        // Channel settings exist only from API 26, so older systems keep the per-app sound,
        // vibrate and heads-up controls instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Preference notificationChannelPreference = findPreference(getString(R.string.pref_key_notification_channel_settings));
            notificationPreference.removePreference(notificationChannelPreference);
        } else {
            // Prevents the user to change their API 26 settings
            Preference headsupSettings = findPreference(getString(R.string.pref_key_heads_up));
            Preference vibrateSettings = findPreference(getString(R.string.pref_key_vibrate_style));
            Preference soundSettings = findPreference(getString(R.string.pref_key_notification_sound));

            notificationPreference.removePreference(headsupSettings);
            notificationPreference.removePreference(vibrateSettings);
            notificationPreference.removePreference(soundSettings);
        }
    }

    /**
     * Null means no sound was ever chosen, an empty string means Silent, and any other value is a
     * ringtone URI string.
     */
    public final String getNotificationSoundUri() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sp.getString(getString(R.string.pref_key_notification_sound), null);
    }

    /**
     * Below API 26 there are no notification channels to hide, so the entry that opens channel
     * settings would have no target.
     */
    public final void removeHideNotificationPreference() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Preference hideNotificationPreference = findPreference(getString(R.string.pref_key_hide_persistent_notification));
            PreferenceCategory miscPreference = findPreference(getString(R.string.pref_key_category_miscellaneous));
            miscPreference.removePreference(hideNotificationPreference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Handled keys return true to consume the click; keys not listed here fall through to the
        // superclass.
        if (preference.getKey().equals(getString(R.string.pref_key_notification_sound))) {
            pickRingtone();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_share))) {
            shareApp();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_rate_key))) {
            openAppStore();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_hide_persistent_notification))) {
            openForegroundChannelSettings();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_notification_channel_settings))) {
            openReminderChannelSettings();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_about))) {
            openLicenses();
            return true;
        } else if (preference.getKey().equals(getString(R.string.pref_key_privacy_policy))) {
            openPrivacyPolicy();
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    public final void openLicenses() {
        Intent licenses = new Intent(getActivity(), OssLicensesMenuActivity.class);
        startActivity(licenses);
    }

    /**
     * Reachable only through the channel-settings entry, which is removed below API 26 where this
     * settings action does not exist.
     */
    public final void openReminderChannelSettings() {
        // The channel id literal has to match the id under which the reminder channel is
        // registered, or the system has no such channel to show.
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplicationContext().getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "ReminderNotificationChannelIdd");
        startActivity(intent);
    }

    /**
     * Reachable only through the hide-notification entry, which is likewise removed below API 26.
     */
    public final void openForegroundChannelSettings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getApplicationContext().getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "ForegroundNotificationChannel");
        startActivity(intent);
    }

    public final void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/20-20-20/privacy/")));
    }

    public final void openAppStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getApplicationContext().getPackageName())));
        }
    }

    /**
     * Opens the system picker with the current choice preselected; the picked value returns
     * through onActivityResult under REQUEST_CODE_ALERT_RINGTONE.
     */
    public final void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI);

        String existingValue = getNotificationSoundUri();
        if (existingValue != null) {
            // An empty stored string maps to a null existing URI, which the picker treats as
            // Silent; null instead falls to the default-sound branch below.
            if (existingValue.length() == 0) {
                // Select "Silent"
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
            }
        } else {
            // No ringtone has been selected, set to the default
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
    }

    /**
     * The shared link carries a fixed package id and is not built from the running package name as
     * openAppStore does.
     */
    public final void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.priralor.app202020");
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, "Share");
        startActivity(shareIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Test", "ActivityResult");

        // The result code is not consulted; the stored sound changes only when the picker returns
        // a data intent.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is stored as an empty string, keeping Silent distinct from the
            // never-chosen null state.
            if (ringtone != null) {
                saveNotificationSound(ringtone.toString());
            } else {
                // "Silent" was selected
                saveNotificationSound("");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * commit writes synchronously, so getNotificationSoundUri sees the new value at once; it
     * writes the same key that method reads.
     */
    public final void saveNotificationSound(String soundUri) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getString(R.string.pref_key_notification_sound), soundUri);
        editor.commit();
    }

    public final void setAboutSummary() {
        // Falls back to the version name "0.9" if the package lookup fails.
        String appVersionName = Util.getAppVersionName(getActivity());

        Preference aboutPreferences = findPreference(getString(R.string.pref_key_about));
        aboutPreferences.setSummary(getString(R.string.pref_about_summary_text, appVersionName));
    }

    public final void setupCrashlyticsPreference() {
        Preference crashlyticsPreference = findPreference(getString(R.string.pref_key_use_crashlytics));
        // Applies the switch to Crashlytics collection right away; returning true also lets the
        // preference store the new value.
        crashlyticsPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // The cast assumes the preference holds a boolean, as a switch or checkbox
                        // does.
                        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(((boolean) o));
                        return true;
                    }
                }
        );
    }

}
