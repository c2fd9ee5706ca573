/*
 * Starts RandomizeActivity and finishes immediately, so this launcher entry does not stay on the
 * back stack.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RandomizeProxy extends Activity
{
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Intent intent = new Intent(this, RandomizeActivity.class);
        startActivity(intent);
        finish();
    }
}
