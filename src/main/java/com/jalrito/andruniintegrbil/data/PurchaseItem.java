/*
 * Mutable holder of one shop row: SKU id, title, description, price text and an owned flag, each
 * set through its setter with no checks, so an unset string stays null.
 */
package com.jalrito.andruniintegrbil.data;

/**
 * One shop item as the screens show it.
 */
public class PurchaseItem {

	private String perkId;
	private String title;
	private String description;
	/* price text as Google Play gives it, currency included */
	private String priceCents;
	/**
	 * False until setAlreadyPurchased(true) is called, so a new item counts as not owned.
	 */
	private boolean alreadyPurchased;

	public String getPerkId() {
		return perkId;
	}

	public void setPerkId(String perkId) {
		this.perkId = perkId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriceCents() {
		return priceCents;
	}

	public void setPriceCents(String priceCents) {
		this.priceCents = priceCents;
	}

	public boolean isAlreadyPurchased() {
		return alreadyPurchased;
	}

	public void setAlreadyPurchased(boolean alreadyPurchased) {
		this.alreadyPurchased = alreadyPurchased;
	}
}
