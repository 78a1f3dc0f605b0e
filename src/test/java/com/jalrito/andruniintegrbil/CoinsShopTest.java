/*
 * Exercises the coins shop under Robolectric, either built directly as in dev mode or opened
 * through GoogPlayPluginConnect.start as Unity would, with a starting balance of 7 and a backend
 * on a local ShopServer. It checks the dev-mode list and the alert for an unpaid buy, that paid or
 * already owned coin items raise the balance, and how the back button behaves inside and outside
 * Unity. Each test first resets the plug-in's static state, which would otherwise carry over from
 * earlier tests.
 */
package com.jalrito.andruniintegrbil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CoinsShopTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ShopServer server;

	@After
	public void tearDown() {
		// Dev-mode tests never create a server, hence the null check.
		if (server != null) {
			server.stop();
		}
	}

	private HomeCoinsActivity openFromUnity(String... skuIds) throws Exception {
		server = new ShopServer(folder.getRoot());
		Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogPlayPluginConnect.start(unity, "coins", skuIds, "no_images", 7,
				server.url("backend"));
		// The coins shop is built from the intent start() sent through the Unity activity, as
		// Unity would launch it.
		HomeCoinsActivity shop = Robolectric.buildActivity(HomeCoinsActivity.class,
				shadowOf(unity).getNextStartedActivity()).setup().get();
		// The list fills in asynchronously; waiting for its adapter keeps later row lookups from
		// finding nothing.
		ShopTestSupport.idleUntil(() -> shop.listview.getAdapter() != null);
		return shop;
	}

	private static void clickBuy(HomeCoinsActivity shop, int row) {
		// Laying the screen out first makes the list create its row views; without it getChildAt
		// returns null.
		ShopTestSupport.screenText(shop);
		LinearLayout rowView = (LinearLayout) shop.listview.getChildAt(row);
		// The Buy button is the row's last child.
		rowView.getChildAt(rowView.getChildCount() - 1).performClick();
	}

	@Test
	public void devModeShopListsTheCoinItemsAndAnUnpaidBuyShowsAnAlert() throws Exception {
		ShopTestSupport.reset(false);
		HomeCoinsActivity shop = Robolectric.buildActivity(HomeCoinsActivity.class).setup().get();
		ShopTestSupport.idleUntil(() -> shop.listview.getAdapter() != null);

		String screen = ShopTestSupport.screenText(shop);
		assertTrue(screen, screen.contains("You have : 0 coins"));
		assertTrue(screen, screen.contains("10 Coins (Shop Plugin)\n$0.99\n         Buy"));
		assertTrue(screen, screen.contains("100 Coins (Shop Plugin)\n$2.99"));

		clickBuy(shop, 0);
		ShopTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(alert, alert.startsWith("Error: Error purchasing"));
		assertEquals(0, GoogPlayPluginConnect.coinsBalance);
	}

	@Test
	public void aPaidCoinPurchaseIsConsumedCreditedAndReported() throws Exception {
		ShopTestSupport.reset(true);
		HomeCoinsActivity shop = openFromUnity("coins_501", "coins_502");

		clickBuy(shop, 0);
		// The credit arrives asynchronously, so the test waits for the balance to move off its
		// starting 7.
		ShopTestSupport.idleUntil(() -> GoogPlayPluginConnect.coinsBalance != 7);

		// 7 from Unity plus the 10 credited for coins_501 gives 17.
		assertEquals(17, GoogPlayPluginConnect.coinsBalance);
		assertTrue(ShopTestSupport.screenText(shop).contains("You have : 17 coins"));
		assertTrue(ShadowLog.getLogsForTag("BTAG").stream().anyMatch(
				log -> log.msg.equals("Response from REST on exit : Reported 10 coins for param; total 10")));
	}

	@Test
	public void anOwnedItemFoundOnOpeningIsConsumedAndCredited() throws Exception {
		ShopTestSupport.reset(true);
		// an item that no coin rule names is worth 5 coins
		ShopTestSupport.own(Robolectric.buildActivity(Activity.class).get(), "perk_101", "");

		HomeCoinsActivity shop = openFromUnity("coins_501", "perk_101");
		ShopTestSupport.idleUntil(() -> GoogPlayPluginConnect.coinsBalance != 7);

		assertEquals(12, GoogPlayPluginConnect.coinsBalance);
		assertTrue(ShopTestSupport.screenText(shop).contains("You have : 12 coins"));
	}

	@Test
	public void backToTheGameClosesTheShopInsideUnityAndShowsAToastOutside() throws Exception {
		ShopTestSupport.reset(false);
		HomeCoinsActivity shop = Robolectric.buildActivity(HomeCoinsActivity.class).setup().get();
		shop.backToUnityButton.performClick();
		assertEquals("Sorry, you cannot launch Unity activity \n outside Unity application",
				ShadowToast.getTextOfLatestToast());
		assertTrue(!shop.isFinishing());

		// After start() has run, isInitializedByUnity is true and the same button closes the shop
		// instead.
		HomeCoinsActivity unityShop = openFromUnity("coins_501");
		unityShop.backToUnityButton.performClick();
		assertTrue(unityShop.isFinishing());
	}
}
