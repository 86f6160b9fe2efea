/*
 * Exposes one USB serial device as a TCP service on the local host, serving one client at a time.
 * The constructor binds the device and starts a listener thread that accepts a client, opens the
 * device with the options from DeviceOptions, and then runs two copy loops: device to socket on
 * the listener thread, and socket to device on a second thread. Both loops share the volatile
 * mConnectedFlag, so when either side clears it the other stops at its next check, and the session
 * ends. probeDevice separately checks whether an attached device answers a configured probe
 * request.
 */
package ru.talriria.serialproxy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import ru.talriria.util.Util;

/**
 * Port forwarder for USB-Serial devices
 * 
 */
public class UsbSerialForwarder extends PortForwarder {
	// --- Public Attributes:
	/** The size of bulk transfers */
	public static final int USB_BULK_MAX_SIZE = 64;
	/** Timeouts of USB read/write operations, ms */
	public static final int USB_READ_TIMEOUT = 1000;
	public static final int USB_WRITE_TIMEOUT = 60000;
	/** Pause between client connections */
	public static final int RESTART_INTERVAL = 10;
	/** Timeout for connections */
	public static final int SOCKET_TIMEOUT = 15000;
	// --- Members:
	private UsbDevice mUsbDevice = null;
	private UsbManager mUsbManager = null;
	
	/** the ID of this forwarder */
	private String mForwarderId = "";
	
	private ServerSocket mServerSocket = null;

	/**
	 * Shared by the two copy loops of a session: set only once the device is open, cleared by
	 * whichever loop stops first.
	 */
	private volatile boolean mConnectedFlag = false;
	
	private Thread mThread;

	protected UsbSerialForwarder(UsbDevice usbDevice, UsbManager usbManager,
			DeviceOptions deviceOptions) throws Exception {
		super(deviceOptions);
		// Bind the USB device and build the forwarder id
		setUsbDevice(usbDevice);
		mUsbManager = usbManager;
		mThread = new ListenerThread();
		mThread.start();
	}

	@Override
	public UsbDevice getUsbDevice() {
		return mUsbDevice;
	}

	/** Set UsbDevice for this forwarder, right after the construction */
	@Override
	public void setUsbDevice(final UsbDevice usbDevice) {
		String sDeviceName = "null";
		if (usbDevice != null) {
			sDeviceName = String.format("%04x:%04x", usbDevice.getVendorId(),
					usbDevice.getProductId());
		}
		// A new device is bound only if none is bound yet; a second, different device is refused
		// and only logged. Passing null takes the else branch and unbinds.
		if ((usbDevice != null) && (mUsbDevice != null)) {
			if (usbDevice.equals(mUsbDevice))
				LOGGER.info("Reuse device "+sDeviceName);
			else
				LOGGER.severe("Already used: "+sDeviceName+"!="+mForwarderId);
		} else {
			mUsbDevice = usbDevice;
			// Example: tcpPort 5000 with vendor 0x1234 and product 0x00ab gives "5000:1234:00ab";
			// with no device it gives "5000:null".
			mForwarderId = ""+mDeviceOptions.tcpPort+":"+sDeviceName;
		}
	}

	/** Thread to listen for socket accept */
	class ListenerThread extends Thread {
		@Override
		public void run() {
			try {
				// A backlog of 1 lets at most one further client wait while a session runs.
				mServerSocket = new ServerSocket(mDeviceOptions.tcpPort, 1,
						InetAddress.getLocalHost());
				mServerSocket.setReuseAddress(true);
				LOGGER.fine("Listen " + mForwarderId);
			} catch (IOException e) {
				LOGGER.severe("Port listen exc: " + e);
				return;
			}
			// Sessions run one after another for the life of the thread; a short pause separates
			// them.
			while (true) {
				doConnection();
				Util.sleep(RESTART_INTERVAL);
			}
		} // thread run
	} // ListenerThread class

	/** Serves one socket client: socket to device in a separate thread, device to socket here */
	private void doConnection() {
		Socket socket = null;
		byte[] buf = new byte[USB_BULK_MAX_SIZE];
		mConnectedFlag = false;
		try {
			// Blocks until a client connects; the device is opened per client and released when
			// the session ends.
			socket = mServerSocket.accept();
			LOGGER.fine("Accept " + mForwarderId);
			if (mUsbDevice == null) {
				LOGGER.fine("No USB device, close connection "+mForwarderId);
				Util.closeSocket(socket);
				return;
			}
			// If the client sends nothing for this long, the socket-to-device thread's read
			// throws, which clears the flag and ends the whole session.
			socket.setSoTimeout(SOCKET_TIMEOUT);
			// Linger with zero time makes close reset the connection at once instead of waiting to
			// flush.
			socket.setSoLinger(true, 0);
			socket.setKeepAlive(true);
			InputStream socketInputStream = socket.getInputStream();
			OutputStream socketOutputStream = socket.getOutputStream();
			UsbDeviceConnection uc = mUsbManager.openDevice(mUsbDevice);
			if (uc != null) {
				UsbSerialDevice serialDevice = UsbCharacterDevice.createUsbSerialDevice(mUsbDevice, uc);
				if ((serialDevice != null) && (serialDevice.syncOpen())) {
					LOGGER.fine("Open device " + mForwarderId);
					setSerialOptions(serialDevice, mDeviceOptions);
		            mConnectedFlag = true;
					new SocketToDeviceThread(socketInputStream, serialDevice).start();
					LOGGER.fine("Start device2socket " + mForwarderId);
					while ((mUsbDevice != null) && mConnectedFlag) {
			            // The one-second read timeout returns control regularly, so the loop
			            // notices within about a second when the other thread has cleared the
			            // flag.
			            int numBytesRead = serialDevice.syncRead(buf, USB_READ_TIMEOUT);
						if (numBytesRead <= 0)
						    continue;
						try {
							socketOutputStream.write(buf, 0, numBytesRead);
						} catch (IOException e) {
							mConnectedFlag = false;
							break;
						}
					}
					serialDevice.syncClose();
				}
				uc.close();
			}
		} catch (IOException e) {
			LOGGER.fine("Device to socket exc: " + e);
		}

		LOGGER.fine("Stop device2socket " + mForwarderId);
		Util.closeSocket(socket);
		mConnectedFlag = false;
	} // doConnection

	/**
	 * Thread copying bytes from socket to serial
	 */
	class SocketToDeviceThread extends Thread {
		private final InputStream inputStream;
		private final UsbSerialDevice serialDevice;

		@Override
		public void run() {
			socketToSerialLoop(inputStream, serialDevice);
		}

		SocketToDeviceThread(final InputStream inputStream,
				final UsbSerialDevice serialDevice) {
			this.inputStream = inputStream;
			this.serialDevice = serialDevice;
		}
	}

	private void socketToSerialLoop(final InputStream inputStream,
			final UsbSerialDevice serialDevice) {
		byte[] buf = new byte[USB_BULK_MAX_SIZE];
		LOGGER.fine("Start socket2device " + mForwarderId);
		try {
			while ((mUsbDevice != null) && mConnectedFlag) {
				// Reads at most 64 bytes per pass, matching the bulk transfer size used on the
				// device side.
				int numBytesRead = inputStream.read(buf);
				// If EOF
				if (numBytesRead < 0)
					break;
				// If there is something in buffer, write it
				if ((numBytesRead > 0)
						&& (serialDevice.syncWrite(Arrays.copyOf(buf,
								numBytesRead), UsbSerialForwarder.USB_WRITE_TIMEOUT)) < 0)
					break;
			}
		} catch (IOException e) {
			LOGGER.fine("Socket to device exc: " + e);
		}
		LOGGER.fine("Stop socket2device " + mForwarderId);
		// Clearing the flag here makes the device-to-socket loop stop after its current read times
		// out.
		mConnectedFlag = false;
	}

	/** Probe whether connected USB device is of given type */
	public static boolean probeDevice(final UsbDevice usbDevice,
			final String configName, final UsbManager usbManager) {
		DeviceOptions deviceOptions = DeviceOptions.getOptions(configName);
		if (deviceOptions == null)
			return false;
		// A configuration without a probe request accepts any device without opening it.
		if ((deviceOptions.probeRequest == null)
				|| (deviceOptions.probeRequest.length == 0)) {
			LOGGER.info("Default " + configName + " on "
					+ usbDevice.getDeviceName());
			return true;
		}
		LOGGER.info("Probe " + configName + " on " + usbDevice.getDeviceName());
		UsbDeviceConnection uc = usbManager.openDevice(usbDevice);
		if (uc != null) {
			UsbSerialDevice serialDevice = UsbCharacterDevice
					.createUsbSerialDevice(usbDevice, uc);
			if ((serialDevice != null) && (serialDevice.syncOpen())) {
				setSerialOptions(serialDevice, deviceOptions);
				serialDevice.syncWrite(deviceOptions.probeRequest, USB_WRITE_TIMEOUT);
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				byte[] readBuf = new byte[1024];
				// Collects the reply until a read returns nothing within the read timeout, so a
				// reply ends after one second of silence.
				while (true) {
					int numBytesRead = serialDevice.syncRead(readBuf,
							USB_READ_TIMEOUT);
					if (numBytesRead <= 0)
						break;
					byteBuffer.write(readBuf, 0, numBytesRead);
				}
				// Released here, so that the forwarder can claim the device again.
				serialDevice.syncClose();
				byte[] reply = byteBuffer.toByteArray();
				// An empty reply is treated as no match.
				if (reply.length >= 1) {
					LOGGER.fine("probe reply " + Util.hexBytes(reply));
					if (checkProbeReply(deviceOptions, reply)) {
						LOGGER.info("Found " + configName);
						return true;
					}
				}
			}
			uc.close();
		}
		return false;
	} // probeDevice

	/** Setup communication parameters of a serial port */
	public static void setSerialOptions(final UsbSerialDevice serialDevice,
			final DeviceOptions deviceOptions) {
		if (deviceOptions != null) {
			serialDevice.setBaudRate(deviceOptions.baudrate);
			serialDevice.setDataBits(deviceOptions.bits);
			serialDevice.setStopBits(deviceOptions.stopbits);
			// Odd parity wins if both parity options are set; with neither, parity is none.
			serialDevice
					.setParity(deviceOptions.oddParity ? UsbSerialInterface.PARITY_ODD
							: deviceOptions.evenParity ? UsbSerialInterface.PARITY_EVEN
									: UsbSerialInterface.PARITY_NONE);
			serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
		}
	} // setSerialOptions

} // UsbSerialForwarder
