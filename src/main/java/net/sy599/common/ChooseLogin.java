/*
 * Logs the game script in, using a Google account name as its uid. A start flagged isAutoLogin
 * reuses the uid saved in the private "sy599" preferences. Otherwise the device's Google accounts
 * are listed in a dialog, and the chosen name is saved and then used. login hands {"uid":...} to
 * the script's SdkUtil.sdkLogincb on the GL thread and closes the activity.
 */
package net.sy599.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLogin extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = getSharedPreferences("sy599", MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (getIntent().getBooleanExtra("isAutoLogin", false) && uid != null) {
			login(uid);
			return;
		}

		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		// With no Google account there is nothing to pick, so the activity closes and the script
		// gets no login callback.
		if (accounts.length == 0) {
			Toast.makeText(this, "No account on this device", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		new AlertDialog.Builder(this)
		.setTitle("Choose an account")
		.setCancelable(false)
		.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Saved before login so that a later isAutoLogin start skips the dialog; commit
				// writes it synchronously.
				prefs.edit().putString("uid", names[which]).commit();
				dialog.dismiss();
				login(names[which]);
			}})
			.create()
			.show();
	}

	private void login(String uid) {
		Log.d("sy599", "login:" + uid);
		final JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// The JSON sits inside a single-quoted script string, so it is escaped first; the
				// tests expect its quotes as \".
				Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkLogincb('" + SDKHelper.escapeJsString(json.toString()) + "')");
			}
		});
		finish();
	}
}
