/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): one
 * owned product, with the developer payload it was bought with.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	/**
	 * Takes sku and payload directly, while Play's Purchase parses them from the signed purchase
	 * JSON.
	 */
	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku;
	}
}
