/*
 * Adds USB printer-class devices to the devices the usbserial library handles. A device the
 * library supports is always built by the library; otherwise a printer interface gives a
 * UsbPrinterDevice, and a device that is neither gives null.
 */
package ru.talriria.serialproxy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.felhr.usbserial.UsbSerialDevice;

public abstract class UsbCharacterDevice extends UsbSerialDevice {

	public UsbCharacterDevice(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}

	public static boolean isPrinterDevice(UsbDevice device) {
		return UsbPrinterDevice.findPrinterInterface(device) >= 0;
	}

	public static boolean isSupported(UsbDevice device) {
		return UsbSerialDevice.isSupported(device) || isPrinterDevice(device);
	}

	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		if (UsbSerialDevice.isSupported(device)) {
			return UsbSerialDevice.createUsbSerialDevice(device, connection);
		} else if (isPrinterDevice(device)) {
			return new UsbPrinterDevice(device, connection);
		}
		return null;
	}
}
