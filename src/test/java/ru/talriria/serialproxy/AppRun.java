package ru.talriria.serialproxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host:
 * mvn test -Dtest=AppRun -Dlayout=board -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Host.prepare(System.getProperty("layout", ""));
        Robolectric.buildActivity(AppActivity.class).setup();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        SerialProxyService service = Robolectric.buildService(SerialProxyService.class, intent)
                .create().startCommand(0, 1).get();
        String[] shown = {null};
        Host.idleUntil(() -> {
            String text = Host.notificationText(service);
            if (!text.equals(shown[0])) {
                System.out.println("Notification: " + text);
                shown[0] = text;
            }
            return false;
        }, 1000L * Long.parseLong(System.getProperty("seconds", "60")));
    }
}
