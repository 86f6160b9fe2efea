/*
 * An activity with no UI that receives the system's USB attach intent. It passes the device on as
 * a broadcast with its own action and then finishes.
 */
package ru.talriria.serialproxy;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

public class UsbEventReceiver extends Activity {
	public static final String ACTION_USB_DEVICE_ATTACHED = "r.s.action.USB_DEVICE_ATTACHED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent i = getIntent();
		// The broadcast carries the same EXTRA_DEVICE, and the service's attach receiver listens
		// for this action.
		if ((i != null) && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) {
			Intent fwd = new Intent(ACTION_USB_DEVICE_ATTACHED);
			fwd.putExtra(UsbManager.EXTRA_DEVICE, (Parcelable) i.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			sendBroadcast(fwd); 
		}
		finish();
	}
}
