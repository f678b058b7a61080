/*
 * Robolectric tests of the reminder chain: the exit dialog, the target time, and what happens when
 * an alarm fires. fire() delivers the next scheduled broadcast. The checks then cover the
 * notification it posts, the next alarm it schedules, and the cases where it stops.
 */
package net.sy599.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.security.Permission;
import java.util.Date;
import java.util.TimeZone;

import net.sy599.common.SDKHelper;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;
	private AppActivity app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void start() {
		app = Robolectric.setupActivity(AppActivity.class);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
	}

	// The next alarm goes off: its broadcast reaches the app's receiver
	private void fire() throws Exception {
		// getNextScheduledAlarm also removes the alarm from the shadow's list, so a later peek
		// sees only an alarm the receiver set.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exitAsksThenSchedulesTheReminder() {
		SDKHelper.sdkExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure to exit the game?", shadowOf(dialog).getMessage());
		// The neutral button only closes the dialog, and no alarm follows.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(alarms.peekNextScheduledAlarm());

		SDKHelper.sdkExit();
		SecurityManager manager = System.getSecurityManager();
		// The empty checkPermission lets the manager be restored later. checkExit turns
		// System.exit into an exception that carries the status, so the test process survives.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(manager);
		}
		assertTrue(app.isFinishing());
		// getTargetTime(0) is computed after the alarm was set, and the 5000 ms tolerance covers
		// the gap between the two calls.
		assertEquals(PushManager.getTargetTime(0), alarms.peekNextScheduledAlarm().triggerAtTime, 5000);
	}

	@Test
	public void targetTimeKeepsRemindersInDaytime() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// In a zone where 24 h on is 3 h, 12 h and 23 h: 9:00 that day, unmoved, 12 h later
			for (int hour : new int[] { 3, 12, 23 }) {
				long base = new Date().getTime() + 24 * HOUR;
				// base / HOUR is whole UTC hours since the epoch, and Java's remainder keeps the
				// dividend's sign, so +35, %24 and -11 give a GMT offset from -11 to +12 with the
				// wanted local hour. For example, with UTC hour 20 and hour 3 the steps give -17,
				// 18, 18 and then 7, and GMT+7 makes 20:00 UTC read 3:00.
				long offset = ((hour - base / HOUR) % 24 + 35) % 24 - 11;
				TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
				Date target = new Date(PushManager.getTargetTime(1));
				long moved = target.getTime() - base;
				if (hour == 3) {
					// getHours and getMinutes use the default zone just set.
					assertEquals("9:0", target.getHours() + ":" + target.getMinutes());
					assertTrue(moved > 0 && moved <= 6 * HOUR);
				} else {
					assertEquals(hour == 12 ? 0 : 12 * HOUR, moved, 5000);
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void reminderShowsAndSetsTheNext() throws Exception {
		PushManager.addPush(app);
		fire();
		// The reminder is posted under PushManager.id, and tapping it opens AppActivity with
		// startupFlag "notification".
		Notification notification = notifications.getNotification(PushManager.id);
		assertEquals("Game", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(PushManager.msg, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("notification", open.getStringExtra("startupFlag"));
		Intent next = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		// The alarm that the receiver set next carries index 1, one more than the one that fired.
		assertEquals(1, next.getIntExtra("index", 0));
	}

	@Test
	public void noNextReminderAfterTheTenthOrWhenTurnedOff() throws Exception {
		// A reminder with index 10 still shows, but it schedules no further alarm.
		AlarmSender.getInstance().send(app, PushManager.id, PushManager.getTargetTime(10), "Game", PushManager.msg, 10);
		fire();
		assertNotNull(notifications.getNotification(PushManager.id));
		assertNull(alarms.peekNextScheduledAlarm());

		// Clearing notifications lets the size check below prove that nothing new was posted.
		app.getSystemService(NotificationManager.class).cancelAll();
		// The receiver made the table at its first run; the script turns reminders off
		SQLiteDatabase db = app.openOrCreateDatabase("jsb.sqlite", 0, null);
		// With push set to "no", the next firing posts nothing and schedules nothing.
		db.execSQL("INSERT INTO data VALUES(?,?)", new Object[] { "push", "no" });
		db.close();
		PushManager.addPush(app);
		fire();
		assertEquals(0, notifications.size());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
