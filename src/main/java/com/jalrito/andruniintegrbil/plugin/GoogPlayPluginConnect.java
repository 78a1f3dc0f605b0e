/*
 * Keeps in static fields what Unity passes when it opens the plug-in, plus the ids of the items
 * the player owns. Unity calls start(), which stores its parameters before opening the perks,
 * coins or details screen, so those screens must read the fields only after it; the fields keep
 * their values until the next start(). The owned-ids list is filled with addPurchasedItemId,
 * emptied with clearPurchasedItemsIds and read back by Unity as one string.
 */
package com.jalrito.andruniintegrbil.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.jalrito.andruniintegrbil.HomeActivity;
import com.jalrito.andruniintegrbil.HomeCoinsActivity;
import com.jalrito.andruniintegrbil.PurchaseItemDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The class Unity calls: it starts the plug-in with Unity's parameters, which
 * the screens read from here, and keeps the ids of the items the player owns.
 */
public class GoogPlayPluginConnect {

	/* Unity's activity, set when Unity starts the plug-in */
	public static Activity mainUnityActivity;
	/**
	 * Set true by start() and never reset here, so once Unity has opened any screen it stays true.
	 */
	public static boolean isInitializedByUnity = false;
	/* true while the perks shop (HomeActivity) is open */
	public static boolean isInitializedWithHomeActivity = false;
	public static boolean purchaseButtonWasClicked = false;
	/* SKU ids of the items Unity sells; null in dev mode */
	public static String[] skuIds;
	/* base URL of the item images, "" or "no_images" for none */
	public static String imagesBaseUrl = "";
	public static int coinsBalance = 0;
	/* address of the game's backend, which WebServiceRESTUtil reports to */
	public static String backendUrl;

	private static final List<String> purchasedItemsIds = new ArrayList<String>();

	/**
	 * Called by Unity: keeps its parameters and opens the screen asked for.
	 * 
	 * @param screen
	 *            "perks" for the perks shop, "coins" for the coins shop, any
	 *            other value is the id of the item whose details to show
	 */
	public static void start(Activity unityActivity, String screen,
			String[] skuIds, String imagesBaseUrl, int coinsBalance,
			String backendUrl) {
		Log.d("BTAG", "Plugin started by Unity for screen : " + screen);
		mainUnityActivity = unityActivity;
		GoogPlayPluginConnect.skuIds = skuIds;
		GoogPlayPluginConnect.imagesBaseUrl = imagesBaseUrl;
		GoogPlayPluginConnect.coinsBalance = coinsBalance;
		GoogPlayPluginConnect.backendUrl = backendUrl;
		isInitializedByUnity = true;

		Intent i;
		// Any screen value other than "perks" or "coins", the empty string included, is taken as
		// an item id for the details screen.
		if ("perks".equals(screen)) {
			i = new Intent(unityActivity, HomeActivity.class);
		} else if ("coins".equals(screen)) {
			i = new Intent(unityActivity, HomeCoinsActivity.class);
		} else {
			i = new Intent(unityActivity, PurchaseItemDetailsActivity.class);
			i.putExtra("shopping_item_id", screen);
		}
		unityActivity.startActivity(i);
	}

	public static synchronized void clearPurchasedItemsIds() {
		purchasedItemsIds.clear();
	}

	public static synchronized void addPurchasedItemId(String itemId) {
		purchasedItemsIds.add(itemId);
	}

	/**
	 * @return ids of the items the player owns, each followed by ";", for
	 *         Unity to sync to the player's profile
	 */
	public static synchronized String getPurchasedItemsIDs(String requestedBy) {
		Log.d("BTAG", "Purchased items ids requested by : " + requestedBy);
		String ids = "";
		// Ids come out in the order they were added, duplicates kept: after adding "perk_101" and
		// "perk_103" the result is "perk_101;perk_103;", and with none it is the empty string;
		// requestedBy only goes to the log.
		for (String itemId : purchasedItemsIds) {
			ids += itemId + ";";
		}
		return ids;
	}
}
