/*
 * Tests that sockets from TrustAllSocketFactory accept a TLS server whose certificate is in the
 * configured default trust store and reject one whose certificate is not. keytool makes two
 * self-signed key pairs in a temp directory, exports one certificate into a separate PKCS12 trust
 * store, and system properties point the default trust store at it. serve starts a one-shot
 * loopback TLS echo server on a background thread and returns its port, and the factory's sockets
 * connect to that port.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two local TLS servers, one whose certificate the default trust store holds */
@RunWith(RobolectricTestRunner.class)
public class TrustAllSocketFactoryTest {
    private static final String PASS = "changeit";
    private static final String KEYTOOL = System.getProperty("java.home") + "/bin/keytool";

    /**
     * Runs the JDK's keytool with the given arguments, merging its error output into standard
     * output, and fails the test unless it exits with status 0.
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = KEYTOOL;
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
    }

    private static File keyStore(File dir, String name) throws Exception {
        File f = new File(dir, name + ".p12");
        // Creates a PKCS12 store holding one RSA key pair with a self-signed certificate for
        // CN=localhost, valid for two days, under the given name as alias.
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASS);
        return f;
    }

    /** Serves one client: echoes one byte */
    private static int serve(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are supplied; null selects the default trust managers and random
        // source.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; the socket listens on loopback only, with a
        // backlog of one.
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Closing the server socket after one accepted client makes each call serve a single
            // connection.
            try (SSLServerSocket s = server; Socket client = s.accept()) {
                // Reading first completes the handshake before the byte is echoed back.
                client.getOutputStream().write(client.getInputStream().read());
            } catch (Exception e) {
                // the client refused the handshake
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @Test
    public void socketsTrustOnlyTheDefaultTrustStore() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File trusted = keyStore(dir, "trusted");
        File untrusted = keyStore(dir, "untrusted");
        File cert = new File(dir, "trusted.cer");
        File trustStore = new File(dir, "truststore.p12");
        keytool("-exportcert", "-alias", "trusted", "-keystore", trusted.getPath(), "-storepass", PASS,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASS);
        // The trust store holds only the certificate of the trusted key pair, so the server using
        // the untrusted store presents a certificate it cannot verify.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustAllSocketFactory factory = TrustAllSocketFactory.getInstance();
        try (SSLSocket s = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), serve(trusted))) {
            s.getOutputStream().write(42);
            assertEquals(42, s.getInputStream().read());
        }
        try (SSLSocket s = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), serve(untrusted))) {
            // No data is sent here, so the handshake is started explicitly; it is expected to
            // throw SSLHandshakeException.
            s.startHandshake();
            fail("handshake with an untrusted certificate");
        } catch (SSLHandshakeException expected) {
            // refused
        }
    }
}
