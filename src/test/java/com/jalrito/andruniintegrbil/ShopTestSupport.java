/*
 * Test helpers that bring the plug-in's statics back to their starting values, make Play hold a
 * purchase, step the main looper until a condition holds, and turn a laid-out screen into text for
 * assertions. They run on Robolectric's main thread and idle its looper themselves.
 */
package com.jalrito.andruniintegrbil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.jalrito.andruniintegrbil.data.ShoppingItemsContainer;
import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared by the tests and the example: plug-in state, screens' text, waiting, images. */
public class ShopTestSupport {

	/** The plug-in as it is before Unity or the launcher starts it, and Play with nothing owned. */
	public static void reset(boolean paymentsApproved) {
		// Each field gets the initial value declared in GoogPlayPluginConnect, so a test sees the
		// plug-in as if fresh even after another test's start().
		GoogPlayPluginConnect.mainUnityActivity = null;
		GoogPlayPluginConnect.isInitializedByUnity = false;
		GoogPlayPluginConnect.isInitializedWithHomeActivity = false;
		GoogPlayPluginConnect.purchaseButtonWasClicked = false;
		GoogPlayPluginConnect.skuIds = null;
		GoogPlayPluginConnect.imagesBaseUrl = "";
		GoogPlayPluginConnect.coinsBalance = 0;
		GoogPlayPluginConnect.backendUrl = null;
		GoogPlayPluginConnect.clearPurchasedItemsIds();
		ShoppingItemsContainer.getInstance().getItemsList().clear();
		HomeActivity.mHelperWasCalled = false;
		PurchaseItemDetailsActivity.mHelperWasCalled = false;
		// With false every purchase flow fails, as the tests' unpaid buys show; with true it
		// succeeds.
		IabHelper.setUpForTest(paymentsApproved);
	}

	/** Makes Play hold a purchase of the sku (payments must be approved). */
	public static void own(Activity activity, String sku, String payload) {
		// The listener ignores the result; idling the main looper lets the flow finish before the
		// caller goes on.
		new IabHelper(activity, "").launchPurchaseFlow(activity, sku, 1, (result, purchase) -> { }, payload);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for at most 10 seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 seconds, and one more idle follows; a condition still
		// false is not an error here, as the caller's next assertion reports it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts and images of the screen's visible views, a line each, once it is laid out. */
	public static String screenText(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 1600 pixels, so list views create their row
		// children before the text is read.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return shownText(activity);
	}

	/** As screenText, without laying the screen out again. */
	public static String shownText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// A hidden or gone view is skipped with all its children, so a hidden buy button drops out
		// of the text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageView) {
			text.append(((ImageView) view).getDrawable() != null ? "[image]\n" : "[image loading]\n");
		}
		// Buttons are TextViews too, so their labels appear, each followed by a newline, depth
		// first in child order.
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Writes a small plain JPEG at folder/path. */
	public static void writeImage(File folder, String path) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 8, 8);
		ImageIO.write(image, "jpg", file);
	}
}
