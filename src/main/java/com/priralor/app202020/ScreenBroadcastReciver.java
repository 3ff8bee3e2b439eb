/*
 * Turns screen on and off broadcasts into an ACTION_SCREEN_STATE request to MainService that
 * carries the screen_state flag.
 */
package com.priralor.app202020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenBroadcastReciver extends BroadcastReceiver {

    /**
     * Kept per receiver instance, so any other action re-sends the last value seen, or false if
     * none has arrived yet.
     */
    public boolean screenOn;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScreenBroadcastReceiver","Received Broadcast");
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }

        Intent i = new Intent(context, MainService.class);
        i.putExtra("screen_state", screenOn);
        i.setAction("ACTION_SCREEN_STATE");
        context.startService(i);
    }
}
