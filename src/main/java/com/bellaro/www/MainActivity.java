/*
 * Cordova host activity that opens the web app at launchUrl. On first launch and on each later
 * intent delivered to the running activity, it saves any "feiyu_message" string extra to a file
 * through Storedata.
 */
package com.bellaro.www;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.Boot.Storedata;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	private String feiyu;
	private String test1;
	private String test;
	private int flag;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
		this.togetintent();
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("feiyu", "onnewintent");
        // Without setIntent, getIntent would still return the launching intent, so togetintent
        // would store the old extra again.
        setIntent(intent);
	
		this.togetintent();
	
	}

	// Stores the "feiyu_message" extra of the current intent, if any, for later use
	private void togetintent(){
		String Path;
		Intent intent = getIntent();
		
		if(intent != null){
                        feiyu = intent.getStringExtra("feiyu_message");
                        // A missing extra logs as "null|".
                        Log.e("feiyu1",feiyu+ '|');

			if(feiyu != null){
                Log.e("feiyu",feiyu);
			Path = getFilesDir().getAbsolutePath();
				// The target is a "files" subfolder under the app's files directory, e.g.
				// <filesDir>/files/feiyu.
				Storedata.setdata(Path+ "/files/feiyu",feiyu);
				}
			 // Clearing the field keeps one intent's message from carrying over to the next.
			 feiyu = "";
		}
	}	
	
 /**
  * These overrides only forward to CordovaActivity.
  */
 @Override
    protected void onStop() {
        super.onStop();  
    }	
	@Override
    protected void onResume() {
        super.onResume();  
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        super.onReceivedError(errorCode, description, failingUrl);
    }

    @Override
    public void displayError(final String title, final String message, final String button, final boolean exit) {
        super.displayError(title,message, button, exit);
    }
}
