/*
 * Sets a repeating alarm that wakes the device and starts UtiSimpleIntentService every hour,
 * counting from 00:01 today. Using the same intent and request code each time replaces any earlier
 * alarm instead of adding another.
 */
package com.calnerix.parivar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

public class UtiStartServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
	Calendar updateTime = Calendar.getInstance();
	updateTime.setTimeZone(TimeZone.getDefault());
	// This morning's 00:01 is usually already past, so AlarmManager fires the first run right away
	// and then every hour after.
	updateTime.set(Calendar.HOUR_OF_DAY, 0); // first run at 1 minute past midnight
	updateTime.set(Calendar.MINUTE, 1);

	
	Intent downloader = new Intent(context, UtiSimpleIntentService.class);
	PendingIntent recurringDownload = PendingIntent.getService(context,
			0, downloader, 0);
	AlarmManager alarms = (AlarmManager) context.getSystemService(
			 Context.ALARM_SERVICE);
	alarms.setRepeating(AlarmManager.RTC_WAKEUP, // wakes the device when it fires
			updateTime.getTimeInMillis(),
			AlarmManager.INTERVAL_HOUR, recurringDownload);
  }
}
