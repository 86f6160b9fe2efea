package ru.talriria.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

/** Service that runs in the foreground with a notification, and is restarted when killed */
public abstract class SurvivalService extends Service {
	public static final String CHANNEL_ID = "background";
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Keeps the promise of startForegroundService.
		setForeground();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/** The foreground notification; subclasses add their icon and text */
	protected Notification.Builder makeNotification() {
		Notification.Builder n;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.background),
					NotificationManager.IMPORTANCE_LOW));
			n = new Notification.Builder(this, CHANNEL_ID);
		} else {
			n = new Notification.Builder(this);
		}
		n.setContentTitle(getString(R.string.app_name));
		return n;
	}

	/** Shows the current notification, and keeps the service in the foreground */
	protected void setForeground() {
		startForeground(NOTIFICATION_ID, makeNotification().build());
	}
}
