/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): the
 * product details and owned purchases that a query answers with.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, SkuDetails> skuDetails = new HashMap<>();
	final Map<String, Purchase> purchases = new HashMap<>();

	public boolean hasDetails(String sku) {
		return skuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
