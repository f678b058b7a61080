// Stand-in for the Google Play in-app billing helper's purchase: its purchase data JSON and signature.
package com.gamecaff.everbattle.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("info", mOriginalJson);
			json.put("sign", mSignature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
