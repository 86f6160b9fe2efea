/*
 * Runs as a long-lived service that finds serial devices and starts a port forwarder for each one.
 * On creation it kills leftover socat processes, then probes every tty in the layout map and every
 * attached USB device, each on its own AsyncTask. A probe yields a device name, and on the main
 * thread that name's DeviceOptions go to PortForwarder.start, followed by setForeground. Broadcast
 * receivers rerun the USB probe when a device is attached or a permission is granted, and pass a
 * detached device to PortForwarder.stop. The probe tasks share mTtysLayoutMap and mUsbManager.
 */
package ru.talriria.serialproxy;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import ru.talriria.util.Logcat;
import ru.talriria.util.Root;
import ru.talriria.util.StaticApplication;
import ru.talriria.util.SurvivalService;

public class SerialProxyService extends SurvivalService {

	public static final Logger LOGGER = Logcat.getLogger("SerialProxy");

	/**
	 * Action of the permission reply broadcast; it is added to the attach filter, so the reply
	 * reaches usbAttachedReceiver.
	 */
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static final File PATH_DEV = new File("/dev");

	private UsbManager mUsbManager = null;

	/**
	 * Keys are tty names under /dev. A non-empty value is used as the device name without probing,
	 * an empty value means probe, and a missing key means skip. Probe tasks remove ttys whose
	 * device file is absent.
	 */
	private Map<String, String> mTtysLayoutMap = DeviceOptions.getTtysLayout();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver usbAttachedReceiver = new UsbAttachedReceiver();
	private final BroadcastReceiver usbDetachedReceiver = new UsbDetachedReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		return new SPSBinder();
	}

	@Override
	public void onCreate() {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate();
		Logcat.logToFile();
		LOGGER.info("onCreate");
		StaticApplication.grantAllPermissions();
		StaticApplication.disableDoze();
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Receivers are registered before any probe runs, so a permission reply requested by the
		// first probes is not missed.
		registerBroadcasts();
		DeviceOptions.load();
		// Kills socat processes by name before the tty probes start their own socat.
		SocatForwarder.killall();
		startKernelTtys();
		startUsbDevices();
	}

	@Override
	public void onDestroy() {
		LOGGER.info("onDestroy");
		unregisterBroadcasts();
		super.onDestroy();
	}

	@Override
	protected Notification.Builder makeNotification() {
		Notification.Builder n = super.makeNotification();
		n.setSmallIcon(R.drawable.ic_launcher);
		String dnames = PortForwarder.getDeviceNames();
		// The text shows the forwarded device names as they are when the builder is made.
		String content = (dnames.isEmpty()) ? getString(R.string.no_devices) : (getString(R.string.devices) + ": " + dnames); 
		n.setContentText(content);
		return n;
	}

	private void requestUserPermission(UsbDevice device) {
		// The reply arrives as ACTION_USB_PERMISSION, which usbAttachedReceiver handles by probing
		// the device again once it is granted.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(device, permissionIntent);
	}

	private void registerBroadcasts() {
		IntentFilter f1 = new IntentFilter();
		f1.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		f1.addAction(UsbEventReceiver.ACTION_USB_DEVICE_ATTACHED);
		f1.addAction(ACTION_USB_PERMISSION);
		registerReceiver(usbAttachedReceiver, f1);
		IntentFilter f2 = new IntentFilter();
		f2.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbDetachedReceiver, f2);
	}

	private void unregisterBroadcasts() {
		unregisterReceiver(usbAttachedReceiver);
		unregisterReceiver(usbDetachedReceiver);
	}

	/**
	 * Returns the device name to forward, or "" when there is nothing to start.
	 */
	private class ProbeUsbSerialTask extends AsyncTask<UsbDevice, Void, String> {
		UsbDevice mUsbDevice;
		String mVidPid;
		@Override
		protected String doInBackground(UsbDevice[] usbDevices) {
			mUsbDevice = usbDevices[0];
			// Vendor 0x0403 and product 0x6001 give "0403:6001", the key used to look up candidate
			// names.
			mVidPid = String.format("%04x:%04x", mUsbDevice.getVendorId(), mUsbDevice.getProductId());
			if (!UsbCharacterDevice.isSupported(mUsbDevice)) {
				LOGGER.info("Skip " + mVidPid);
				return "";
			}
			if (!mUsbManager.hasPermission(mUsbDevice)) {
				LOGGER.info("Request device permissions " + mVidPid);
				// Gives up for now; a granted reply rebroadcasts the device and a new task probes
				// it again.
				requestUserPermission(mUsbDevice);
				return "";
			}
			LOGGER.info("Connected " + mVidPid + " " + mUsbDevice.getDeviceName());
			// Printers are not probed; they rely on options stored under the name "Printer".
			if (UsbCharacterDevice.isPrinterDevice(mUsbDevice)) { return "Printer"; }
			Collection<String> deviceNames = DeviceOptions.getDevicesOnUsbId(mVidPid);
			// The first configured name whose probe gets an answer wins, and later names are not
			// tried.
			for (String dn : deviceNames) {
				if (UsbSerialForwarder.probeDevice(mUsbDevice, dn, mUsbManager)) {
					return dn;
				}
			}
			return "";
		}
		@Override
		protected void onPostExecute(String deviceName) {
			// Runs on the main thread, so starting forwarders and updating the notification are
			// not done from the worker.
			if ((deviceName != null) && (!deviceName.isEmpty())) {
				DeviceOptions o = DeviceOptions.getOptions(deviceName);
				if (o == null) {
					LOGGER.severe("No options for " + deviceName);
				} else {
					PortForwarder.start(mUsbDevice, mUsbManager, o);
					setForeground();
				}
			}
		}
	}

	/**
	 * Resolves a tty under /dev to a device name, using the layout map first and probing only when
	 * its value is empty.
	 */
	private class ProbeKernelTtyTask extends AsyncTask<String, Void, String> {
		private String mTtyFullFName = "";
		@Override
		protected String doInBackground(String[] ttyAbbreviations) {
			String tty = ttyAbbreviations[0];
			File ttyFile = new File(PATH_DEV, tty);
			mTtyFullFName = ttyFile.toString();
			if (!ttyFile.exists()) {
				mTtysLayoutMap.remove(tty);
				LOGGER.warning("No device file: " + mTtyFullFName);
				return "";
			}
			// Opens the device file to all users through root, so the unprivileged socat can read
			// and write it.
			Root.syncExec("chmod 666 " + mTtyFullFName);
			String deviceName = mTtysLayoutMap.get(tty);
			if (deviceName == null) { return ""; }
			if (!deviceName.isEmpty()) { return deviceName; }
			// Candidates are the names registered with an empty USB id. If none answers,
			// deviceName stays "" and nothing starts.
			Collection<String> namesToProbe = DeviceOptions.getDevicesOnUsbId("");
			for (String dn : namesToProbe) {
				if (SocatForwarder.probeDevice(mTtyFullFName, dn)) {
					deviceName = dn;
					break;
				}
			}
			return deviceName;
		}
		@Override
		protected void onPostExecute(String deviceName) {
			if ((deviceName == null) || (deviceName.isEmpty())) { return; }
			DeviceOptions o = DeviceOptions.getOptions(deviceName);
			if (o == null) {
				LOGGER.severe("No options for " + deviceName);
			} else {
				PortForwarder.start(mTtyFullFName, o);
				setForeground();
			}
		}
	}

	/**
	 * Also receives ACTION_USB_PERMISSION. Both intents carry EXTRA_DEVICE. A denial is not
	 * probed, so the user is not asked again.
	 */
	class UsbAttachedReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (ACTION_USB_PERMISSION.equals(intent.getAction())
					&& !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { return; }
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			(new ProbeUsbSerialTask()).execute(usbDevice);
		}
	}

	class UsbDetachedReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// The device comes from EXTRA_DEVICE; setForeground then runs with the shorter device
			// list.
			PortForwarder.stop(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			setForeground();
		}
	}
	/**
	 * Lets a client bound in the same process reach the service instance.
	 */
	public class SPSBinder extends Binder {
		public SerialProxyService getService() {
			return SerialProxyService.this;
		}
	}

	private void startUsbDevices() {
		// Each device gets its own probe task, including devices that are not serial adapters; the
		// task skips those.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for (UsbDevice d : deviceList.values()) {
			(new ProbeUsbSerialTask()).execute(d);
		}
	}

	private void startKernelTtys() {
		// A copy of the keys: a task removes a missing tty from the map while this loop goes on.
		for (String tty : new ArrayList<String>(mTtysLayoutMap.keySet())) {
			(new ProbeKernelTtyTask()).execute(tty);
		}
	}
}
