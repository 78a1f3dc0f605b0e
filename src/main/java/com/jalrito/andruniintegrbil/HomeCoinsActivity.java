/*
 * Shows an in-app coin shop whose whole layout is built in code. onCreate lays out a message line,
 * a balance line, a back button and a list. onResume sets up billing and queries the store for the
 * SKU list, and the inventory listener fills the shared ShoppingItemsContainer and redraws. Each
 * row's Buy button starts a purchase flow, a finished coin purchase is consumed, and a finished
 * consumption adds coins to the static balance in GoogPlayPluginConnect, reports them over REST
 * and redraws. All callbacks share mHelper, which onDestroy disposes and sets to null; the
 * listeners check for null before going on.
 */
package com.jalrito.andruniintegrbil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

public class HomeCoinsActivity extends Activity {

    /**
     * Request code passed to launchPurchaseFlow by every row's Buy button.
     */
    static final int RC_REQUEST = 10001;

    /**
     * A new helper is made on every onResume, and onDestroy disposes it and sets it to null; the
     * purchase and consume listeners return early when they see null.
     */
    IabHelper mHelper;

    /**
     * Replaced with a new adapter over the current container list on every updateUI call.
     */
    StableArrayAdapter adapter = null;
    ListView listview;
    LinearLayout linearLayout;
    TextView currentCoinsBalanceTextView;
    TextView messageContainerTextView;
    Button backToUnityButton;
    /**
     * Holds this activity so the nested click listener can pass it to launchPurchaseFlow; it is
     * also handed to the ImageManager.
     */
    Activity actForPurchaseFlow;
    private ImageManager imgMgr;
    int numOfImgsRemainsToDownload = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BTAG", "onCreate home coins activity ");
        super.onCreate(savedInstanceState);

        // Must be set before the ImageManager is built, because the constructor receives it.
        actForPurchaseFlow = this;
        imgMgr = new ImageManager(this.getApplicationContext(),
                actForPurchaseFlow, Long.MAX_VALUE);

        // getSKUList builds a fresh list on each call, so this is the plugin's SKU count, or the
        // dev-mode count when the plugin has none.
        numOfImgsRemainsToDownload = getSKUList().size();

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // No setContentView is called, so this vertical layout is the whole screen content and
        // every later view is stacked inside it.
        addContentView(linearLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        messageContainerTextView = new TextView(this);
        messageContainerTextView.setTextColor(Color.RED);
        messageContainerTextView.setTypeface(null, Typeface.BOLD);
        messageContainerTextView.setVisibility(View.VISIBLE);
        // The text stays until billing setup shows the loading message or an inventory result
        // removes or replaces it.
        messageContainerTextView.setText("Dev mode");
        linearLayout.addView(messageContainerTextView);

        currentCoinsBalanceTextView = new TextView(this);
        currentCoinsBalanceTextView.setTextColor(Color.DKGRAY);
        currentCoinsBalanceTextView.setTypeface(null, Typeface.BOLD);
        // Read from the static plugin balance when the activity is created; updateUI sets it again
        // after each inventory load and consumption.
        currentCoinsBalanceTextView
                .setText(getCoinsBalanceMessageText(GoogPlayPluginConnect.coinsBalance));
        currentCoinsBalanceTextView.setPadding(7, 3, 7, 3);
        currentCoinsBalanceTextView.setTextSize(18);

        linearLayout.addView(currentCoinsBalanceTextView);

        // connect button to back to Unity listener

        backToUnityButton = new Button(this);
        backToUnityButton.setText("< Back to Game");
        backToUnityButton.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(backToUnityButton);

        backToUnityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button closes the activity only when Unity started the plugin; otherwise a
                // toast is shown and the shop stays open.
                if (GoogPlayPluginConnect.isInitializedByUnity) {

                    // The flag is cleared before finish so the plugin sees the home activity as
                    // closed; onDestroy clears it again.
                    GoogPlayPluginConnect.isInitializedWithHomeActivity = false;
                    // sync the purchased items list with the backend
                    Log.d("BTAG", "Purchased items list sync with backend-WS call:"+GoogPlayPluginConnect
                            .getPurchasedItemsIDs("param1"));
                    // display message in loading mode to denote that sync
                    // with backend is in process
                    messageContainerTextView.setVisibility(View.VISIBLE);
                    messageContainerTextView.setTextColor(Color.GREEN);
                    messageContainerTextView.setTypeface(null, Typeface.BOLD);
                    messageContainerTextView
                            .setText("Updating your game profile ...");

                    // finish leads to onDestroy, which disposes the billing helper.
                    finish();

                } else {
                    Toast.makeText(getApplicationContext(),
                            "Sorry, you cannot launch Unity activity \n "
                                    + "outside Unity application",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        listview = new ListView(this);
        // Height WRAP_CONTENT with weight 1 lets the list take the vertical space left below the
        // header views.
        listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linearLayout.addView(listview);
    }

    @Override
    protected void onResume() {
        Log.d("BTAG", "onResume home coins activity ");
        // Setup runs on every resume, so coming back to the activity makes a new helper and
        // queries the inventory again.
        super.onResume();

        // base64 encoded public key of the application
        mHelper = new IabHelper(
                this,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // The inventory is queried only after a successful setup; on failure only a log
                // line is written and the message line keeps its text.
                if (result.isSuccess()) {

                    Log.d("BTAG", "In-app Billing:  setup : " + result);
                    showMessageOnUI(
                            "Loading items ... Please wait",
                            1);

                    // Built only for the log line: every SKU followed by ';', for example
                    // "coins_501;coins_502;".
                    String skusList = "";
                    for (int ss = 0; ss < getSKUList().size(); ss++) {
                        skusList += getSKUList().get(ss) + ";";
                    }
                    Log.d("BTAG", "Quering data for list : " + skusList);

                    // Passing true also fetches SKU details for these SKUs, which the listener
                    // needs for the title, description and price of each row.
                    mHelper.queryInventoryAsync(true, getSKUList(),
                            mQueryFinishedListener);
                } else {
                    Log.d("BTAG", "Problem setting up In-app Billing: "
                            + result);
                }

            }
        });

    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        Log.d("BTAG", "onDestroy home coins activity ");

        super.onDestroy();

        if (mHelper != null)
            mHelper.dispose();

        mHelper = null;
        GoogPlayPluginConnect.isInitializedWithHomeActivity = false;

        messageContainerTextView.setVisibility(View.VISIBLE);
        messageContainerTextView.setTextColor(Color.GREEN);
        messageContainerTextView.setTypeface(null, Typeface.BOLD);
        messageContainerTextView
                .setText("Updating your game profile ...");

    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {

            // The progress message is removed first, so the error text or the new list replaces
            // it.
            removeMessage();
            Log.d("BTAG", "mQueryFinishedListener");
            if (result.isFailure()) {
                Log.e("BTAG", "Error retrieving items details");

                showMessageOnUI(
                        "Error retrieving items - please try again later!!!",
                        0);

            } else {
                if (inventory != null) {

                    Log.d("BTAG", "Iterating through recieved items");

                    // clear items from previous call if any
                    ShoppingItemsContainer.getInstance().getItemsList().clear();
                    // The container and the plugin's purchased-ID list are both emptied before
                    // refilling, so repeated queries on each resume never duplicate items.
                    GoogPlayPluginConnect.clearPurchasedItemsIds();

                    // Row order follows this SKU order.
                    String[] skuIdsArr = getSKUList().toArray(new String[getSKUList().size()]);
                    String consumableItemSKU = null;
                    for (int i = 0; i < skuIdsArr.length; i++) {

                        // SKUs the store returns no details for are skipped and get no row.
                        if (inventory.hasDetails(skuIdsArr[i])) {

                            PurchaseItem tmpItem = new PurchaseItem();
                            tmpItem.setPerkId(skuIdsArr[i]);

                            String titleInGooglePlay = inventory
                                    .getSkuDetails(skuIdsArr[i]).getTitle();

                            Log.d("BTAG", "Processing item : "
                                    + inventory.getSkuDetails(skuIdsArr[i])
                                            .getTitle());

                            tmpItem.setTitle(titleInGooglePlay);

                            tmpItem.setDescription(inventory.getSkuDetails(
                                    skuIdsArr[i]).getDescription());
                            // getPrice is the store's formatted price string; it is stored as
                            // given and shown unchanged in the row.
                            tmpItem.setPriceCents(inventory.getSkuDetails(
                                    skuIdsArr[i]).getPrice());

                            // check if this item was purchased
                            Purchase purchasedItem = inventory
                                    .getPurchase(skuIdsArr[i]);
                            // An item counts as purchased only if the inventory holds a purchase
                            // for its SKU and verifyDeveloperPayload accepts that purchase.
                            boolean alreadyPurchased = false;

                            // if purchased verify payload if needed
                            if (purchasedItem != null) {
                                if (verifyDeveloperPayload(purchasedItem)) {
                                    alreadyPurchased = true;
                                }
                            }

                            tmpItem.setAlreadyPurchased(alreadyPurchased);

                            if (alreadyPurchased) {
                                Log.d("BTAG", "Item " + skuIdsArr[i]
                                        + "  purchased - consume it  ");
                                // Each owned SKU overwrites the last, so when several are owned
                                // only the last in array order is consumed in this pass.
                                consumableItemSKU = skuIdsArr[i];
                            }

                            // add item to container
                            ShoppingItemsContainer.getInstance().getItemsList()
                                    .add(tmpItem);
                        }

                    }

                    if (consumableItemSKU != null) {
                        showMessageOnUI(
                                "Processing your purchase...",
                                1);
                        // Consumption runs asynchronously: updateUI below draws the list at once,
                        // and the consume listener draws it again later with the new balance.
                        mHelper.consumeAsync(inventory
                                .getPurchase(consumableItemSKU),
                                mConsumeFinishedListener);
                    }

                    updateUI();

                } else {
                    // inventory is null - no content
                    Log.e("BTAG", "No items configured yet");
                    // A successful query with a null inventory is shown as an empty shop.
                    showMessageOnUI(
                            "Game shop is under construction and will be available soon - please try again later",
                            0);
                }

            }
        }
    };

    /**
     * Used both for owned purchases found in the inventory and for fresh purchases; a false result
     * marks an owned item not purchased, or stops a finished purchase with an alert.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         */

        return true;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("BTAG", "mPurchaseFinishedListener");
            Log.d("BTAG", "Purchase finished: " + result + ", purchase: "
                    + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // A failed result and a rejected payload both end in an alert dialog and stop here.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d("TAG", "Purchase successful.");

            // Only these two SKUs are consumed right away. A successful purchase of any other SKU
            // stays owned with no balance change until the next inventory query consumes it.
            if ("coins_501".equals(purchase.getSku())
                    || "coins_502".equals(purchase.getSku())) {
                // can purchase again
                Log.d("BTAG", "Purchase is coins. Starting its consumption.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                return;
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("BTAG", "mConsumeFinishedListener");
            Log.d("BTAG", "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);
            // The message is removed before the null check, so the progress text goes away even
            // when the activity has been destroyed.
            removeMessage();
            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            if (result.isSuccess()) {

                // 5 is the default for any consumed SKU not matched below; for example coins_501
                // gives 10, coins_502 gives 25 and android.test.purchased gives 100.
                int incomeCoinsCount = 5;

                Log.d("BTAG", "Consumption finished. Purchase: " + purchase
                        + ", result: " + result);
                String skuOfPurchasedItem = purchase.getSku();

                if ("coins_501".equals(skuOfPurchasedItem)) {
                    incomeCoinsCount = 10;
                }

                if ("coins_502".equals(skuOfPurchasedItem)) {
                    incomeCoinsCount = 25;
                }

                if ("android.test.purchased".equals(skuOfPurchasedItem)) {
                    incomeCoinsCount = 100;
                }

                // The balance lives in a static plugin field, so it outlives this activity.
                GoogPlayPluginConnect.coinsBalance =
                        GoogPlayPluginConnect.coinsBalance + incomeCoinsCount;

                // report the added coins to the backend through a REST call
                String respFromRestWs = "";
                try {
                    // get() waits for the task's result before going on; any exception is logged,
                    // and the response stays the empty string.
                    respFromRestWs = new WebServiceRESTUtil(incomeCoinsCount)
                            .execute("param").get();
                } catch (Exception e) {
                    Log.e("BTAG", e.getMessage());
                }

                Log.i("BTAG",
                        "Response from REST on exit : " + respFromRestWs);

                // Redraws the list and shows the increased balance.
                updateUI();
            } else {
                complain("Error while consuming: " + result);
            }
        }
    };

    /**
     * Writes the message to the error log, then shows it to the user through alert.
     */
    void complain(String message) {
        Log.e("BTAG", "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The dialog has a single OK button with no listener, so pressing it only closes the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("BTAG", "Showing alert dialog: " + message);
        bld.create().show();
    }

    private String getCoinsBalanceMessageText(int coinsCount) {
        // For example 15 gives "You have : 15 coins".
        return "You have : " + coinsCount + " coins";

    }

    /**
     * A non-null plugin skuIds array always wins, even when empty, which gives an empty list;
     * otherwise the dev-mode list from AppSettings is used. A new list is returned on each call,
     * so callers may change it.
     */
    private List<String> getSKUList() {
        List<String> skuList = new ArrayList<String>();
        if (GoogPlayPluginConnect.skuIds != null) {
            for (int s = 0; s < GoogPlayPluginConnect.skuIds.length; s++) {
                skuList.add(GoogPlayPluginConnect.skuIds[s]);
            }

            return skuList;

        } else {
            for (int s = 0; s < AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST.length; s++) {
                skuList.add(AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST[s]);
            }
            return skuList;
        }

    }

    /**
     * A new adapter is built rather than notifying the old one, so its id map always matches the
     * current container contents.
     */
    private void updateUI() {
        // display items
        adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1,
                ShoppingItemsContainer.getInstance().getItemsList());

        listview.setAdapter(adapter);

        currentCoinsBalanceTextView
                .setText(getCoinsBalanceMessageText(GoogPlayPluginConnect.coinsBalance));
    }

    /**
     * Builds every row from scratch and gives out ids taken from a map of item to index filled in
     * the constructor.
     */
    private class StableArrayAdapter extends ArrayAdapter<PurchaseItem> {

        /**
         * Filled once in the constructor; getItemId depends on it, so ids hold only for items
         * present when the adapter was built.
         */
        HashMap<PurchaseItem, Integer> mIdMap = new HashMap<PurchaseItem, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                List<PurchaseItem> objects) {
            super(context, textViewResourceId, objects);

            for (int i = 0; i < objects.size(); ++i) {
                // HashMap keys use PurchaseItem's equals and hashCode, so when two items are equal
                // the later index wins.
                mIdMap.put(objects.get(i), i);
            }
        }

        /**
         * convertView is ignored, so every call builds a new row with its own image, texts and
         * button.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // build the row layout in code
            final LinearLayout rowView = new LinearLayout(this.getContext());
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setPadding(7, 10, 7, 10);
            
            // Column widths come from the display width: the title gets a third and the price an
            // eighth, e.g. 720 px gives 240 and 90. Weight 1 on both then shares the leftover
            // space.
            int screenWidth=getWindowManager()
                    .getDefaultDisplay().getWidth();

            String deviceFolder = "phone";
            
            // Tablets load images from the "tablet" folder and all other devices from "phone".
            if(UIUtils.isTablet(this.getContext())){
                deviceFolder="tablet";
            }

            // An image is added only when Unity started the plugin and the base URL is neither
            // "no_images" (in any case) nor empty; otherwise the row starts with the title.
            if (GoogPlayPluginConnect.isInitializedByUnity &&
                    !"no_images".equalsIgnoreCase(GoogPlayPluginConnect.imagesBaseUrl) &&
                    !"".equals(GoogPlayPluginConnect.imagesBaseUrl)) {
                ImageView imageView = new ImageView(this.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);

                // load images from server
                String imageUrl = GoogPlayPluginConnect.imagesBaseUrl
                        + deviceFolder
                        + "/list"
                        + "/" + this.getItem(position).getPerkId() + ".jpg";

                // The URL joins the base, the device folder, "/list/", the perk id and ".jpg" with
                // no separator after the base. For base "B/" and perk coins_501 on a phone it is
                // "B/phone/list/coins_501.jpg". The tag keeps the URL on the view.
                imageView.setTag(imageUrl);

                imgMgr.displayImage(imageUrl, imageView, 0);

                rowView.addView(imageView);
            }

            TextView itemTitleTextView = new TextView(this.getContext());
            itemTitleTextView.setText(this.getItem(position).getTitle());
            itemTitleTextView.setTextSize(20);
            itemTitleTextView.setTypeface(null, Typeface.BOLD);
            itemTitleTextView.setPadding(7, 0, 0, 0);

            itemTitleTextView
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            (screenWidth / 3),
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rowView.addView(itemTitleTextView);

            TextView priceText = new TextView(this.getContext());
            priceText
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            (screenWidth / 8),
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // The store's formatted price string is shown unchanged.
            priceText.setText(this.getItem(position).getPriceCents());
            priceText.setTypeface(null, Typeface.BOLD);
            priceText.setTextSize(20);

            rowView.addView(priceText);

            Button buyButton = new Button(this.getContext());
            buyButton.setTypeface(null, Typeface.BOLD);
            buyButton.setTextSize(20);
            buyButton.setText("         Buy         ");

            // Each row gets its own listener holding that row's perk id, so a click buys the SKU
            // of that row.
            buyButton.setOnClickListener(new BuyButtonClickListener(this
                    .getItem(position).getPerkId()));

            rowView.addView(buyButton);

            return rowView;
        }

        /**
         * Holds one SKU and starts the purchase flow for it on click.
         */
        class BuyButtonClickListener implements View.OnClickListener {
            private String perkIdToBuy;

            public BuyButtonClickListener(String skuIdToBuy) {
                perkIdToBuy = skuIdToBuy;
            }

            public void onClick(View v) {
                // Every purchase is started with an empty developer payload.
                String payload = "";
                // Uses the helper present at click time; the result goes to
                // mPurchaseFinishedListener, which consumes the two coin SKUs.
                mHelper.launchPurchaseFlow(actForPurchaseFlow,
                        this.perkIdToBuy, RC_REQUEST, mPurchaseFinishedListener,
                        payload);
            }
        }

        @Override
        public long getItemId(int position) {

            PurchaseItem item = this.getItem(position);
            // The id is the item's index when the adapter was built; since updateUI makes a new
            // adapter after each container refill, index and position match.
            return mIdMap.get(item).intValue();
        }

        @Override
        public boolean hasStableIds() {
            // Returning true tells the ListView that ids from getItemId stay tied to the same
            // item.
            return true;
        }
    }

    /**
     * Every call makes the view visible again, undoing removeMessage, and the type only picks the
     * color.
     */
    private void showMessageOnUI(String msg, int type) {

        switch (type) {
        case 0:
            // Red: Error
            messageContainerTextView.setTextColor(Color.RED);
            messageContainerTextView.setTypeface(null, Typeface.BOLD);

            break;
        case 1:
            // Green: progress
            messageContainerTextView.setTextColor(Color.GREEN);
            messageContainerTextView.setTypeface(null, Typeface.BOLD);

            break;
        case 2:
            // Yellow Info
            messageContainerTextView.setTextColor(Color.YELLOW);
            messageContainerTextView.setTypeface(null, Typeface.BOLD);

            break;

        default:
            // Magenta: any other message
            messageContainerTextView.setTextColor(Color.MAGENTA);
            messageContainerTextView.setTypeface(null, Typeface.BOLD);

            break;
        }

        messageContainerTextView.setVisibility(View.VISIBLE);

        messageContainerTextView.setText(msg);

    }

    // clear the message and hide its view
    private void removeMessage() {
        // GONE frees the line's space, so the balance line moves up until the next message is
        // shown.
        messageContainerTextView.setText("");
        messageContainerTextView.setVisibility(View.GONE);
    }

}
