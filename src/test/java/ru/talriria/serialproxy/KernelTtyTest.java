package ru.talriria.serialproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talriria.util.Util;

/**
 * Layout "board" of ttys_layout.xml: ttyHS1 is the gps, ttyMT2 is probed. A pty pair made by socat
 * plays each tty, and the test plays the device on the peer side.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KernelTtyTest {
    private final List<Process> ptys = new ArrayList<Process>();
    private final List<File> links = new ArrayList<File>();

    /** Links a new pty as /dev/tty, and returns the path of its peer */
    private File pty(String tty) throws Exception {
        File dev = new File("/dev", tty);
        assertFalse("the machine has " + dev, dev.exists());
        File peer = new File(Files.createTempDirectory("pty").toFile(), "peer");
        links.add(dev);
        links.add(peer);
        ptys.add(new ProcessBuilder(Host.SOCAT, "pty,raw,echo=0,link=" + dev, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).start());
        assertTrue(Host.idleUntil(() -> dev.exists() && peer.exists(), 5000));
        return peer;
    }

    @After
    public void tearDown() throws Exception {
        for (Process p : ptys) {
            p.destroy();
            p.waitFor();
        }
        for (File f : links) {
            Files.deleteIfExists(f.toPath());
        }
        SocatForwarder.killall();
    }

    @Test
    public void fixedDeviceIsForwardedBothWays() throws Exception {
        File peer = pty("ttyHS1");
        Host.prepare("board");
        SerialProxyService service = Robolectric.buildService(SerialProxyService.class).create().get();
        assertTrue(Host.idleUntil(() -> Host.notificationText(service).contains("gps"), 10000));
        // ttyMT2 has no device file here: it is skipped, so nothing is probed on it.
        Host.idleUntil(() -> false, 2000);
        assertTrue(Host.notificationText(service).startsWith("Devices: "));
        assertFalse(Host.notificationText(service).contains("modem"));

        try (Socket client = Host.connect(InetAddress.getLoopbackAddress(), 5000);
                InputStream device = new FileInputStream(peer);
                OutputStream deviceOut = new FileOutputStream(peer)) {
            client.getOutputStream().write("$PING\r\n".getBytes());
            assertArrayEquals("$PING\r\n".getBytes(), Host.read(device, 7));
            assertTrue(Util.exec("stty", "-F", "/dev/ttyHS1").contains("speed 4800 baud"));
            deviceOut.write("$GPGGA\r\n".getBytes());
            assertArrayEquals("$GPGGA\r\n".getBytes(), Host.read(client.getInputStream(), 8));
        }
    }

    @Test
    public void probedPortForwardsTheDeviceWhoseReplyMatches() throws Exception {
        File peer = pty("ttyMT2");
        // The modem answers "AT\r"; to the scale's "W\r" (probed first) it answers what a scale never does.
        Thread modem = new Thread(() -> {
            try (InputStream in = new FileInputStream(peer); OutputStream out = new FileOutputStream(peer)) {
                byte[] buf = new byte[64];
                int n;
                while ((n = in.read(buf)) > 0) {
                    String request = new String(buf, 0, n);
                    out.write(request.startsWith("AT") ? "AT\r\r\nOK\r\n".getBytes() : "ERROR\r\n".getBytes());
                }
            } catch (Exception e) {
                // the pty is gone: the test is over
            }
        });
        modem.setDaemon(true);
        modem.start();
        Host.prepare("board");
        SerialProxyService service = Robolectric.buildService(SerialProxyService.class).create().get();
        assertTrue(Host.idleUntil(() -> Host.notificationText(service).contains("modem"), 15000));
        assertFalse(Host.notificationText(service).contains("scale"));
        try (Socket client = Host.connect(InetAddress.getLoopbackAddress(), 5001)) {
            client.getOutputStream().write("ATI\r".getBytes());
            assertArrayEquals("AT\r\r\nOK\r\n".getBytes(), Host.read(client.getInputStream(), 9));
        }
    }
}
