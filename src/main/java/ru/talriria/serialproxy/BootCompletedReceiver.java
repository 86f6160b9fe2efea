/*
 * Starts the serial proxy service for any broadcast received, without checking the intent action,
 * using startForegroundService on API 26 and later and startService before.
 */
package ru.talriria.serialproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sintent = new Intent(context, SerialProxyService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(sintent);
        } else {
            context.startService(sintent);
        }
    }

}
