// Stand-in for the Google Play in-app billing helper: no store can be reached here.
// The store answers unpaid (the purchase is cancelled) unless a test's own call to setPaying(true)
// sets it to pay; owned purchases belong to the store, shared by every IabHelper.
package com.gamecaff.everbattle.inappbilling.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean paying = false;
	private static int orders = 0;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Ignores both arguments, unlike the real helper, which keeps the key to check purchase
	 * signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void flagEndAsync() {
	}

	public void dispose() {
	}

	/**
	 * Reports success at once, without first binding to the billing service as the real helper
	 * does.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers inside the call, whereas the real helper opens the store's purchase screen and
	 * reports later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), null);
			return;
		}
		if (!paying) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("orderId", "stand-in." + (++orders));
			data.put("productId", sku);
			data.put("developerPayload", extraData);
			// The signature is empty, unlike a store purchase.
			Purchase purchase = new Purchase("inapp", data.toString(), "");
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, e.toString()), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
				new Inventory(new ArrayList<Purchase>(owned.values())));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (owned.remove(purchase.mSku) == null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed."));
		}
	}
}
