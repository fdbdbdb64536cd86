/*
 * Shows one help page from the app's assets in a WebView, using the "assetName" and "title" extras
 * of the starting intent for the page file and the title text. Below Honeycomb it uses a light
 * no-title theme and shows the layout's own title bar; from Honeycomb on it hides that bar. The
 * activity finishes whenever it is paused, so leaving it closes the page.
 */
package com.eltatec.emailmepro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatec.emailmepro.R;

public class HelpContent extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

    	//get the SDK version number and set the theme
    	int sdkVersionNumber = Build.VERSION.SDK_INT;    	
    	if (sdkVersionNumber < Build.VERSION_CODES.HONEYCOMB) {
    		// The theme has to be applied before super.onCreate and setContentView so the views
    		// are built with it.
    		setTheme(android.R.style.Theme_Light_NoTitleBar);
    	}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_content);

        //check the SDK version number
        if (sdkVersionNumber >= Build.VERSION_CODES.HONEYCOMB)
        {
            //hide the custom titlebar        
            LinearLayout title = (LinearLayout)findViewById(R.id.title);
            title.setVisibility(View.GONE);
        }		
		
		//get the content name
		Bundle extras = getIntent().getExtras();
		String assetName = extras.getString("assetName");
		String title = extras.getString("title");
		
        WebView webview = (WebView) findViewById(R.id.help_webview);
        webview.loadUrl("file:///android_asset/" + assetName );		
		
      	TextView titleText = (TextView)findViewById(R.id.default_title_left_text);
    	titleText.setText(title);		
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		finish();
		
	}

    @Override
    public void onBackPressed() {   	                

        
        super.onBackPressed();

    }    		
			
}
