/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): one
 * product of the catalogue as Play describes it.
 */
package com.android.vending.billing.util;

public class SkuDetails {

	private final String title;
	private final String description;
	private final String price;

	/**
	 * Takes the fields directly, while Play's SkuDetails parses them from JSON.
	 */
	SkuDetails(String title, String description, String price) {
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
