/*
 * Runs the perks shop and its details screen under Robolectric: the dev-mode list built from
 * AppSettings' SKU ids, a tap that opens an item's details, a purchase first refused and then
 * approved, and details screens that Unity asks for by item id, known, unknown or empty. Payments
 * start refused in every test, and IabHelper.setUpForTest(true) approves them mid-test.
 */
package com.jalrito.andruniintegrbil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.util.IabHelper;
import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PerksShopTest {

	private static ActivityController<HomeActivity> openDevModeShop() throws Exception {
		// Built with no intent and after reset, so the shop runs in dev mode.
		ActivityController<HomeActivity> shop = Robolectric.buildActivity(HomeActivity.class).setup();
		ShopTestSupport.idleUntil(() -> shop.get().listview.getAdapter() != null);
		return shop;
	}

	private static PurchaseItemDetailsActivity tap(HomeActivity shop, int position) throws Exception {
		// Layout first, so the list has row views to click.
		ShopTestSupport.screenText(shop);
		shop.listview.performItemClick(shop.listview.getChildAt(position), position, position);
		Intent opened = shadowOf(shop).getNextStartedActivity();
		PurchaseItemDetailsActivity details = Robolectric.buildActivity(PurchaseItemDetailsActivity.class, opened)
				.setup().get();
		// The wait ends once the screen has assigned purchaseButton.
		ShopTestSupport.idleUntil(() -> details.purchaseButton != null);
		return details;
	}

	private static ActivityController<PurchaseItemDetailsActivity> openDetailsFromUnity(Activity unity, String itemId)
			throws Exception {
		GoogPlayPluginConnect.start(unity, itemId, null, "no_images", 0, null);
		ActivityController<PurchaseItemDetailsActivity> details = Robolectric
				.buildActivity(PurchaseItemDetailsActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
		// Either condition ends the wait: the screen has queried Play, or it shows the
		// not-available message instead.
		ShopTestSupport.idleUntil(() -> PurchaseItemDetailsActivity.mHelperWasCalled
				|| details.get().messageContainerTextView.getText().toString().startsWith("Item you"));
		return details;
	}

	@Test
	public void devModeShopListsTheDevItemsAndATapOpensThatItem() throws Exception {
		ShopTestSupport.reset(false);
		HomeActivity shop = openDevModeShop().get();
		String screen = ShopTestSupport.screenText(shop);
		assertTrue(screen, screen.contains("Speed Boost \n$0.99\nDetails ..."));
		assertTrue(screen, screen.contains("Shield \n$1.99"));

		// Row 1 is the second dev item; its details screen shows title, description, price and a
		// Buy button.
		String details = ShopTestSupport.screenText(tap(shop, 1));
		assertTrue(details, details.contains("Extra Life \nOne more life in every game\nPrice : $1.49\nBuy"));

		// Outside Unity the back button only shows a toast.
		shop.backToUnityButton.performClick();
		assertEquals("Sorry, you cannot launch Unity activity \n outside Unity application",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyingAPerkShowsBuyAgainWhenUnpaidAndMakesItOwnedWhenPaid() throws Exception {
		ShopTestSupport.reset(false);
		ActivityController<HomeActivity> shop = openDevModeShop();
		PurchaseItemDetailsActivity details = tap(shop.get(), 0);

		details.purchaseButton.performClick();
		// The button hides as soon as the flow starts and comes back once the refused purchase
		// returns, with nothing owned.
		assertEquals(View.GONE, details.purchaseButton.getVisibility());
		ShopTestSupport.idleUntil(() -> details.purchaseButton.getVisibility() == View.VISIBLE);
		assertEquals("", GoogPlayPluginConnect.getPurchasedItemsIDs("test"));

		// Approving payments mid-test makes the second click succeed; its id is then recorded as
		// owned.
		IabHelper.setUpForTest(true);
		details.purchaseButton.performClick();
		ShopTestSupport.idleUntil(() -> !"".equals(GoogPlayPluginConnect.getPurchasedItemsIDs("test")));
		assertEquals(View.GONE, details.purchaseButton.getVisibility());
		assertTrue(ShopTestSupport.screenText(details).contains("Purchase completed for item with ID:perk_101"));
		assertEquals("perk_101;", GoogPlayPluginConnect.getPurchasedItemsIDs("test"));

		// back in the shop, Play is asked again
		shop.pause().resume();
		ShopTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("BTAG").stream()
				.filter(log -> log.msg.startsWith("Quering data for list")).count() == 2);
		assertTrue(ShopTestSupport.screenText(shop.get()).contains("Speed Boost \nIt is already yours !!!"));
		// Still one "perk_101;": the second query does not add the owned id twice.
		assertEquals("perk_101;", GoogPlayPluginConnect.getPurchasedItemsIDs("test"));
	}

	@Test
	public void detailsAskedByUnityShowTheItemOrWhyNot() throws Exception {
		ShopTestSupport.reset(false);
		Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

		ActivityController<PurchaseItemDetailsActivity> known = openDetailsFromUnity(unity, "perk_103");
		String screen = ShopTestSupport.screenText(known.get());
		assertTrue(screen, screen.contains("Shield (Shop Plugin)\nNo damage from the first hit\nPrice : $1.99\nBuy"));
		// Back to the shop opens HomeActivity through Unity's activity, where the intent is
		// recorded.
		known.get().backToShoppingItemsButton.performClick();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(unity).getNextStartedActivity().getComponent().getClassName());
		known.destroy();

		ActivityController<PurchaseItemDetailsActivity> unknown = openDetailsFromUnity(unity, "perk_999");
		// An id not in the shop's list gets an apology instead of details.
		assertTrue(ShopTestSupport.screenText(unknown.get()).contains("Sorry - no such item in shop"));
		unknown.destroy();

		// An empty id still opens the details screen, which reports the item unavailable.
		ActivityController<PurchaseItemDetailsActivity> empty = openDetailsFromUnity(unity, "");
		assertTrue(ShopTestSupport.screenText(empty.get())
				.contains("Item you requested for is not available now - please try again later"));
	}
}
