package ru.talriria.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import java.util.logging.Logger;

/** Application that keeps its context for static helpers and asks root for the app's rights */
public class StaticApplication extends Application {
	public static final Logger LOGGER = Logcat.getLogger("StaticApplication");

	private static Context sContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity, receiver or service of the app is made.
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}

	/** Grants every permission that the manifest requests through root's pm */
	public static void grantAllPermissions() {
		String pkg = sContext.getPackageName();
		try {
			PackageInfo info = sContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null) {
				return;
			}
			for (String permission : info.requestedPermissions) {
				Root.syncExec("pm grant " + pkg + " " + permission);
			}
		} catch (NameNotFoundException e) {
			LOGGER.severe("No package info: " + e);
		}
	}

	/** Puts the app on the doze whitelist, so that it keeps running with the screen off */
	public static void disableDoze() {
		Root.syncExec("dumpsys deviceidle whitelist +" + sContext.getPackageName());
	}
}
