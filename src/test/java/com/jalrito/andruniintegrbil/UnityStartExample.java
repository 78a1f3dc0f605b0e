/*
 * Does Unity's part of opening the shop: a bare Robolectric activity calls
 * GoogPlayPluginConnect.start with a screen, a SKU list and the local ShopServer's URLs, and the
 * activity that call launches is then built, run until its text settles and printed.
 */
package com.jalrito.andruniintegrbil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import shopserver.ShopServer;

/**
 * An example, not a test: does Unity's part. A stand-in for the game's
 * activity starts the plug-in with its parameters, and what the opened screen
 * shows is printed. The image server and backend are the stand-in ShopServer.
 * Run: mvn -q test -Dtest=UnityStartExample [-Dscreen=perks|coins|an item id]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {

	@Test
	public void unityOpensAScreen() throws Exception {
		String screen = System.getProperty("screen", "perks");
		// Only the screen value "coins" picks the coins SKU list; any other value, the default
		// "perks" included, picks the standalone app's list.
		String[] skuIds = "coins".equals(screen) ? AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST
				: AppSettings.STANDALONE_ANDR_APP_DEV_MODE_SKU_LIST;
		File images = Files.createTempDirectory("shop-images").toFile();
		// Each SKU gets a list image and a detail image at the shop_img paths that ShopServer
		// serves from this folder.
		for (String id : skuIds) {
			ShopTestSupport.writeImage(images, "shop_img/phone/list/" + id + ".jpg");
			ShopTestSupport.writeImage(images, "shop_img/phone/detail/" + id + ".jpg");
		}
		ShopServer server = new ShopServer(images);
		ShopTestSupport.reset(false);

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		GoogPlayPluginConnect.start(game, screen, skuIds, server.url("shop_img/"), 120, server.url("backend"));

		// Robolectric records started intents instead of running them, so the shop activity is
		// built here from the intent's class name and the intent itself; if start launched
		// nothing, opened is null and the next line throws.
		Intent opened = shadowOf(game).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		ShopTestSupport.idleUntil(() -> !ShopTestSupport.screenText(shown).contains("Loading"));
		ShopTestSupport.idleUntil(() -> !ShopTestSupport.shownText(shown).contains("image loading"));
		System.out.println("Unity opened " + opened.getComponent().getShortClassName() + ", which shows:\n"
				+ ShopTestSupport.shownText(shown));
		server.stop();
	}
}
