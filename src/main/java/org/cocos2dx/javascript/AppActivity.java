/*
 * The main game activity. Each creation stores itself in the static app and context that other
 * code and the tests reach, and it cancels the pending reminder. Destruction disposes SDKHelper.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Bundle;

import net.sy599.common.SDKHelper;
import net.sy599.push.PushManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	public static AppActivity app;
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		context = this;
		// The player is back: drop the pending reminder
		PushManager.cancelPush(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SDKHelper.dispose();
	}
}
