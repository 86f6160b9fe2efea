package ru.talriria.serialproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import ru.talriria.util.Paths;

/** The host's part that Android plays on a device: files in place, the main looper turning */
final class Host {
    static final String SOCAT = "/usr/bin/socat";

    private Host() {
    }

    /** Puts Debian's socat where the APK would ship it, and the layout name on the sdcard */
    static void prepare(String layout) throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        if ((info.nativeLibraryDir == null) || info.nativeLibraryDir.isEmpty()) {
            info.nativeLibraryDir = Files.createTempDirectory("lib").toString();
        }
        File socat = new File(info.nativeLibraryDir, "libsocat.so");
        if (!socat.exists()) {
            Files.createSymbolicLink(socat.toPath(), new File(SOCAT).toPath());
        }
        if (layout != null) {
            Files.write(new File(Paths.getSdcardDir(), "ttys.layout").toPath(), layout.getBytes());
        }
    }

    /** Turns the main looper, as Android does, until the condition holds or the time is out */
    static boolean idleUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    static String notificationText(Service service) {
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        return (n == null) ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
