/*
 * A single eagerly built instance hands out its live list, not a copy, so every screen reads and
 * changes the same items; access is unsynchronized.
 */
package com.jalrito.andruniintegrbil.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The one list of shop items: the shop fills it and the details screen reads
 * the selected item from it.
 */
public class ShoppingItemsContainer {

	private static final ShoppingItemsContainer instance = new ShoppingItemsContainer();

	private final List<PurchaseItem> itemsList = new ArrayList<PurchaseItem>();

	public static ShoppingItemsContainer getInstance() {
		return instance;
	}

	public List<PurchaseItem> getItemsList() {
		return itemsList;
	}
}
