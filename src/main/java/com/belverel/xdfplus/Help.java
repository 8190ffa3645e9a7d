/*
 * Shows the help layout full screen without a title bar.
 */
package com.belverel.xdfplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class Help extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);           
        
        setContentView(R.layout.help);
    }
}
