package com.meldafen.androidapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A BroadcastReceiver that receives the compile results.
 * Receiving an Intent displays a notification.
 *
 */
public class CompileBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "CompileBroadcastReceiver";
	/**
	 * A fixed id, so each new result replaces the previous compile notification instead of adding
	 * another one.
	 */
	final static int COMPILE_NOTIFICATION_ID = 0;
	  
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Received Broadcast Intent");

		// Get a reference to the NotificationManager:
		NotificationManager notificationManager = (NotificationManager)
		    context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Instantiate the Notification:
		Notification notification = new Notification(R.drawable.logo,
				context.getText(R.string.compile_finished),
				System.currentTimeMillis());
		
		// Define the Notification's expanded message and Intent:
		Intent notificationIntent = new Intent(context, ResponseActivity.class);
		// Copies every extra of the result broadcast, such as output and errors, so the activity
		// receives the decoded result.
		notificationIntent.putExtras(intent);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent is reused but
		// takes the newest extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, context.getText(R.string.compile_finished),
		        context.getText(R.string.touch_to_see_output), pendingIntent);

		// Pass the Notification to the NotificationManager:
		notificationManager.notify(COMPILE_NOTIFICATION_ID, notification);
		
	}

}
