/*
 * Logs each broadcast it receives, without checking the action, and asks MainService to start with
 * the ACTION_BOOT_START action through the shared starter helper.
 */
package com.priralor.app202020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootBroadcastReceiver", "BootBroadcastReceiver");
        Util.startBrakeService(context, "ACTION_BOOT_START");
    }
}
