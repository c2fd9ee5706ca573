/*
 * Gives the library's screenshot activity this app's renderer, built by MyRenderer.generate with
 * the standard-renderer flag passed through and a fixed 16.
 */
package com.allarix.wp.settings;

import android.content.Context;

import com.allarix.wp.lib.gl.IScreenShotActivity;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.service.MyRenderer;

public class ScreenShotActivity extends IScreenShotActivity
{

    @Override
    protected JokoRenderer generateRenderer(Context context, boolean standardRenderer)
    {
        return MyRenderer.generate(context, standardRenderer, 16);
    }

}
