/*
 * Schedules reminder alarms through AlarmSender and works out when each alarm in the chain should
 * fire, keeping them within daytime hours.
 */
package net.sy599.push;

import android.content.Context;
import android.util.Log;

import com.gamecaff.everbattle.R;

import java.util.Date;

public class PushManager {

	public static final int id = 754321;
	public static final String msg = "Master. Please sort your full bag.";
	public static final int dayMiseconds = 43200000;
	public static final int addInterval = 43200000;
	public static final int interval = 43200000;

	public static void addPush(Context context) {
		
		Long time = getTargetTime(0);

		AlarmSender.getInstance().send(context, id, time,
				context.getResources().getString(R.string.app_name), msg, 0);
	}

	/**
	 * The target is now plus 12 hours (43200000 ms) plus 12 hours per index, in local time. Before
	 * 09:00 it moves to 09:00 that day, and from 22:00 on it moves 12 hours later. At 14:00 with
	 * index 0 the target is 02:00, moved to 09:00; at 10:30 it is 22:30, moved to 10:30 the next
	 * day. interval*index is int arithmetic and stays in range up to index 49.
	 */
	public static Long getTargetTime(int index) {
		Date nowDate = new Date();
		
		Date targetDate = new Date(nowDate.getTime() + dayMiseconds
				+ interval * index);
		// Keep reminders out of night hours
		if(targetDate.getHours() < 9){
			targetDate.setHours(9);
			targetDate.setMinutes(0);
			targetDate.setSeconds(0);
		} else {
			if(targetDate.getHours() > 21){
				targetDate = new Date(targetDate.getTime() + dayMiseconds);
			}
		}
		Log.d("sy599", "time:" + targetDate);
		return targetDate.getTime();
	}
	
	
	
	public static void cancelPush(Context context) {
		AlarmSender.getInstance().cancel(context, id);
	}
}
