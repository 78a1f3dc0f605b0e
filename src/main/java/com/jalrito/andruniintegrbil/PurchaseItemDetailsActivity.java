/*
 * Shows the details of one in-app item and lets the user buy it through IabHelper. onCreate builds
 * a scrolling vertical layout holding a hidden message view and a back button. onResume sets up
 * billing once, guarded by the static mHelperWasCalled. It then takes the item in one of two ways:
 * from ShoppingItemsContainer by index when launched from the home activity, or by SKU extra
 * through an asynchronous Google Play inventory query, whose listener fills in the title,
 * description, price and owned state. updateItemDetailsUI then appends the image, the texts and a
 * Buy button. The Buy button launches the purchase flow with DEVELOPER_PAYLOAD, and the purchase
 * listener checks that payload before recording the SKU in GoogPlayPluginConnect. onDestroy
 * disposes the helper and resets the flag.
 */
package com.jalrito.andruniintegrbil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.jalrito.andruniintegrbil.data.PurchaseItem;
import com.jalrito.andruniintegrbil.data.ShoppingItemsContainer;
import com.jalrito.andruniintegrbil.plugin.GoogPlayPluginConnect;
import com.jalrito.andruniintegrbil.utils.ImageManager;
import com.jalrito.andruniintegrbil.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which is called when user pressed on the single item from shopping items list 
 * Customize the content of activity accordingly 
 */
public class PurchaseItemDetailsActivity extends Activity {
    /**
     * Starts as an empty PurchaseItem. On the home path it is replaced by a container entry; on
     * the Unity path it is filled in place with the SKU and the Play details.
     */
    private PurchaseItem purchaseItemToBuy;
    /**
     * Created in onResume only while mHelperWasCalled is false, and disposed and set to null in
     * onDestroy.
     */
    IabHelper mHelper;
    public ImageManager imageManager;
    /**
     * Created only in updateItemDetailsUI, so the purchase listener and onBuyItemButtonClicked
     * depend on the details UI having been built first.
     */
    Button purchaseButton;
    LinearLayout linearLayout;
	TextView messageContainerTextView;
	Button backToShoppingItemsButton;
    static final int RC_REQUEST = 10001; // arbitrary code
    // developer payload sent with every purchase request and expected back with the purchase
    private static final String DEVELOPER_PAYLOAD = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
    // helper boolean to protect against calling helper twice during the life cycle of activity
    static boolean mHelperWasCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("BTAG", "Started puchase item details activity");
        super.onCreate(savedInstanceState);
        // Used by updateItemDetailsUI to load the item picture into its ImageView.
        imageManager = new ImageManager(getApplicationContext(), this, 20000);
        purchaseItemToBuy = new PurchaseItem();
        
        //creating scrollview 
    	ScrollView scrollView = new ScrollView(this);
    	scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
    	//creating main layout
    	linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The layout is the scroll view's only child, so every view added to it later grows the
        // scrollable content.
        scrollView.addView(linearLayout);
        
        //adding main layout to scrollview 
        addContentView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        messageContainerTextView = new TextView(this);
        // Stays hidden until showMessageOnUI makes it visible; as the first child, messages appear
        // above everything else.
        messageContainerTextView.setVisibility(View.GONE);
        linearLayout.addView(messageContainerTextView);
        
        backToShoppingItemsButton = new Button(this);
        backToShoppingItemsButton.setText("< Back to items");
        
        backToShoppingItemsButton.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(backToShoppingItemsButton);
        
        // By default back only finishes this activity; on the Unity path onResume replaces this
        // listener.
        backToShoppingItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.d("BTAG", "Finish current activity ONLY");
                finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        Log.d("BTAG", "Resuming PurchaseItemDetails activity ");
    	super.onResume();
    	
        // The flag is static, so all instances share it. It becomes true once details are handled
        // and is reset only in onDestroy, so a resume after returning from the purchase screen
        // keeps the existing helper and UI.
        if(!mHelperWasCalled) {
        	// base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
            // (that you got from the Google Play developer console).
        	Log.d("BTAG", "Google billing plugin initialization started ;mHelperWasCalled=" + mHelperWasCalled + " purchaseButtonWasClicked=" + GoogPlayPluginConnect.purchaseButtonWasClicked);

            String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsfImvdLYOftU8Xmshp8GPNFqUcHwmE19c3py/SqJ+NBSY3mNOJvw2sx5yTY46n/Cwn8hniOoOA/8iC9GKJvQnLaJJftYepdZTFWsdGO5u9tKll45MLneb6POoIcafg2+CY/Snr7acicxBOUu5QgIg/rjTVys5vRsxp9WWvSE/zkl1P9QEkxWZUTQs0gmjGVGKC51Y9oQOLhIQO224j1JCYpUApHXJwOGSA5KQDg9Nt5OJNBLHL3c+z8jVkYry7iG+mE9qIWZWSIl9wWe1BBHEzsNXzxMJrnYIz+lYj2dGDhN6Q7aoBgNaaoSImla8gRZIH2dX6vPFor/0kLbPQzx5wIDAQAB";
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            
            // Setup is asynchronous, so everything below runs in the callback after onResume has
            // already returned.
            mHelper.startSetup(new 
            IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) 
                {
                    // A failure is only logged, and the screen keeps just the back button.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e("BTAG", "Problem setting up In-app Billing: " + result);
                    }
                    else {
                        Log.d("BTAG", "In-app Billing:  setup : " + result);
                    	
        		        Bundle extras = getIntent().getExtras();
        		        // With no extras nothing loads and the flag stays false, so the next
        		        // resume creates another helper.
        		        if (extras != null) {
        			        // The home path takes data already held in the shared list and makes
        			        // no Play query.
        			        if (GoogPlayPluginConnect.isInitializedWithHomeActivity) {
            			        Log.d("BTAG", "Entering branch as initialized with Home Activity");
        		            	// getInt returns 0 when the key is absent, so a missing index
        		            	// shows the first item; an index past the end of the list throws
        		            	// from get.
        		            	int selectedItemIndexValue = extras.getInt("selected_item_index");
        		                //requesting for selected Item
        		                purchaseItemToBuy = ShoppingItemsContainer.getInstance().getItemsList().get(selectedItemIndexValue);
        	                    Log.d("BTAG", "item to buy:" + purchaseItemToBuy.getPerkId());
        	                    // Rechecked because the static flag may change between onResume
        	                    // and this callback.
        	                    if(!mHelperWasCalled) {
        	                        updateItemDetailsUI(purchaseItemToBuy);
        	                    }
            	                mHelperWasCalled = true;
        		            }
        			        else {
            			        Log.d("BTAG", "Item details called from Unity; purchaseButtonWasClicked=" + GoogPlayPluginConnect.purchaseButtonWasClicked);
            			        // Type 1 shows green text, which stays until removeMessage runs in
            			        // the query listener.
            			        showMessageOnUI("Loading data ... Please wait", 1);
        			        	
                                // Replaces the onCreate listener, so back from a Unity launch also
                                // reopens HomeActivity through mainUnityActivity.
                                backToShoppingItemsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d("BTAG", "Finish current activity and launch Home view");
                                        Intent homeViewIntent = new Intent(GoogPlayPluginConnect.mainUnityActivity, HomeActivity.class);
                                        GoogPlayPluginConnect.mainUnityActivity.startActivity(homeViewIntent);
                                        finish();
                                    }
                                });
        			        	
        			        	String itemIdFromUnity = extras.getString("shopping_item_id");
        			        	Log.d("BTAG", "Item ID sent from Unity=" + itemIdFromUnity + "<spaces indicator");
        			        	
        			        	// Requesting item from Google Play
        			        	if (itemIdFromUnity == null || "".equals(itemIdFromUnity)) {
        			        		// Returns before any query, leaving the flag false.
        			        		showMessageOnUI("Item you requested for is not available now - please try again later", 0);
        			                Log.d("BTAG", "Item ID from Unity was not passed");
        			        		return;
        			        	}
        	                    // The SKU is stored on the item so the query listener can look it
        	                    // up.
        	                    purchaseItemToBuy.setPerkId(itemIdFromUnity);
        			        	
                                List<String> moreSkus = new ArrayList<String>();
                                //we request only for one item	                        
                                moreSkus.add(purchaseItemToBuy.getPerkId());
                                Log.d("BTAG", "Requesting details for itemID=" + purchaseItemToBuy.getPerkId() + "<spaces indicator");
                                // Passing true asks for SKU details as well as purchases; the
                                // result arrives in mQueryFinishedListener.
                                mHelper.queryInventoryAsync(true, moreSkus, mQueryFinishedListener);
            			    }
        		        }
                    }
                }
            });
        }
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Clears the loading message first, so each outcome replaces it with its own message or
        // with the details.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("BTAG", "Google play request complete handler start - mQueryFinishedListener");
            Log.d("BTAG", "Requested item ID in plugin=" + purchaseItemToBuy.getPerkId() +  "<<<spaces indicator");
            removeMessage();
            // A failure or a null inventory returns before mHelperWasCalled is set, so a later
            // resume runs setup again.
            if (result.isFailure()) {
            	// handle error here
	            Log.e("BTAG", "Error retrieving items details");
	            showMessageOnUI("Cannot retrieve item details - please try again later!!!", 0);
            }
            else if (inventory == null) {
            	// handle null inventory here
	            Log.e("BTAG", "No items configured yet");
	            showMessageOnUI("Game shop is under construction and will be available soon - please try again later", 0);
            }
            else {
            	boolean isItemAlreadyPurchased = false;
                // False when Play returned no details for this SKU.
                if (inventory.hasDetails(purchaseItemToBuy.getPerkId()))	{
                	Log.d("BTAG", "Updating purchase item data - itemID=" + purchaseItemToBuy.getPerkId());
                    // updating item details from Google Play into PurchaseItem object
                    purchaseItemToBuy.setTitle(inventory.getSkuDetails(purchaseItemToBuy.getPerkId()).getTitle());
                    purchaseItemToBuy.setDescription(inventory.getSkuDetails(purchaseItemToBuy.getPerkId()).getDescription());
                    // Stores whatever getPrice returns; the UI prints it after "Price : ".
                    purchaseItemToBuy.setPriceCents(inventory.getSkuDetails(purchaseItemToBuy.getPerkId()).getPrice());
                    //checking if item user requested for was already purchased 
                    Purchase tmpPurchaseData = inventory.getPurchase(purchaseItemToBuy.getPerkId());
                    // A purchase counts as owned only when its payload matches DEVELOPER_PAYLOAD;
                    // a purchase carrying any other payload leaves the Buy button shown.
                    if (tmpPurchaseData != null && verifyDeveloperPayload(tmpPurchaseData)) {
                    	isItemAlreadyPurchased = true;
                    }
                    Log.d("BTAG", "isItemAlreadyPurchased=" + isItemAlreadyPurchased);
                    Log.d("BTAG", "purchaseButtonWasClicked=" + GoogPlayPluginConnect.purchaseButtonWasClicked);
                    
                    purchaseItemToBuy.setAlreadyPurchased(isItemAlreadyPurchased);
                    
                    // Rendering items details into UI                   
                    if(!mHelperWasCalled) {
                        updateItemDetailsUI(purchaseItemToBuy);
                    }
                }	                    
                else {
                	// handle the case when no data were retrieved for item requested
    	            showMessageOnUI("Sorry - no such item in shop", 0);
                }
	            // Set even when the SKU had no details, so later resumes do not query again.
	            mHelperWasCalled = true;
            }
        }
    };
    
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On failure or on a payload mismatch, the Buy button hidden at launch is shown again so
        // the user can retry.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	Log.d("BTAG", "Purchase completed handler(Google API)");
            if (result.isFailure()) {
                // Handle error
            	purchaseButton.setVisibility(View.VISIBLE);
                Log.d("BTAG", "Error purchasing: " + result);
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
                purchaseButton.setVisibility(View.VISIBLE);
                Log.d("BTAG", "Error purchasing: developer payload does not match");
                return;
            }
            else {
                Log.d("BTAG", "Purchase completed successfuly !!!");
            	Log.d("BTAG", "Purchased item SKU : " + purchase.getSku());
    			// The success message is shown for any verified SKU, even one that differs from
    			// the displayed item.
    			showMessageOnUI("Purchase completed for item with ID:" + purchase.getSku(), 2);
    			
                // The displayed item is marked and recorded only when the bought SKU matches it.
                if (purchase.getSku().equals(purchaseItemToBuy.getPerkId())) {
                	Log.d("BTAG", "User bought perk : " + purchaseItemToBuy.getPerkId());
                	purchaseItemToBuy.setAlreadyPurchased(true);
                	Log.d("BTAG", "Adding bought item id in standard handler !!!!!!!!!!!!!!!");
                	// Hands the SKU to GoogPlayPluginConnect, which keeps bought ids outside this
                	// activity.
                	GoogPlayPluginConnect.addPurchasedItemId (purchaseItemToBuy.getPerkId());
                }
            }
        }
    };
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
    	// the payload must match the one sent when the purchase flow was launched
        String payload = p.getDeveloperPayload();
        // Calling equals on the constant makes a null payload return false rather than throw.
        return DEVELOPER_PAYLOAD.equals(payload);
    }
    
    /**
     * Called from updateItemDetailsUI only for items that are not owned.
     */
    public void addListenerOnButton() {
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Log.d("BTAG", "Prchase button clicked");
				// Setting flag true indicating that event occured in this view as well when Unity Purchase button was clicked
			    GoogPlayPluginConnect.purchaseButtonWasClicked = true;
				onBuyItemButtonClicked(view);
			}
		});
	}
    
    public void onBuyItemButtonClicked(View arg0) {
        // The result comes back through mPurchaseFinishedListener; hiding the button stops a
        // second launch while the flow is open.
        mHelper.launchPurchaseFlow(this, purchaseItemToBuy.getPerkId(), RC_REQUEST, mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
        purchaseButton.setVisibility(View.GONE);
    }
    
    // msgType: 0 - error, 1 - info, 2 - purchased, anything else - other
    private void showMessageOnUI(String msg, int msgType) {
    	// Only the colour differs between types (red, green, yellow, magenta), and every case sets
    	// bold.
    	switch(msgType) {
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
    	}
    	// There is one shared text view, so each message replaces the previous one.
    	messageContainerTextView.setVisibility(View.VISIBLE);
    	messageContainerTextView.setText(msg);
    }

    /**
     * GONE rather than empty text, so the view takes no space.
     */
    private void removeMessage() {
    	messageContainerTextView.setText("");
    	messageContainerTextView.setVisibility(View.GONE);
    }
    
    @Override
    public void onBackPressed() {
    	// super finishes this activity; HomeActivity is then started from mainUnityActivity, which
    	// must already be set.
    	super.onBackPressed();
    	Intent homeViewIntent = new Intent(GoogPlayPluginConnect.mainUnityActivity, HomeActivity.class);
        GoogPlayPluginConnect.mainUnityActivity.startActivity(homeViewIntent); 
    }
    
    @Override
    public void onDestroy() {
    	Log.d("BTAG", "Destroy PurchaseItemDetailsActivity");
    	super.onDestroy();
        // Null check because setup runs only while the flag is false, so a helper may never have
        // been created.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        // Reset so the next instance of this activity runs billing setup again.
        mHelperWasCalled = false;
    }
    
    /**
     * Appends views to the end of linearLayout, so a second call would duplicate them; the
     * mHelperWasCalled checks at both call sites prevent this.
     */
    synchronized private void updateItemDetailsUI(PurchaseItem forSale) {
	    ImageView imgItem;
	    int imageWidth = 200;
	    int imageHeight = 200;
	    
	    String deviceCategorySegment = "phone";
	    // Tablets get 320x320 images and the "tablet" URL segment; phones get 200x200 and "phone".
	    if (UIUtils.isTablet(this)) {
        	deviceCategorySegment = "tablet";
	        imageWidth = 320;
		    imageHeight = 320;
	    }
	    
	    // The image is added only when initialised by Unity and imagesBaseUrl is neither
	    // "no_images" (in any case) nor empty.
	    if (GoogPlayPluginConnect.isInitializedByUnity && !"no_images".equalsIgnoreCase(GoogPlayPluginConnect.imagesBaseUrl) && !"".equals(GoogPlayPluginConnect.imagesBaseUrl)) {
	    	// initialising image for item to buy

		    imgItem = new ImageView(this);
		    imgItem.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		    imgItem.setPadding(7, 0, 0, 0);
		    
	    	// No separator is added after the base, so it must end in one. For example, base "B/"
	    	// on a tablet with perk "p1" gives "B/tablet/detail/p1.jpg".
	    	String urlStringForImg = GoogPlayPluginConnect.imagesBaseUrl + deviceCategorySegment + "/detail/" + forSale.getPerkId() + ".jpg";
	    	imgItem.setTag(urlStringForImg);
	        imageManager.displayImage(urlStringForImg, imgItem, 0);
	        linearLayout.addView(imgItem);
	    }
	    // initialisation for TextView for item short description         
	    TextView textPlaceHolder;
	    
	    textPlaceHolder = new TextView(this);
	    textPlaceHolder.setText(forSale.getTitle());
	    textPlaceHolder.setTextSize(20);
	    textPlaceHolder.setTypeface(null, Typeface.BOLD);
	    textPlaceHolder.setPadding(7, 0, 0, 0);
	    linearLayout.addView(textPlaceHolder);
	    
	    textPlaceHolder = new TextView(this);
	    textPlaceHolder.setText(forSale.getDescription());
	    textPlaceHolder.setTextSize(20);
	    textPlaceHolder.setTypeface(null, Typeface.BOLD_ITALIC);
	    textPlaceHolder.setPadding(7, 0, 0, 0);
	    linearLayout.addView(textPlaceHolder);
	    
	    textPlaceHolder = new TextView(this);
	    textPlaceHolder.setText("Price : " + forSale.getPriceCents() );
	    textPlaceHolder.setTextSize(20);
	    textPlaceHolder.setTypeface(null, Typeface.BOLD);
	    textPlaceHolder.setPadding(7, 0, 0, 0);
	    linearLayout.addView(textPlaceHolder);
	    
	    purchaseButton = new Button(this);
	    purchaseButton.setText("Buy");
	    purchaseButton.setTextSize(25);
	    purchaseButton.setTypeface(null, Typeface.BOLD);
	    
	    // Owned items get a hidden Buy button with no listener.
	    if (forSale.isAlreadyPurchased()) {
	    	purchaseButton.setVisibility(View.GONE);
	    }
	    else {
	        addListenerOnButton();
	    }
	    linearLayout.addView(purchaseButton);
    }
    
}
