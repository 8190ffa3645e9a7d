/*
 * Shows a confirm or cancel choice and returns it to the caller. Either button ends with
 * RESULT_OK, with "setting" set to 1 for the OK button and 0 otherwise. A touch-down that reaches
 * the activity itself, or the options-menu call, ends with RESULT_CANCELED.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public class xmlSettingMenu extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.xmlsettingmenu);
		
		findViewById(R.id.menu_setting_ok).setOnClickListener(mClickListenter);
		findViewById(R.id.menu_setting_cancel).setOnClickListener(mClickListenter);
	}
		
	View.OnClickListener mClickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			if( v.getId() == R.id.menu_setting_ok )
				intent.putExtra("setting", 1);
	        else
	        	intent.putExtra("setting", 0);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
		// Returning false keeps any menu from showing.
		return false;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch(event.getAction()) {
			// Taps handled by the buttons don't get here, so this cancels on touches elsewhere.
			case MotionEvent.ACTION_DOWN:
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();				
				return true;
		}
		return false;
	}
}
