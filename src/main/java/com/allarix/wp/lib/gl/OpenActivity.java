/*
 * Launcher screen that sends the user to the system live-wallpaper UI and closes itself when that
 * UI returns.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Opens the live wallpaper preview for this wallpaper, or the live wallpaper chooser on older platforms.
 */
public class OpenActivity extends Activity {

    private int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // From API 16 the preview can target this wallpaper directly. Its component is this
        // package plus the service class name stored in the ServiceName string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            final Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            String pname = getApplicationContext().getPackageName();
            String cname = getString(R.string.ServiceName);
            ComponentName component = new ComponentName(pname, cname);

            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            // Older platforms only offer the general chooser, so a toast first tells the user
            // which entry to pick.
            String projName = getString(R.string.title);
            String mMessageText = "Choose " + projName + " from the list to start the live wallpaper.";
            Toast toast = Toast.makeText(this, mMessageText, Toast.LENGTH_LONG);
            toast.show();

            final Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Finishing when the launched screen returns keeps this activity, which shows no content
        // of its own, off the back stack.
        if (requestCode == REQUEST_CODE) {
            finish();
        }
    }
}
