package service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hands every posted or removed notification of another app to MyPushMsgService, which counts
 * them per app and tells the band. The package of the posting app goes in the extra "event".
 */
public class MyNotificationService extends NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		send("com.selnorex.new_notification_mfp", sbn);
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		send("com.selnorex.del_notification_mfp", sbn);
	}

	private void send(String action, StatusBarNotification sbn) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("event", sbn.getPackageName());
		sendBroadcast(intent);
	}
}
