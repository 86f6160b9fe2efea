/*
 * Starts the serial proxy service, looked up by class name, every time this activity resumes, and
 * only then runs the superclass resume.
 */
package ru.talriria.serialproxy;

import android.content.Intent;
import android.os.Build;

import ru.talriria.util.OnlyOnceActivity;

public class AppActivity extends OnlyOnceActivity {
    
    @Override
    protected void onResume() {
        String classNm = "ru.talriria.serialproxy.SerialProxyService";
        Class<?> serviceCls = null;
        try {
            serviceCls = Class.forName(classNm);
        } catch (ClassNotFoundException cnf) {
            // A missing service class is rethrown as an Error, so the activity crashes rather than
            // resuming without the service.
            throw new NoClassDefFoundError(cnf.getMessage());
        }

        Intent sintent = new Intent(this, serviceCls);
        // From API 26 on, a service started this way must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(sintent);
        } else {
            startService(sintent);
        }
        
        super.onResume();
    }

}
