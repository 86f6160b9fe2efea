/*
 * Creates TLS sockets through an SSLContext initialised with the platform's default key and trust
 * managers, shared as one lazily created instance. Every createSocket overload delegates to that
 * context's factory and passes the result through enableTLSOnSocket, which on API level 19 and
 * below can restrict the socket to TLS 1.1 and 1.2. That restriction is off until switchTLSLevel
 * is called, and each call flips it for sockets created afterwards.
 */
package ru.talriria.util;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Socket factory validating certificates with the platform default trust managers */
public class TrustAllSocketFactory extends SSLSocketFactory {
    public static final Logger LOGGER = Logcat.getLogger("SSL");
	private SSLSocketFactory internalSSLSocketFactory = null;

	private static TrustAllSocketFactory sSSLSocketFactory = null;
	
	private boolean mToUseTLS11Flag = false;
	
	public static TrustAllSocketFactory getInstance() {
		// Not synchronized; if creation fails, null is returned and the field stays null, so the
		// next call tries again.
		if (sSSLSocketFactory == null) {
			try {
				sSSLSocketFactory = new TrustAllSocketFactory();
			} catch(Throwable t) {
				LOGGER.severe("Create TrustAllSocketFactory error: "+t);
				return null;
			}
		}
		return sSSLSocketFactory;
	} // getInstance

	public TrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		super();
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null key and trust managers make the context use the platform defaults for both.
		ctx.init(null, null, new SecureRandom());
		internalSSLSocketFactory = ctx.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}
	
	@Override
	public Socket createSocket() throws IOException {
		Socket s = internalSSLSocketFactory.createSocket();
		return enableTLSOnSocket(s);
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		Socket ns = internalSSLSocketFactory.createSocket(s, host, port, autoClose);
		return enableTLSOnSocket(ns);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		Socket ns = internalSSLSocketFactory.createSocket(host, port);
		return enableTLSOnSocket(ns);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		Socket ns = internalSSLSocketFactory.createSocket(host, port, localHost, localPort);
		return enableTLSOnSocket(ns);
	}
	
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket ns = internalSSLSocketFactory.createSocket(host, port);
		return enableTLSOnSocket(ns);
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		Socket ns = internalSSLSocketFactory.createSocket(address, port, localAddress, localPort);
		return enableTLSOnSocket(ns);
	}

	/** Enable TLS 1.1/1.2 on old Android versions if required */
	private Socket enableTLSOnSocket(Socket socket) {
		// Applies only on API level 19 or lower and only while the flag is set; otherwise the
		// socket keeps the protocols the platform enables by default.
		if ((Build.VERSION.SDK_INT <= 19) && mToUseTLS11Flag && (socket != null) && (socket instanceof SSLSocket)) {
			// Replaces the enabled list outright, so TLS 1.0 is no longer offered on such sockets.
			String[] SUPPORTED_PROTOCOLS = {
					  "TLSv1.1", "TLSv1.2",
					};
			((SSLSocket)socket).setEnabledProtocols(SUPPORTED_PROTOCOLS);
		}
		return socket;
	}
	
	/**
	 * Toggle enabling of TLS 1.1/1.2 on created sockets.
	 */
	public void switchTLSLevel() {
		// Only sockets created after the call are affected; sockets already open keep their
		// protocols.
		mToUseTLS11Flag = !mToUseTLS11Flag;
	}
}
