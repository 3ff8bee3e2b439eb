/*
 * Stateless helpers shared by the receivers, tile and settings screen. They read the installed
 * version name, check whether a service class is running, open battery optimization settings, and
 * send an action to MainService. The starter picks foreground or plain service start by Android
 * version, so every caller passes its action through one path.
 */
package com.priralor.app202020;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class Util {

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            // Flags 0 asks for basic package info only, which is enough for versionName.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            versionName = "0.9";
        }
        return versionName;
    }

    /**
     * Matches by fully qualified class name against the system's running-service list; from API 26
     * that list holds only the caller's own services, which is enough for checking its own
     * service.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void openBatteryOptimizationPreferences(Context context) {
        // Below API 23 there is no battery optimization, so the method does nothing and shows no
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Toast.makeText(context, context.getString(R.string.toast_battery_optimization), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // Starting an activity from a non-activity context would need FLAG_ACTIVITY_NEW_TASK,
            // which is not set here.
            context.startActivity(intent);
        }

    }

    public static void startBrakeService(Context context, String action) {
        Intent startIntent = new Intent(context, MainService.class);
        startIntent.setAction(action);
        // From API 26, a service started this way must call startForeground shortly after it
        // starts, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("BootBroadcastReceiver", "startForeground");
            context.startForegroundService(startIntent);
        } else {
            Log.d("BootBroadcastReceiver", "startService");
            context.startService(startIntent);
        }
    }
}
