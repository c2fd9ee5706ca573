/*
 * Pro application that installs the online theme library. Only when Util.isPro holds, it gives
 * Firebase the context and puts it offline. The base onCreate runs this before the library is
 * created.
 */
package com.allarix.wp.settings;

import com.firebase.client.Firebase;
import com.allarix.wp.lib.gl.Util;

public class MinimaProApplication extends MinimaApplication {
    @Override
    protected ThemeLibrary createThemeLibrary(final ThemeHelper helper) {
        return new ThemeLibraryOnline(this, helper);
    }

    @Override
    protected void setupOnlineStuff() {
        super.setupOnlineStuff();
        if(Util.isPro(this)){
            // BEFORE you use Firebase,
            // call this from onCreate.
            Firebase.setAndroidContext(this);

            // Firebase starts offline here. Connecting is left to later code.
            Firebase.goOffline();

        }
    }
}
