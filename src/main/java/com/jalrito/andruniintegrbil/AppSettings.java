package com.jalrito.andruniintegrbil;

/**
 * Settings of the plug-in when it runs on its own (dev mode), without the
 * parameters that Unity passes.
 */
public class AppSettings {

	/* perk items listed by the perks shop when Unity passed no SKU ids */
	public static final String[] STANDALONE_ANDR_APP_DEV_MODE_SKU_LIST = {
			"perk_101", "perk_102", "perk_103" };

	/* coin items of the coins shop in dev mode, as credited by HomeCoinsActivity */
	public static final String[] COINS_ITEMS_DEV_MODE_SKU_LIST = {
			"coins_501", "coins_502", "android.test.purchased" };
}
