// Stand-in for the Google Play in-app billing helper's inventory: the purchases the store holds as owned.
package com.gamecaff.everbattle.inappbilling.util;

import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
