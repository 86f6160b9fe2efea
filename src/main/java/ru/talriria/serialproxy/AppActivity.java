/*
 * Starts the serial proxy service on every resume, using startForegroundService on API 26 and
 * later and startService on older releases.
 */
package ru.talriria.serialproxy;

import android.content.Intent;
import android.os.Build;

import ru.talriria.util.OnlyOnceActivity;

public class AppActivity extends OnlyOnceActivity {
    
    @Override
    protected void onResume() {
        Intent sintent = new Intent(this, SerialProxyService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(sintent);
        } else {
            startService(sintent);
        }
        
        super.onResume();
    }

}
