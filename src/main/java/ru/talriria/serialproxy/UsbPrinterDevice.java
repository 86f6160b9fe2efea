/*
 * Drives a USB printer-class interface through the UsbCharacterDevice interface. Opening claims
 * the interface and picks its bulk IN and OUT endpoints. Those endpoints then go either to the
 * base class's reader and writer threads (open) or to its synchronous parameters (syncOpen), and
 * asyncMode records which mode was used. The serial line setters and status getters have empty
 * bodies.
 */
package ru.talriria.serialproxy;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

public class UsbPrinterDevice extends UsbCharacterDevice {
	/** The simple class name, which serves as the log tag. */
	private static final String CLASS_ID = UsbPrinterDevice.class.getSimpleName();
	private UsbInterface mInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbRequest requestIN;

	public UsbPrinterDevice(UsbDevice device, UsbDeviceConnection connection) {
		// An index of -1 selects the first printer-class interface.
		this(device, connection, -1);
	}

	public UsbPrinterDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
		super(device, connection);
		if (iface < 0) {
			iface = findPrinterInterface(device);
		}
		mInterface = device.getInterface(iface);
	}

	@Override
	public boolean open() {
		boolean opened;
		if (openPrinter()){
			// The IN request is bound to the connection before the threads receive it together
			// with the OUT endpoint.
			requestIN = new UsbRequest();
			requestIN.initialize(connection, inEndpoint);
			restartWorkingThread();
			restartWriteThread();
			setThreadsParams(requestIN, outEndpoint);
			asyncMode = true;
			opened = true;
		} else {
			opened = false;
		}

		return opened;
	}

	@Override
	public void close() {
		// Stops both threads before the interface is released and the connection closed.
		killWorkingThread();
		killWriteThread();
		connection.releaseInterface(mInterface);
		connection.close();
	}

	@Override
	public boolean syncOpen() {
		boolean opened;
		if (openPrinter()){
			setSyncParams(inEndpoint, outEndpoint);
			asyncMode = false;
			opened = true;
		} else {
			opened = false;
		}
		return opened;
	}

	@Override
	public void syncClose() {
		connection.releaseInterface(mInterface);
		connection.close();
	}

	private boolean openPrinter() {
		// Passing true asks Android to detach any kernel driver holding the interface.
		if (connection.claimInterface(mInterface, true)) {
			Log.i(CLASS_ID, "Interface succesfully claimed");
		}
		else
		{
			Log.i(CLASS_ID, "Interface could not be claimed");
			return false;
		}

		// Assign endpoints
		int numberEndpoints = mInterface.getEndpointCount();
		// Interrupt and control endpoints are ignored; if several bulk endpoints share a
		// direction, the last one wins.
		for (int i=0;i<=numberEndpoints-1;i++){
			UsbEndpoint endpoint = mInterface.getEndpoint(i);
			if(endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection()==UsbConstants.USB_DIR_IN){
				inEndpoint = endpoint;
			}
			else if(endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection()==UsbConstants.USB_DIR_OUT){
				outEndpoint = endpoint;
			}
		}
		// Both directions are required, because open and syncOpen pass both endpoints to the base
		// class.
		if (outEndpoint == null || inEndpoint == null){
			Log.i(CLASS_ID, "Interface does not have an IN or OUT interface");
			return false;
		}

		return true;
	}

	/**
	 * Returns the index of the first interface whose class is printer, or -1 when there is none.
	 */
	public static int findPrinterInterface(UsbDevice device) {
		int count = device.getInterfaceCount();
		for (int i = 0; i < count; i++) {
			UsbInterface iface = device.getInterface(i);
			if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
				return i;
			}
		}
		Log.i(CLASS_ID, "There is no printer class interface");
		return -1;
	}

	/**
	 * Printers have no line settings, so this setter and those below leave the device unchanged.
	 */
	@Override
	public void setBaudRate(int baudRate) {
	}

	@Override
	public void setDataBits(int dataBits) {
	}

	@Override
	public void setStopBits(int stopBits) {
	}

	@Override
	public void setParity(int parity) {
	}

	@Override
	public void setFlowControl(int flowControl) {
	}

	@Override
	public void getCTS(UsbCTSCallback ctsCallback) {
	}

	@Override
	public void getDSR(UsbDSRCallback dsrCallback) {
	}

	@Override
	public void setDTR(boolean state) {
	}

	@Override
	public void setRTS(boolean state) {
	}

	@Override
	public void getBreak(UsbBreakCallback breakCallback) {
	}

	@Override
	public void getFrame(UsbFrameCallback frameCallback) {
	}

	@Override
	public void getOverrun(UsbOverrunCallback overrunCallback) {
	}

	@Override
	public void getParity(UsbParityCallback parityCallback) {
	}
}
