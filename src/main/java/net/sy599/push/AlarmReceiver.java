/*
 * Handles each reminder alarm. Unless the stored push setting is "no", it posts a notification
 * built from the alarm's extras that opens the app, then schedules the next alarm in the chain.
 * The chain starts at index 0 from PushManager.addPush and stops after index 10, so it gives at
 * most eleven reminders. A push value of "no" ends the chain at once.
 */
package net.sy599.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.R;

import java.lang.reflect.Field;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Records the last stage reached; the catch-all toast shows it.
		String error = "get data start！";
		try {
		Cocos2dxLocalStorage.init(context,"jsb.sqlite","data");
		// Appending an empty string turns a missing value into "null", which is not "no", so
		// reminders stay on by default.
		String content = Cocos2dxLocalStorage.getItem("push")+"";
		Cocos2dxLocalStorage.destory();
		if(!content.equals("no")){
		int id = intent.getIntExtra("id", 0);
		String title = intent.getStringExtra("title");
		String msg = intent.getStringExtra("msg");
		String appPackage = intent.getStringExtra("appPackage");
		int index = intent.getIntExtra("index", 0);
	error = "get all data！"+msg;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.cast_ic_notification_1, msg,
				System.currentTimeMillis());
		notification.defaults = android.app.Notification.DEFAULT_SOUND;
		notification.icon =com.gamecaff.everbattle.R.drawable.push_icon;
		 // A null launch intent makes the next line throw, which ends in the toast below with no
		 // notification.
		 Intent i =  context.getPackageManager().getLaunchIntentForPackage(appPackage );
		 i.putExtra("startupFlag", "notification");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
		notification.setLatestEventInfo(context, title, msg, contentIntent );
		// Swap the large icon in the system notification layout for the app icon
		Field field = Class.forName("com.android.internal.R$id").getField("icon");
		field.setAccessible(true);
		int id_icon = field.getInt(null);
		if(notification.contentView != null){
			notification.contentView.setImageViewResource(id_icon,com.gamecaff.everbattle.R.drawable.icon);	
		}
		error = "start tongzhi！";
		// Posting under an id that is already shown replaces that notification instead of adding
		// another.
		nm.notify(id, notification);

		// Schedule the next reminder in the chain
		if (index < 10) {
			index++;
			Long time = PushManager.getTargetTime(index);
			AlarmSender.getInstance().send(context, PushManager.id, time,
					context.getResources().getString(com.gamecaff.everbattle.R.string.app_name), PushManager.msg, index);
		}
	}
}catch(Exception e){
	Toast.makeText(context,error, Toast.LENGTH_SHORT).show();
}
	}
}
