/*
 * List activity shown as a floating window that, on API 14 and above, finishes when the user
 * touches outside it.
 */
package com.allarix.wp.lib.gl;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;

public class BaseListActivity extends ListActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.floatWindow(this);
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			setFinishOnTouchOutside(true);
		}
		
        super.onCreate(savedInstanceState);
    }
}
