/*
 * Checks the Unity entry point: that start() stores Unity's parameters and opens the perks shop,
 * which then finds an item owned on Play, and that the owned ids read back as a ";"-joined string
 * until cleared.
 */
package com.jalrito.andruniintegrbil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogPlayPluginConnectTest {

	@Test
	public void unityStartsThePerksShopWithItsParametersAndReadsBackTheOwnedIds() throws Exception {
		ShopTestSupport.reset(true);
		Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
		// Owning perk_102 before start() means the shop's query must find it; own needs payments
		// approved, hence reset(true).
		ShopTestSupport.own(unity, "perk_102", "from another device");

		GoogPlayPluginConnect.start(unity, "perks", new String[] { "perk_101", "perk_102" }, "no_images", 40, null);

		Intent opened = shadowOf(unity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
		HomeActivity shop = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
		// The owned ids are filled asynchronously by the shop's Play query, so the test waits for
		// them.
		ShopTestSupport.idleUntil(() -> !"".equals(GoogPlayPluginConnect.getPurchasedItemsIDs("test")));
		String screen = ShopTestSupport.screenText(shop);
		assertTrue(screen, screen.contains("Speed Boost"));
		assertTrue(screen, screen.contains("It is already yours !!!"));
		assertEquals("perk_102;", GoogPlayPluginConnect.getPurchasedItemsIDs("unity"));
		assertEquals(40, GoogPlayPluginConnect.coinsBalance);
	}

	@Test
	public void purchasedIdsAreReadBackUntilCleared() {
		// Cleared first because the list is static and may still hold ids from another test.
		GoogPlayPluginConnect.clearPurchasedItemsIds();
		assertEquals("", GoogPlayPluginConnect.getPurchasedItemsIDs("unity"));
		GoogPlayPluginConnect.addPurchasedItemId("perk_101");
		GoogPlayPluginConnect.addPurchasedItemId("perk_103");
		assertEquals("perk_101;perk_103;", GoogPlayPluginConnect.getPurchasedItemsIDs("unity"));
		GoogPlayPluginConnect.clearPurchasedItemsIds();
		assertEquals("", GoogPlayPluginConnect.getPurchasedItemsIDs("unity"));
	}
}
