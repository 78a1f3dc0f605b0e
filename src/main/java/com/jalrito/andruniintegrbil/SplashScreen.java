/*
 * Splash screen that starts one background task per SKU in the dev-mode list, each fetching that
 * SKU's list image through ImageUtil. Once all tasks have finished it opens HomeCoinsActivity. The
 * counter starts at the list length, and each task decrements it under the activity's lock. The
 * task that brings it to zero navigates, unless onDestroy has already set destroyed.
 */
package com.jalrito.andruniintegrbil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.andruniintegrbil.utils.ImageUtil;

public class SplashScreen extends Activity {
	
	private ImageUtil imgUtil;
	LinearLayout linearLayout;
	TextView messageContainerTextView;
	/**
	 * Each task decrements it exactly once, whether or not its image loaded.
	 */
	private int numOfElemsToDownload = 0;
	private boolean destroyed = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d("BTAG", "onCreate splash screen");
        super.onCreate(savedInstanceState);
		// With an empty list no task runs and the counter stays 0, so the screen never navigates.
		numOfElemsToDownload = AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST.length;
        imgUtil = new ImageUtil(getApplicationContext());
    	
    	//creating main layout
    	linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        //adding main layout as content view
        addContentView(linearLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        messageContainerTextView = new TextView(this);
        messageContainerTextView.setTextColor(Color.BLUE);        
        messageContainerTextView.setTypeface(null, Typeface.BOLD);
        messageContainerTextView.setVisibility(View.VISIBLE);
        messageContainerTextView.setText("Splash Screen - Dev mode");
        linearLayout.addView(messageContainerTextView);
        
        for(int k=0; k< AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST.length; k++)
        {
        	// Each task is given one SKU, which it uses as the image id in the URL.
        	new PrefetchImageOrCheckOnSDCard(AppSettings.COINS_ITEMS_DEV_MODE_SKU_LIST[k]).execute();
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tasks still running for this screen (e.g. it was recreated) must not navigate
		synchronized (this) {
			// Written under the same lock that tasks hold when they read it, so they see the
			// change.
			destroyed = true;
		}
	}
	
    private class PrefetchImageOrCheckOnSDCard extends AsyncTask<Void, Void, Void> {
    	
    	private String imgId;
    	
        public PrefetchImageOrCheckOnSDCard(String imgId) {
        	this.imgId = imgId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
        	Log.d("BTAG", "Started check/retrieval for element : "+ this.imgId);
        	// retrieving image from remote server
        	String toRetrieveImageUrl = "http://shop.example/shop_img/tablet/list/" + imgId + ".jpg";
        	Log.d("BTAG", "Checking image for URL : "+ toRetrieveImageUrl);
        	// The result is only logged; a failed download still counts toward finishing.
        	Bitmap bitmap = imgUtil.getBitmap(toRetrieveImageUrl);
       		if(bitmap != null) {
       			Log.d("BTAG", "Image for URL : " + toRetrieveImageUrl + " was retrieved succesfully - OK");
        	}
            // lock of this screen, whose tasks share its counter
            synchronized (SplashScreen.this) {
                numOfElemsToDownload --;
                // With three SKUs the counter goes 3, 2, 1, 0, and the third task to finish starts
                // HomeCoinsActivity and finishes the splash screen, from its background thread.
                if(numOfElemsToDownload == 0 && !destroyed) {
                	Intent i = new Intent(SplashScreen.this, HomeCoinsActivity.class);
                	startActivity(i);
                	finish();
                }
            }
            return null;
        }
	}
}
