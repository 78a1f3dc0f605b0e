/*
 * Stand-in for Google Play in-app billing, which is not rebuilt here: it
 * answers like Play, later on the main thread, from the catalogue in
 * play-catalogue.tsv beside it, and holds the owned purchases in memory.
 * It answers every purchase unpaid; only a test's own call to setUpForTest
 * may switch it to pay.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static final Map<String, SkuDetails> catalogue = readCatalogue();
	private static final Map<String, Purchase> owned = new HashMap<>();
	private static boolean paymentsApproved = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	/**
	 * Context and key are ignored here, while the Play helper keeps the key to check purchase
	 * signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: forgets all purchases and sets whether purchases are paid. */
	public static synchronized void setUpForTest(boolean approvePayments) {
		owned.clear();
		paymentsApproved = approvePayments;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		answer(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : moreSkus) {
				if (querySkuDetails && catalogue.containsKey(sku)) {
					inventory.skuDetails.put(sku, catalogue.get(sku));
				}
			}
			inventory.purchases.putAll(owned);
		}
		answer(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), inventory));
	}

	/**
	 * Answers at once, with no Play purchase screen and without the setup check that makes the
	 * Play helper throw; activity and requestCode go unused, whereas in Play the result arrives
	 * through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (!paymentsApproved) {
				result = new IabResult(1, "Not paid");
			} else if (!catalogue.containsKey(sku)) {
				result = new IabResult(4, "Item unavailable: " + sku);
			} else {
				purchase = new Purchase(sku, developerPayload);
				owned.put(sku, purchase);
				result = new IabResult(0, "Purchase successful");
			}
		}
		Purchase answered = purchase;
		answer(() -> listener.onIabPurchaseFinished(result, answered));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean wasOwned;
		synchronized (IabHelper.class) {
			wasOwned = owned.remove(purchase.getSku()) != null;
		}
		IabResult result = wasOwned ? new IabResult(0, "Consumed " + purchase.getSku())
				: new IabResult(8, "Item not owned: " + purchase.getSku());
		answer(() -> listener.onConsumeFinished(purchase, result));
	}

	/**
	 * Only silences answers still to come, while the Play helper also unbinds from the billing
	 * service.
	 */
	public void dispose() {
		disposed = true;
	}

	private void answer(Runnable callback) {
		mainHandler.post(() -> {
			if (!disposed) {
				callback.run();
			}
		});
	}

	private static Map<String, SkuDetails> readCatalogue() {
		Map<String, SkuDetails> products = new HashMap<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				IabHelper.class.getResourceAsStream("play-catalogue.tsv"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] fields = line.split("\t");
				if (!line.startsWith("#") && fields.length == 4) {
					products.put(fields[0], new SkuDetails(fields[1], fields[2], fields[3]));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("play-catalogue.tsv can't be read", e);
		}
		return products;
	}
}
