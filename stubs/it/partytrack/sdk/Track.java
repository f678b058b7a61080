// Stand-in for PartyTrack's attribution SDK: nothing is sent, the payment is logged.
package it.partytrack.sdk;

import android.util.Log;

public class Track {
	public static void payment(String itemName, float price, String currency, int count) {
		Log.d("PartyTrack", "payment " + itemName + " " + price + " " + currency + " x" + count);
	}
}
