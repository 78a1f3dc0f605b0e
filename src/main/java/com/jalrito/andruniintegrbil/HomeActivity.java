/*
 * Shows the in-app shop screen. On resume it sets up an IabHelper and asynchronously queries
 * details for the SKUs held in GoogPlayPluginConnect, or for the AppSettings dev-mode list. The
 * query callback rebuilds the shared ShoppingItemsContainer list and the purchased-ID set, then
 * updateUI wraps that list in a StableArrayAdapter. Tapping a row opens
 * PurchaseItemDetailsActivity with the row position, which indexes the same shared list. Static
 * flags in GoogPlayPluginConnect coordinate with other screens: a purchase click forces a fresh
 * query on the next resume, and leaving the screen triggers a REST call through
 * WebServiceRESTUtil.
 */
package com.jalrito.andruniintegrbil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.jalrito.andruniintegrbil.data.PurchaseItem;
import com.jalrito.andruniintegrbil.data.ShoppingItemsContainer;
import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;
import com.jalrito.andruniintegrbil.utils.ImageManager;
import com.jalrito.andruniintegrbil.utils.UIUtils;
import com.jalrito.andruniintegrbil.utils.WebServiceRESTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Main entry view of in-app purchase module. This activity will be called and
 * displayed from the Unity3D side, after In-App Billing service successful
 * initialization.
 * 
 */
public class HomeActivity extends Activity {
	
	/**
	 * Class used to download and manage purchase item images
	 */
	private ImageManager imageManager;
	
	/**
	 * Simple label informing the user about the state of particular context.
	 * Depending on context, the label color may be changed: - green : it
	 * presents informative message - red : can present error message
	 */

	TextView messageContainerTextView;

	/* Button for testing parameters passing from Unity */
	Button callWsButton;
	
	/* General layout for all purchasing gui components */
	LinearLayout linearLayout;

	/**
	 * Back button for returning to the main Unity activity.
	 */
	Button backToUnityButton;

	/**
	 * Helper class for in-app purchasing
	 */
	IabHelper mHelper;
	
	/**
	 * List view which contains item purchase details
	 */
	ListView listview;
	
	/**
	 * This class wrap arrays adapter for list-view and simply populate with
	 * available items
	 */
	StableArrayAdapter adapter = null;

	/**
	 * Flag that show if the helper was already initialized
	 */
	static boolean mHelperWasCalled = false;

	/**
	 * Callback for items purchase details download
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs when queryInventoryAsync started in onResume completes; the loading message shown
		// before the query is removed first on every outcome.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			/* hide the message on the screen indicating that shop is loading */
			removeMessage();

			// On failure the shared list is left as it was, so rows from an earlier query stay on
			// screen under the red error text.
			if (result.isFailure()) {
				/* failure of items retrieving */
				Log.e("BTAG",
						"Error retrieving items details");
				showMessageOnUI(
						"Error retrieving items - please try again later!!!", 0);
				return;
			} else {

				// A successful result with a null inventory is treated as a shop with no
				// configured items rather than as an error.
				if (inventory != null) {
					/*
					 * it's expected that onQueryInventoryFinished could be
					 * called multiple times, therefore the list have to be
					 * cleared
					 */
					ShoppingItemsContainer.getInstance().getItemsList().clear();

					// The purchased-ID set is rebuilt in the same pass as the item list, so the
					// two always describe the same query.
					GoogPlayPluginConnect.clearPurchasedItemsIds();

					/* retrieve separated SKUs to array of strings */
					String[] skuList = getSKUList().toArray(
							new String[getSKUList().size()]);
					// Items are appended in SKU-list order, so list positions follow that order
					// minus any skipped SKUs.
					for (int i = 0; i < skuList.length; i++) {
						// SKUs that Google Play returned no details for are left out entirely
						// rather than shown with empty fields.
						if (!inventory.hasDetails(skuList[i])) {
							continue;
						}
						PurchaseItem tmpItem = new PurchaseItem();
						tmpItem.setPerkId(skuList[i]);
						// Only the text before the first "(" is kept, e.g. "Gems (My Game)"
						// becomes "Gems " with the trailing space; a title with no "(" is kept
						// whole.
						String titleInGooglePlay = inventory.getSkuDetails(
								skuList[i]).getTitle().split("\\(")[0];
						tmpItem.setTitle(titleInGooglePlay);
						tmpItem.setDescription(inventory
								.getSkuDetails(skuList[i]).getDescription());
						tmpItem.setPriceCents(inventory.getSkuDetails(
								skuList[i]).getPrice());
						Purchase tmpPurchaseData = inventory
								.getPurchase(skuList[i]);
						boolean isItemAlreadyPurchasedInGoogPlay = false;
						// An item counts as owned only if the inventory holds a purchase for it
						// and verifyDeveloperPayload accepts that purchase.
						if (tmpPurchaseData != null
								&& verifyDeveloperPayload(tmpPurchaseData)) {
							isItemAlreadyPurchasedInGoogPlay = true;
						}
						tmpItem.setAlreadyPurchased(isItemAlreadyPurchasedInGoogPlay);
						// Owned SKUs are also recorded in GoogPlayPluginConnect so the Unity side
						// can read them through getPurchasedItemsIDs.
						if (isItemAlreadyPurchasedInGoogPlay) {
							GoogPlayPluginConnect
									.addPurchasedItemId(tmpItem.getPerkId());
						}
						ShoppingItemsContainer.getInstance().getItemsList()
								.add(tmpItem);
					}
					// Rebinds the list view only after the whole loop, so a partly built list is
					// never displayed.
					updateUI();
				} else {
					/* no inventory was returned */
					Log.e("BTAG",
							"No items configured yet");
					showMessageOnUI(
							"Game shop is under construction and will be available soon - please try again later",
							0);
				}
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BTAG", "onCreate home activity ");
		super.onCreate(savedInstanceState);

		// Lets GoogPlayPluginConnect know this screen is live; the flag is cleared again by the
		// back button and by onDestroy.
		GoogPlayPluginConnect.isInitializedWithHomeActivity = true;
		imageManager = new ImageManager(getApplicationContext(), this, Long.MAX_VALUE);
		linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The vertical layout stacks the message label, the back button and the item list in the
		// order they are added below.
		addContentView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		/* Text with device type used: tablet/phone */
		TextView deviceTypeLblTextView = new TextView(this);
		String deviceType ="";
		if (UIUtils.isTablet(this)) {
			deviceType = "TABLET";
		} else {
			deviceType = "SMARTPHONE";
		}
		deviceTypeLblTextView.setText("You use : "+deviceType+"; and plugin build - 11-Aug-2013");

		/* Button as backdoor for passing params from Unity to this activity */
		callWsButton = new Button(this);
		callWsButton
				.setText("Call ws using params from Unity only !!!(Otherwise it reports error)");

		callWsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callWsButton.setText("Invoking web-service, please wait a second...");
				String respFromRestWs ="";
				try {
					// get() waits for the task's result, so the button text becomes either the
					// response or "Error: " followed by the exception.
					respFromRestWs = new WebServiceRESTUtil(5).execute("param").get();
				} catch (Exception e) {
					respFromRestWs = "Error: " + e;
				}
				callWsButton.setText(respFromRestWs);
			}
		});

		/* Simple label for use with showMessageOnUI method */
		messageContainerTextView = new TextView(this);
		messageContainerTextView.setTextColor(Color.RED);
		messageContainerTextView.setTypeface(null, Typeface.BOLD);
		// Hidden until showMessageOnUI or the exit paths make it visible, so it takes no space in
		// the layout.
		messageContainerTextView.setVisibility(View.GONE);
		linearLayout.addView(messageContainerTextView);

		/*
		 * Back button used for coming back from this activity to Unity3D
		 * activity
		 */
		backToUnityButton = new Button(this);
		backToUnityButton
				.setText("< Back to Game");
		backToUnityButton.setTypeface(null, Typeface.BOLD);
		linearLayout.addView(backToUnityButton);
		backToUnityButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Returning is only allowed when Unity started the plugin; otherwise the user gets
				// a toast and stays on this screen.
				if (GoogPlayPluginConnect.isInitializedByUnity) {
					GoogPlayPluginConnect.isInitializedWithHomeActivity = false;
					Log.d("BTAG",
							"Purchased items list sync with backend-WS call:"
									+ GoogPlayPluginConnect
											.getPurchasedItemsIDs("param1"));

					messageContainerTextView.setVisibility(View.VISIBLE);
					messageContainerTextView.setTextColor(Color.GREEN);
					messageContainerTextView.setTypeface(null, Typeface.BOLD);
					messageContainerTextView
							.setText("Updating your game profile ...");

					// the screen closes on the backend's answer, which is not waited for here
					new WebServiceRESTUtil(5) {
						@Override
						protected void onPostExecute(String respFromRestWs) {
							Log.i("BTAG",
									"Response from REST on exit : " + respFromRestWs);

							// The activity finishes only once the REST task delivers its result on
							// the UI thread; until then the green "Updating" label stays visible.
							HomeActivity.this.finish();
						}
					}.execute("param");
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Sorry, you cannot launch Unity activity \n outside Unity application",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		/* List view object with purchase item information */
		listview = new ListView(this);
		// Height WRAP_CONTENT with weight 1.0 lets the list take whatever vertical space the label
		// and button leave.
		listview.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		linearLayout.addView(listview);

		/* List view with purchase items */
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(),
						PurchaseItemDetailsActivity.class);
				// The position indexes ShoppingItemsContainer's list, which is the same list the
				// adapter wraps, so both screens refer to the same item.
				i.putExtra("selected_item_index", position);
				startActivity(i);
			}
		});
	}

	/**
	 * Sets up in-app billing and queries item details on the first resume or
	 * after a purchase button was clicked.
	 */
	@Override
	protected void onResume() {
		Log.d("BTAG", "onResume home activity ");
		super.onResume();
		// Billing is set up on the first resume after mHelperWasCalled was reset, or again after a
		// purchase click so that ownership is queried afresh; other resumes keep the current list.
		if (mHelperWasCalled == false
				|| GoogPlayPluginConnect.purchaseButtonWasClicked) {
			mHelperWasCalled = true;
			// The flag is cleared before setup starts, so a single purchase click causes only one
			// re-query.
			GoogPlayPluginConnect.purchaseButtonWasClicked = false;

			// Any previous helper is disposed before a new one replaces it, so two helpers are
			// never kept by this activity.
			if (mHelper != null)
				mHelper.dispose();
			mHelper = new IabHelper(
					this,
					"YOUR_BASE64_ENCODED_PUBLIC_KEY");

			// Setup is asynchronous; the inventory query may only start from this callback, once
			// billing reports success.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						Log.d("BTAG",
								"In-app Billing:  setup : " + result);

						showMessageOnUI("Loading items ... Please wait",1);

						String formattedList = "";
						// Builds a ";"-joined string just for logging, e.g. skus "a" and "b" log
						// as "a;b;".
						for (int k = 0; k < getSKUList().size(); k++) {
							formattedList += getSKUList().get(k) + ";";
						}
						Log.d("BTAG",
								"Quering data for list : " + formattedList);
						// The true argument asks for SKU details as well as purchases, which the
						// listener needs for titles, descriptions and prices.
						mHelper.queryInventoryAsync(true, getSKUList(),
								mQueryFinishedListener);

					} else {
						Log.d("BTAG",
								"Problem setting up In-app Billing: " + result);
					}
				}
			});
		}
	}
	
	/**
	 * Prepares list of items which should be integrated with Google Play services
	 * @return SKU ids passed from Unity, or the standalone dev-mode list if none were passed
	 */
	private List<String> getSKUList() {
			List<String> skuList = new ArrayList<String>();
			// Any non-null array from Unity is used as it is, even an empty one; the dev-mode list
			// is used only when skuIds is null.
			if (GoogPlayPluginConnect.skuIds != null) {
				for (int k= 0;k<GoogPlayPluginConnect.skuIds.length;k++) {
					skuList.add(GoogPlayPluginConnect.skuIds[k]);
				}
			} else {
				for (int j=0;j<AppSettings.STANDALONE_ANDR_APP_DEV_MODE_SKU_LIST.length;j++) {
					skuList.add(AppSettings.STANDALONE_ANDR_APP_DEV_MODE_SKU_LIST[j]);
				}
			}
		return skuList;
	}



	/**
	 * Logs the message at error level and also shows it to the user in a dialog prefixed with
	 * "Error: ".
	 */
	void complain(String message) {
		Log.e("BTAG", "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// The dialog has only an "OK" button with no listener, so pressing it just dismisses the
		// dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d("BTAG", "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Show message on the screen - message will be shown instead of loading
	 * dialog progress: 0 - red message, 1 - green message, 2 - yellow message,
	 * any other value - magenta message
	 */
	private void showMessageOnUI(String message, int messageType) {
		// Only the colour differs between cases; every type is drawn in bold, and unknown values
		// such as 3 or -1 fall to magenta.
		switch (messageType) {
		case 0:
			messageContainerTextView.setTextColor(Color.RED);
			messageContainerTextView.setTypeface(null, Typeface.BOLD);
			break;
		case 1:
			messageContainerTextView.setTextColor(Color.GREEN);
			messageContainerTextView.setTypeface(null, Typeface.BOLD);
			break;
		case 2:
			messageContainerTextView.setTextColor(Color.YELLOW);
			messageContainerTextView.setTypeface(null, Typeface.BOLD);
			break;
		default:
			messageContainerTextView.setTextColor(Color.MAGENTA);
			messageContainerTextView.setTypeface(null, Typeface.BOLD);
			break;
		}

		messageContainerTextView.setVisibility(View.VISIBLE);

		messageContainerTextView.setText(message);
	}

	/**
	 * Removes the message on the screen indicating that data (like shop items)
	 * loading process is ongoing
	 */
	private void removeMessage() {
		// Clears the text as well as hiding the label, so a later setVisibility(VISIBLE) alone
		// would show an empty label.
		messageContainerTextView.setText("");
		messageContainerTextView.setVisibility(View.GONE);
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

	/**
	 * Builds a new adapter over the shared list on each call instead of notifying an existing
	 * adapter, so row ids are recomputed from current positions.
	 */
	public void updateUI() {
		adapter = new StableArrayAdapter(this,
				android.R.layout.simple_list_item_1, ShoppingItemsContainer
						.getInstance().getItemsList());
		listview.setAdapter(adapter);
	}

	/**
	 * List Adapter class - needed for ListView items population
	 */
	private class StableArrayAdapter extends ArrayAdapter<PurchaseItem> {

		/**
		 * Maps each item to the index it had when the adapter was built; getItemId relies on this
		 * map.
		 */
		HashMap<PurchaseItem, Integer> mIdMap = new HashMap<PurchaseItem, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<PurchaseItem> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		/**
		 * A new row is built on every call and convertView is never reused, so each item's image
		 * and labels are created afresh.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			 LinearLayout rowView = new LinearLayout(getContext());
			 rowView.setOrientation(LinearLayout.HORIZONTAL);
			 rowView.setPadding(7, 10, 7, 10);
			 
			 Display display = HomeActivity.this.getWindowManager().getDefaultDisplay();
			 // getWidth gives the display width in pixels; the three labels below share it through
			 // fixed divisors.
			 int screenWidth = display.getWidth();
			 
			 
			 /* relative size of text labels visible using list item */ 
			 int itemTitle = 3;
			 int itemPrice = 8;
			 int moreInfoLabel = 20;
			 
			 /* Image URL fragment (for tablet: "tablet", for smart-phone: "phone") */
			 String deviceTypeUrlFragment="tablet";
			 
			 if (UIUtils.isTablet(getContext())) {
				 deviceTypeUrlFragment="tablet";
			 } else {
				 deviceTypeUrlFragment="phone";
			 }
			 
			 // Images are shown only when Unity started the plugin and gave a base URL that is
			 // neither empty nor "no_images" in any letter case.
			 if (GoogPlayPluginConnect.isInitializedByUnity
						 && !"no_images".equalsIgnoreCase(GoogPlayPluginConnect.imagesBaseUrl)
						 && !"".equals(GoogPlayPluginConnect.imagesBaseUrl)){
				 ImageView imageView = new ImageView(getContext());
				 imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				 imageView.setPadding(8, 8, 8, 8);
				 // The URL is the base plus device folder, "/list/", the SKU and ".jpg", e.g. base
				 // "B/" on a phone with SKU "gems" gives "B/phone/list/gems.jpg"; the base must
				 // therefore end with its own separator.
				 String imgUrl = GoogPlayPluginConnect.imagesBaseUrl+deviceTypeUrlFragment+"/list/"+getItem(position).getPerkId()+".jpg";
				 // The URL is kept as the view's tag alongside the load request passed to
				 // imageManager.displayImage.
				 imageView.setTag(imgUrl);
				 imageManager.displayImage(imgUrl, imageView, 0);
				 rowView.addView(imageView);
			 }
			
			 TextView itemTitleTextView = new TextView(getContext());
			 itemTitleTextView.setText(getItem(position).getTitle());
			 itemTitleTextView.setTextSize(20);
			 itemTitleTextView.setTypeface(null, Typeface.BOLD);
			 itemTitleTextView.setPadding(7, 0, 0, 0);
			 itemTitleTextView.setLayoutParams(new LinearLayout.LayoutParams(
						 screenWidth/itemTitle, LayoutParams.WRAP_CONTENT,1.0f));
			 rowView.addView(itemTitleTextView);
			
			 TextView priceText = new TextView(getContext());
			 priceText.setLayoutParams(new LinearLayout.LayoutParams(
						 screenWidth/itemPrice, LayoutParams.WRAP_CONTENT,1.0f));			
			 // Owned items show a fixed notice in normal style instead of the bold, larger price
			 // text.
			 if(getItem(position).isAlreadyPurchased()) {
				 priceText.setText("It is already yours !!!");	 
			 } else {
				 priceText.setText(getItem(position).getPriceCents());
				 priceText.setTypeface(null, Typeface.BOLD);
				 priceText.setTextSize(20);
			 }
			 rowView.addView(priceText);
			
			 TextView rightArrowSignTextView = new TextView(getContext());
			 rightArrowSignTextView.setLayoutParams(new LinearLayout.LayoutParams(
						 screenWidth/moreInfoLabel, LayoutParams.WRAP_CONTENT,1.0f));
			 rightArrowSignTextView.setText("Details ...");
			 rightArrowSignTextView.setTextSize(17);
			 rightArrowSignTextView.setTypeface(null, Typeface.BOLD);
			 rowView.addView(rightArrowSignTextView); 
			return rowView;
		}

		@Override
		public long getItemId(int position) {
			// The id is the item's position at adapter construction, which matches the current
			// position because updateUI always builds a new adapter over the refilled list.
			PurchaseItem item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	@Override
	public void onDestroy() {
		Log.d("BTAG", "onDestroy home activity ");
		super.onDestroy();
	
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null; 
		// Resetting the static flag makes the next HomeActivity instance run billing setup and the
		// item query on its first resume.
		mHelperWasCalled = false;
		GoogPlayPluginConnect.isInitializedWithHomeActivity = false;
		
		messageContainerTextView.setVisibility(View.VISIBLE);
		messageContainerTextView.setTextColor(Color.GREEN);
		messageContainerTextView.setTypeface(null, Typeface.BOLD);
		messageContainerTextView
				.setText("Updating your game profile ...");

		// This REST call only logs its response; it does not wait for or depend on this activity,
		// which is already being destroyed.
		new WebServiceRESTUtil(5) {
			@Override
			protected void onPostExecute(String respFromRestWs) {
				Log.i("BTAG",
						"Response from REST on exit : " + respFromRestWs);
			}
		}.execute("param");
	} 
}
