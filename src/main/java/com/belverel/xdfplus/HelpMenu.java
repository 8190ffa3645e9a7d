/*
 * Shows a small help menu and reports back to the starting activity through setResult. Clicking
 * one of its two views returns RESULT_OK with that view's id under "menu_return"; the menu key or
 * a touch reaching the activity returns RESULT_CANCELED. Each path finishes the activity.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

public class HelpMenu extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.helpmenu);
        (findViewById(R.id.menu_help)).setOnClickListener(mClickListenter);
        (findViewById(R.id.back_help)).setOnClickListener(mClickListenter);
    }

	View.OnClickListener mClickListenter = new View.OnClickListener() {
		public void onClick(View v) {
	    	Intent it = new Intent();
	    	// The caller tells the choices apart by this view id.
	    	it.putExtra("menu_return", v.getId());			    	
	    	setResult(RESULT_OK, it);			    	
	    	finish();
		}
	}; 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Intent it = new Intent();
		setResult(RESULT_CANCELED, it);			    	
        finish();
        // Returning false shows no options menu; the key just closes this screen.
        return false;
    }	 
	 
	public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        boolean ret = false;
        // Touches consumed by the two clickable views do not reach here; any other press closes
        // with RESULT_CANCELED.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
	    	Intent it = new Intent();
			setResult(RESULT_CANCELED, it);			    	
	    	finish();
	    	ret= true;
        }
        return ret;
	} 
}
