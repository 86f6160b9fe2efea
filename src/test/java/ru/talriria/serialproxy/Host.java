package ru.talriria.serialproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import ru.talriria.util.Paths;
import ru.talriria.util.Util;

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

    /** A client of the port, once something listens there */
    static Socket connect(InetAddress address, int port) throws IOException {
        for (int i = 0; i < 100; i++) {
            try {
                Socket s = new Socket(address, port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                Util.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /** n bytes from in, or an AssertionError when it closes first */
    static byte[] read(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(buf, got, n - got);
            if (r < 0) {
                throw new AssertionError("closed after " + got + " bytes");
            }
            got += r;
        }
        return buf;
    }

    static String notificationText(Service service) {
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        return (n == null) ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
