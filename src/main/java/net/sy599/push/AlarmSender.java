/*
 * Schedules and cancels one-shot broadcasts to AlarmReceiver, keyed by id, through a single shared
 * instance. The extras carry what the receiver needs to show a reminder and chain the next one.
 */
package net.sy599.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmSender {
	private static final AlarmSender instance = new AlarmSender();

	public static AlarmSender getInstance() {
		return instance;
	}

	public void send(Context context, int id, Long time, String title, String msg, int index) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("appPackage", context.getPackageName());
		intent.putExtra("index", index);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device. A null
		// time throws on unboxing.
		am.set(AlarmManager.RTC_WAKEUP, time, sender(context, id, intent));
	}

	public void cancel(Context context, int id) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender(context, id, new Intent(context, AlarmReceiver.class)));
	}

	// Same id, same PendingIntent (extras aside): a new send replaces the pending alarm, and cancel finds it
	private static PendingIntent sender(Context context, int id, Intent intent) {
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
