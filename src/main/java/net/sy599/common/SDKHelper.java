/*
 * Bridges a Cocos2d-x JavaScript game to Android in-app billing, a login screen, payment tracking,
 * an exit dialog and reminder scheduling, all through static methods. sdkInit must run first: it
 * creates the shared billing helper and starts its asynchronous setup, and the result of that
 * setup gates sdkPay. A purchase flows from sdkPay through the purchase listener back to the
 * script as SdkUtil.sdkPaycb with the purchase JSON. For an item that is already owned, an
 * inventory query comes first. consumeItem later takes a signed purchase back to consume it and
 * report the payment. UI and billing work is posted to the UI thread, and script callbacks go to
 * the GL thread.
 */
package net.sy599.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.gamecaff.everbattle.inappbilling.util.IabHelper;
import com.gamecaff.everbattle.inappbilling.util.IabResult;
import com.gamecaff.everbattle.inappbilling.util.Inventory;
import com.gamecaff.everbattle.inappbilling.util.Purchase;

import it.partytrack.sdk.Track;

import java.net.URLDecoder;
import java.util.List;

import net.sy599.push.PushManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper{
	/**
	 * Shared by every billing call; null before sdkInit and after dispose.
	 */
	private static IabHelper mHelper;
	/**
	 * Set only by the setup callback, so it stays false until setup has finished successfully.
	 */
	private static boolean isGooglePlayEnable = false;
	
	/**
	 * The outcome of consumption is only logged and shown as a toast; nothing is sent back to the
	 * script from here.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.d("sy599", "pay finished!");
				Toast.makeText(AppActivity.app, "pay finished!", Toast.LENGTH_SHORT).show();
			} else {
				Log.d("sy599", "consuming error " + result);
				Toast.makeText(AppActivity.app, "Error while consuming: " + result, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public static IabHelper getIabHelper() {
		return mHelper;
	}

	/**
	 * Makes s fit inside the single-quoted JavaScript string literal given to evalString.
	 * Backslashes and both quote kinds get a backslash, and CR, LF, U+2028 and U+2029, which would
	 * end a line inside a JS literal, become escape sequences. For example {"id":"a'b"} becomes
	 * {\"id\":\"a\'b\"}. Other characters pass unchanged, and a null s throws.
	 */
	static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case (char) 0x2028: sb.append("\\").append("u2028"); break;
			case (char) 0x2029: sb.append("\\").append("u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener 
											= new IabHelper.QueryInventoryFinishedListener() {
		// Reached only after a purchase fails as already owned. Only the first owned purchase is
		// forwarded, through the same sdkPaycb callback a fresh purchase uses; any further owned
		// purchases are left for a later query.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			
			if (result.isFailure()) {
				// handle error here
				Log.d("sy599", "result fail:" + result);
                Toast.makeText(AppActivity.app,  "Failed to query inventory: " + result, Toast.LENGTH_SHORT).show();
				return;
			} else {

				List<Purchase> purchases = inventory.getAllPurchases();
				if (purchases.size() > 0) {
					final Purchase info = purchases.get(0);
					// evalString must run on the GL thread, where the Cocos2d-x script engine
					// runs.
					AppActivity.app.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							if (info != null) {
								String jsonStr = info.toJsonObject().toString();
								Log.d("sy599", "==>" + jsonStr);
								Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkPaycb('" + escapeJsString(jsonStr) + "')");
							}
						}
					});
				}
			}
		}
	};
	/**
	 * Setup is asynchronous, but sdkInitcb is posted at once, so the script hears back before
	 * isGooglePlayEnable is known. A pay request that arrives before setup finishes is refused by
	 * sdkPay.
	 */
	public static void sdkInit() {
		
		Log.d("sy599", "init start");
		mHelper = new IabHelper(AppActivity.app, "");
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("sy599", "In-app Billing setup failed: " + result);
					isGooglePlayEnable = false;
				} else {
					Log.d("sy599", "In-app Billing is set up OK");
					isGooglePlayEnable = true;
				}
			}
		});
		
		AppActivity.app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkInitcb()");
			}
		});
	}
	
	public static void sdkLog(String msg) {
		Log.d("sy599", msg);
	}
	/**
	 * The last parsed pay request, stored before its required fields are checked.
	 */
	private static JSONObject currentPayJson;
	
	/**
	 * Opens ChooseLogin with isAutoLogin false; sdkBindLogin below differs only in passing true.
	 */
	public static void sdkLogin(){

		Log.d("sy599", "login start");
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				Intent intentLogin = new Intent(AppActivity.app, ChooseLogin.class);
				intentLogin.putExtra("isAutoLogin", false);
				AppActivity.app.startActivity(intentLogin);
			}
		});
	}
	public static void sdkBindLogin() {
		Log.d("sy599", "sdkBindLogin");
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				Intent intentLogin = new Intent(AppActivity.app, ChooseLogin.class);
				intentLogin.putExtra("isAutoLogin", true);
				AppActivity.app.startActivity(intentLogin);
			}
		});
	}
	
	/**
	 * Expects JSON with URL-encoded sign and info (the signature and the purchase JSON), amount in
	 * hundredths, and productName. A missing key is logged, and nothing is consumed or tracked.
	 * Needs mHelper created by sdkInit.
	 */
	public static void consumeItem(final String infoStr) {
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
					
				Log.d("sy599", "consumeItem:" + infoStr);
				JSONObject jsoninfo;

				String jsonSignatureInfo;
				String jsonPurchaseInfo;
				String amount;
				String itemName;
		        try {
					jsoninfo = new JSONObject(infoStr);
					jsonSignatureInfo = URLDecoder.decode(jsoninfo.getString("sign"));
					jsonPurchaseInfo = URLDecoder.decode(jsoninfo.getString("info"));
					amount = jsoninfo.getString("amount");
					itemName = jsoninfo.getString("productName");
		        } catch (JSONException ex) {
		        	Log.d("sy599",  "consumeItem error:" + ex.toString());
		            return;
		        }
		        
				try {
					// Purchase throws JSONException when the decoded info is not valid purchase
					// JSON, which skips both consumption and tracking.
					Purchase info = new Purchase("inapp", jsonPurchaseInfo, jsonSignatureInfo);
					mHelper.consumeAsync(info, mConsumeFinishedListener);
					
					// The amount is in hundredths: "199" gives 1.99, reported as one USD payment.
					// Tracking happens as soon as consumption is requested, without waiting for
					// mConsumeFinishedListener.
					float priceF = Float.parseFloat(amount) / 100.0f;
					
					Track.payment(itemName, priceF, "USD", 1);
					
					Log.d("sy599", "input:" + priceF + "/" + itemName);
				} catch (JSONException e1) {
					Log.d("sy599",  "consumeAsync error:" + e1.toString());
				}
			}

		});
	}

	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase info) {
			String message = "";
			if (result.isFailure()) {
				Log.d("sy599", "result fail" + result.getResponse());
				// Already owned means an earlier purchase is still unconsumed. Querying inventory
				// lets mReceivedInventoryListener hand it to the script instead of ending in an
				// error.
				if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ){
			       	mHelper.queryInventoryAsync(mReceivedInventoryListener);
		    	}else{
		             // Every other failure only shows a toast; the script gets no callback.
		             switch (result.getResponse()) {
		             case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
		            	 message = "billing unavalable";
		            	 break;
		             case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
		            	 message = "developer error";
		            	 break;
		             case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
		            	 message = "user cancelled";
		            	 break;
		        	default:
		        		message = "purchase error code:" + result.getResponse();
		             }
		             
		            	 Toast.makeText(AppActivity.app,  message,
		            				Toast.LENGTH_SHORT).show();
		    	}
				
				return;
			}
			
			Log.d("sy599", "Purchase success");
				// On success the purchase JSON, escaped for the single-quoted literal, goes to
				// SdkUtil.sdkPaycb on the GL thread.
				AppActivity.app.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						if (info != null) {
							String jsonStr = info.toJsonObject().toString();
							Log.d("sy599", jsonStr);
							Cocos2dxJavascriptJavaBridge.evalString("SdkUtil.sdkPaycb('" + escapeJsString(jsonStr) + "')");
						}
					}
				});
		}
	};
	/**
	 * Overwritten with productDesc by every sdkPay call that gets past parsing.
	 */
	private static String item_sku = "android.test.purchased";

	/**
	 * Expects JSON with orderId and productDesc. productDesc is the SKU to buy, and orderId is
	 * handed to launchPurchaseFlow as extra data carried with the purchase.
	 */
	public static void sdkPay(final String jsonStr){
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("sy599", "pay start");

				if(!isGooglePlayEnable){
					Toast.makeText(AppActivity.app, "google pay enabled !",Toast.LENGTH_SHORT).show();
					return;
				}
				// Clears the helper's in-progress flag, so that an earlier flow that never
				// reported back does not make launchPurchaseFlow refuse this one.
				if (mHelper != null) mHelper.flagEndAsync();

				String orderId;

		        // Any parse failure, including a missing key, shows a retry toast and aborts
		        // before any purchase flow starts.
		        try {
					JSONObject json = new JSONObject(jsonStr);
					
					currentPayJson = json;
			        if(!json.has("orderId") 
			        		|| !json.has("productDesc")){
			        	Toast.makeText(AppActivity.app, "order error,please try again !",Toast.LENGTH_SHORT).show();
			        	return;
			        }
			        orderId = json.getString("orderId");
			        
			        item_sku = json.getString("productDesc");

		        } catch (Exception ex) {
		        	Toast.makeText(AppActivity.app, "order parse error,please try again !",Toast.LENGTH_SHORT).show();
		            return;
		        }
		     
		        mHelper.launchPurchaseFlow(AppActivity.app, item_sku, 10001,
						mPurchaseFinishedListener, orderId);
			}
		});
	}
	/**
	 * Reads six role fields and only logs them; a missing key throws and is logged as error.
	 */
	public static void sdkSubmitData(String paraStr) {
		try{
			Log.d("sy599", paraStr);

			JSONObject json = new JSONObject(paraStr);
			
			String expStr = json.getString("exp");
			String levelStr = json.getString("level");
			String roleIdStr = json.getString("uid");
			String roleNameStr = json.getString("name");
			String serverIdStr = json.getString("serverId");
			String serverNameStr = json.getString("serverName");
			Log.d("sy599", expStr + "," + levelStr+ "," + roleIdStr + "," + roleNameStr + "," + serverIdStr + "," + serverNameStr);
			
			if(expStr.equals("0") && levelStr.equals("1")){
				
			}
		}catch(Exception e){
			Log.d("sy599", "error");
		}
	}

	/**
	 * Shows a confirmation dialog that cannot be cancelled by back press. Its ok button finishes
	 * the activity, starts the reminder chain, then ends the process; its cancel button only
	 * closes the dialog.
	 */
	public static void sdkExit() {
		Log.d("sy599", "exit start");
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = new AlertDialog.Builder(AppActivity.app)
				.setTitle("exit")
				.setCancelable(false)
				.setMessage("Are you sure to exit the game?")
				.setPositiveButton( "ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppActivity.app.finish();
						dialog.dismiss();
						// The reminder alarm has to be registered before System.exit(0) ends the
						// process.
						PushManager.addPush(AppActivity.context);
						System.exit(0);
					}})
					.setNeutralButton( "cancel", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							dialog.dismiss();
						}
					})
					.create();
				dialog.show();
			}  
		});
	}

	/**
	 * Tells the script which optional features exist, returning {"accountManage":false}.
	 */
	public static String getOtherFunctionList() {
		JSONObject json = new JSONObject();
		try {
			json.put("accountManage", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("sy599", json.toString());
		return json.toString();
	}

	public static void accountManage() {
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {

			}
		});	
	}
	
	public static void switchAcount(){
		AppActivity.app.runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});	
	}
	/**
	 * The same shutdown sequence as sdkExit's ok button, but with no option to cancel.
	 */
	private static void msgExitApp(){
		Dialog dialog = new AlertDialog.Builder(AppActivity.app)
		.setTitle("tip")
		.setCancelable(false)
		.setMessage("Try to start game failed,please restart the game")
		.setPositiveButton( "ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppActivity.app.finish();
				dialog.dismiss();
				PushManager.addPush(AppActivity.context);
				System.exit(0);
			}})
			.create();
		dialog.show();
	}
	
	/**
	 * Confirming reopens the login screen through sdkLogin.
	 */
	private static void msgLogin(){
		Dialog dialog = new AlertDialog.Builder(AppActivity.app)
		.setTitle("tip")
		.setCancelable(false)
		.setMessage("Login failed,please try again!")
		.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sdkLogin();
			}})
			.create();
		dialog.show();
	}
	/**
	 * Releases the billing connection. mHelper is null afterwards, so billing calls need sdkInit
	 * again.
	 */
	public static void dispose() {
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
}
