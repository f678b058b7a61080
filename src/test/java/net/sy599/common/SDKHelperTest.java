/*
 * Robolectric tests that call SDKHelper's static entry points as the game script would. Here
 * Cocos2dxJavascriptJavaBridge.evalString logs each script under the tag jsb and runOnGLThread
 * runs on the UI thread, so the tests read the script callbacks back through ShadowLog. Each test
 * builds a fresh AppActivity, so AppActivity.app points at it. Each test also sets the billing
 * store to answer unpaid unless the test turns paying on.
 */
package net.sy599.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Intent;

import com.gamecaff.everbattle.inappbilling.util.IabHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sy599.push.PushManager;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
	/**
	 * The login callback expected when bob is chosen; the backslashes are the JSON's quotes
	 * escaped for the single-quoted script string.
	 */
	private static final String LOGIN_BOB = "SdkUtil.sdkLogincb('{\\\"uid\\\":\\\"bob@example.com\\\"}')";
	private ActivityController<AppActivity> controller;

	@Before
	public void start() {
		// setup() runs create, start and resume, so onCreate has set AppActivity.app and
		// AppActivity.context before any test body runs.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		IabHelper.setPaying(false);
	}

	/**
	 * Message text of every log item under the tag, in logging order.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	// The app started again, with the game script's first calls: README runs it
	@Test
	public void startAgain() {
		ShadowAlarmManager alarms = shadowOf(AppActivity.app.getSystemService(AlarmManager.class));
		PushManager.addPush(AppActivity.context);
		assertNotNull(alarms.peekNextScheduledAlarm());
		// A second AppActivity's onCreate re-points both statics and cancels the reminder that
		// addPush scheduled.
		AppActivity activity = Robolectric.setupActivity(AppActivity.class);
		assertSame(activity, AppActivity.app);
		assertSame(activity, AppActivity.context);
		assertNull(alarms.peekNextScheduledAlarm());

		SDKHelper.sdkInit();
		assertTrue(logs("jsb").contains("SdkUtil.sdkInitcb()"));
		assertEquals("{\"accountManage\":false}", SDKHelper.getOtherFunctionList());
	}

	@Test
	public void scriptLogsAndRoleData() {
		SDKHelper.sdkLog("hello");
		// The six role fields are joined with commas in the order exp, level, uid, name, serverId,
		// serverName; the two later calls show that a JSON object missing fields and a non-JSON
		// string each log "error" once.
		SDKHelper.sdkSubmitData("{\"exp\":\"0\",\"level\":\"1\",\"uid\":\"u1\",\"name\":\"Ann\",\"serverId\":\"3\",\"serverName\":\"S3\"}");
		assertTrue(logs("sy599").contains("hello"));
		assertTrue(logs("sy599").contains("0,1,u1,Ann,3,S3"));
		SDKHelper.sdkSubmitData("{\"exp\":\"0\"}");
		assertEquals(1, Collections.frequency(logs("sy599"), "error"));
		SDKHelper.sdkSubmitData("role");
		assertEquals(2, Collections.frequency(logs("sy599"), "error"));
	}

	@Test
	public void destroyDisposesBilling() {
		SDKHelper.sdkInit();
		assertNotNull(SDKHelper.getIabHelper());
		// destroy reaches onDestroy, which calls SDKHelper.dispose and clears the billing helper.
		controller.destroy();
		assertNull(SDKHelper.getIabHelper());
	}

	// The purchase JSON of the last SdkUtil.sdkPaycb handed to the script
	private static JSONObject paid() throws Exception {
		List<String> scripts = logs("jsb");
		String script = scripts.get(scripts.size() - 1);
		assertTrue(script, script.startsWith("SdkUtil.sdkPaycb('"));
		// 18 is the length of the prefix SdkUtil.sdkPaycb(' and the last two characters are ').
		// The regex replaces each backslash and the character after it with that character, so \"
		// becomes " and the JSON parses.
		return new JSONObject(script.substring(18, script.length() - 2).replaceAll("\\\\(.)", "$1"));
	}

	@Test
	public void unpaidIsCancelled() {
		SDKHelper.sdkInit();
		// With paying off, the store cancels, so there is a toast and no purchase callback.
		SDKHelper.sdkPay("{\"orderId\":\"o1\",\"productDesc\":\"gem_500\"}");
		assertEquals("user cancelled", ShadowToast.getTextOfLatestToast());
		assertFalse(logs("jsb").toString().contains("sdkPaycb"));
	}

	@Test
	public void payThenConsume() throws Exception {
		SDKHelper.sdkInit();
		IabHelper.setPaying(true);
		// productDesc becomes the SKU and orderId the developerPayload, as the next checks show.
		SDKHelper.sdkPay("{\"orderId\":\"o1\",\"productDesc\":\"gem_100\"}");
		JSONObject purchase = paid();
		JSONObject info = new JSONObject(purchase.getString("info"));
		assertEquals("gem_100", info.getString("productId"));
		assertEquals("o1", info.getString("developerPayload"));

		// Owned and not consumed yet: the store's owned purchase is handed on again
		SDKHelper.sdkPay("{\"orderId\":\"o2\",\"productDesc\":\"gem_100\"}");
		assertEquals(purchase.toString(), paid().toString());

		// The receipt carries sign and info URL-encoded. An amount of 199 appears as 1.99 in both
		// logs below.
		String receipt = new JSONObject().put("sign", URLEncoder.encode(purchase.getString("sign"), "UTF-8"))
				.put("info", URLEncoder.encode(purchase.getString("info"), "UTF-8"))
				.put("amount", "199").put("productName", "gem_100").toString();
		SDKHelper.consumeItem(receipt);
		assertEquals("pay finished!", ShadowToast.getTextOfLatestToast());
		assertTrue(logs("PartyTrack").contains("payment gem_100 1.99 USD x1"));
		assertTrue(logs("sy599").contains("input:1.99/gem_100"));

		// The first consume removed the owned purchase, so the same receipt now fails.
		SDKHelper.consumeItem(receipt);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error while consuming: "));
	}

	@Test
	public void badOrdersAndReceipts() {
		SDKHelper.sdkInit();
		// A missing orderId, a non-JSON order and a non-JSON receipt each take a different error
		// path.
		SDKHelper.sdkPay("{\"productDesc\":\"gem_100\"}");
		assertEquals("order error,please try again !", ShadowToast.getTextOfLatestToast());
		SDKHelper.sdkPay("gem_100");
		assertEquals("order parse error,please try again !", ShadowToast.getTextOfLatestToast());
		SDKHelper.consumeItem("gem_100");
		assertTrue(logs("sy599").toString().contains("consumeItem error:"));
	}

	// The login screen that SDKHelper asked AppActivity to open
	private ChooseLogin opened() {
		// This pops the intent, and opened() starts ChooseLogin with it, so extras such as the
		// auto-login flag take effect.
		Intent intent = shadowOf(AppActivity.app).getNextStartedActivity();
		assertEquals(ChooseLogin.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChooseLogin.class, intent).setup().get();
	}

	@Test
	public void chosenAccountLogsInThenBindsAtOnce() {
		shadowOf(AccountManager.get(AppActivity.app)).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(AccountManager.get(AppActivity.app)).addAccount(new Account("bob@example.com", "com.google"));
		SDKHelper.sdkLogin();
		ChooseLogin login = opened();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { "ann@example.com", "bob@example.com" }, list.getItems());
		// Item 1 is bob because the dialog lists the accounts in the order they were added.
		list.clickOnItem(1);
		assertTrue(login.isFinishing());
		assertTrue(logs("jsb").contains(LOGIN_BOB));

		// Clearing the latest dialog lets the null check below show that binding opened no dialog.
		ShadowAlertDialog.reset();
		SDKHelper.sdkBindLogin();
		assertTrue(opened().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Binding reused the saved uid and sent bob's login again.
		assertEquals(2, Collections.frequency(logs("jsb"), LOGIN_BOB));
	}

	@Test
	public void noAccountSaysSo() {
		// No account was added, so ChooseLogin toasts and finishes without a login callback.
		SDKHelper.sdkLogin();
		assertTrue(opened().isFinishing());
		assertEquals("No account on this device", ShadowToast.getTextOfLatestToast());
		assertFalse(logs("jsb").toString().contains("sdkLogincb"));
	}
}
