/*
 * Covers image caching and the backend report against a local ShopServer rooted at the test's
 * temporary folder: the splash screen's fetching of coin images, the row and details images of the
 * perks shop, and what the perks shop and WebServiceRESTUtil do with a working, silent or missing
 * backend. The Unity activity also supplies the external cache directory that ImageUtil writes to.
 */
package com.jalrito.andruniintegrbil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;
import com.jalrito.andruniintegrbil.utils.ImageUtil;
import com.jalrito.andruniintegrbil.utils.WebServiceRESTUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ImagesAndBackendTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ShopServer server;
	private Activity unity;

	@Before
	public void setUp() throws Exception {
		ShopTestSupport.reset(false);
		server = new ShopServer(folder.getRoot());
		unity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// Proxy settings are JVM-wide system properties, so they are cleared or they would reroute
		// the connections of later tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String startSplash() throws Exception {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		// peek leaves the intent in place so the following get can take it.
		ShopTestSupport.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		return shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void devModeStartCachesTheCoinImagesAndOpensTheCoinsShop() throws Exception {
		ShopTestSupport.writeImage(folder.getRoot(), "shop_img/tablet/list/coins_501.jpg");
		ShopTestSupport.writeImage(folder.getRoot(), "shop_img/tablet/list/coins_502.jpg");
		// SplashScreen names shop.example: the proxy setting points it at the stand-in
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		assertEquals(HomeCoinsActivity.class.getName(), startSplash());
		// One request per image and two cache files show each image was fetched once and stored
		// under its own name.
		assertEquals(1, server.requestsFor("shop_img/tablet/list/coins_501.jpg"));
		assertEquals(1, server.requestsFor("shop_img/tablet/list/coins_502.jpg"));
		assertEquals(2, unity.getExternalCacheDir().listFiles().length);

		// With the server stopped, the splash still goes on to the coins shop.
		server.stop();
		assertEquals(HomeCoinsActivity.class.getName(), startSplash());
	}

	@Test
	public void aSplashRecreatedWhileItFetchesOpensTheCoinsShopOnceAndCloses() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class);
		// the fetches wait for the cache, so that the screen is recreated (as on rotation) while they run
		synchronized (ImageUtil.class) {
			// The lock is held on the test's thread; the background fetches block on it until the
			// block ends.
			splash.setup().recreate();
		}
		ShopTestSupport.idleUntil(() -> splash.get().isFinishing());
		assertTrue(splash.get().isFinishing());
		assertEquals(HomeCoinsActivity.class.getName(),
				shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
		// A second started activity would mean the coins shop was opened twice, once per splash
		// instance.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	private static long exitResponses() {
		return ShadowLog.getLogsForTag("BTAG").stream()
				.filter(log -> log.msg.startsWith("Response from REST on exit")).count();
	}

	@Test
	public void rowImagesAreFetchedOnceAndDetailImagesAgainWhenExpired() throws Exception {
		ShopTestSupport.writeImage(folder.getRoot(), "shop_img/phone/list/perk_101.jpg");
		ShopTestSupport.writeImage(folder.getRoot(), "shop_img/phone/detail/perk_101.jpg");
		// The shop is opened twice; the second time the row image comes from the SD-card cache, so
		// the server sees one request.
		for (int opening = 0; opening < 2; opening++) {
			GoogPlayPluginConnect.start(unity, "perks", new String[] { "perk_101" }, server.url("shop_img/"), 0, null);
			ActivityController<HomeActivity> shopController = Robolectric.buildActivity(HomeActivity.class,
					shadowOf(unity).getNextStartedActivity()).setup();
			HomeActivity shop = shopController.get();
			ShopTestSupport.idleUntil(() -> shop.listview.getAdapter() != null);
			ShopTestSupport.screenText(shop);
			ImageView image = (ImageView) ((LinearLayout) shop.listview.getChildAt(0)).getChildAt(0);
			ShopTestSupport.idleUntil(() -> image.getDrawable() != null);
			assertNotNull(image.getDrawable());
			shopController.destroy();
		}
		assertEquals(1, server.requestsFor("shop_img/phone/list/perk_101.jpg"));

		// the details screen keeps a cached image for 20 seconds
		for (int opening = 0; opening < 2; opening++) {
			for (File cached : unity.getExternalCacheDir().listFiles()) {
				// Ageing every cached file to 30 seconds makes each details opening fetch its
				// image again.
				cached.setLastModified(System.currentTimeMillis() - 30000);
			}
			GoogPlayPluginConnect.start(unity, "perk_101", null, server.url("shop_img/"), 0, null);
			ActivityController<PurchaseItemDetailsActivity> details = Robolectric.buildActivity(
					PurchaseItemDetailsActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
			// Copied to a local so the lambda sees a fixed value; opening n waits until n+1
			// requests have been made.
			int fetchesBefore = opening;
			ShopTestSupport.idleUntil(() -> server.requestsFor("shop_img/phone/detail/perk_101.jpg") > fetchesBefore);
			details.destroy();
		}
		assertEquals(2, server.requestsFor("shop_img/phone/detail/perk_101.jpg"));
	}

	@Test
	public void thePerksShopReportsToTheBackendOnBackOrGetsAnErrorText() throws Exception {
		GoogPlayPluginConnect.start(unity, "perks", null, "no_images", 0, server.url("backend"));
		HomeActivity shop = Robolectric.buildActivity(HomeActivity.class, shadowOf(unity).getNextStartedActivity())
				.setup().get();
		// The shop was opened by start(), so back sends the report and closes once the answer is
		// logged.
		shop.backToUnityButton.performClick();
		ShopTestSupport.idleUntil(shop::isFinishing);
		assertTrue(shop.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("BTAG").stream().anyMatch(
				log -> log.msg.equals("Response from REST on exit : Reported 5 coins for param; total 5")));

		// a backend that doesn't answer yet: the shop shows that it syncs, and closes on the answer, even an error
		ActivityController<HomeActivity> syncing = Robolectric.buildActivity(HomeActivity.class).setup();
		// This socket accepts connections but never answers, so the report hangs until the socket
		// closes or the read times out.
		try (ServerSocket silentBackend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			GoogPlayPluginConnect.backendUrl = "http://127.0.0.1:" + silentBackend.getLocalPort() + "/backend";
			syncing.get().backToUnityButton.performClick();
			assertFalse(syncing.get().isFinishing());
			assertEquals(View.VISIBLE, syncing.get().messageContainerTextView.getVisibility());
			syncing.destroy();
			// Destroying the waiting screen logs nothing: only the first report's answer is logged
			// so far.
			assertEquals(1, exitResponses());
		}
		// Closing the socket at the end of the try ends the pending call with an error text, whose
		// logged answer lets the screen finish.
		ShopTestSupport.idleUntil(() -> exitResponses() == 3);
		assertTrue(syncing.get().isFinishing());

		server.stop();
		// With the server stopped the connection fails and the task returns its error text instead
		// of throwing.
		String answer = new WebServiceRESTUtil(5).execute("param").get();
		assertTrue(answer, answer.startsWith("Error: backend call failed"));
		GoogPlayPluginConnect.backendUrl = null;
		// With no address the task answers at once, without opening a connection.
		assertEquals("Error: no backend address was given by Unity", new WebServiceRESTUtil(5).execute("param").get());
	}
}
