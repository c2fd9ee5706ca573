package com.allarix.wp.settings;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Builds the theme library once per process after online setup, so a subclass can prepare online
 * services before the library exists.
 */
public abstract class JokoApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;

        setupOnlineStuff();

        // The library is static, so a second onCreate in the same process keeps the existing
        // library.
        if (mThemeLibrary == null) {
            mThemeLibrary = createThemeLibrary(getThemeHelper());
            mThemeLibrary.init();
        }
    }

    /**
     * used by pro apps to set up online services
     */
    protected void setupOnlineStuff(){
        //nothing to do here
    }

    protected ThemeLibrary createThemeLibrary(ThemeHelper helper){
        return new ThemeLibrary(this, helper);
    }

    protected static ThemeLibrary mThemeLibrary;

    private static Context sContext;

    /**
     * The application, for code that holds no Context of its own, such as the built-in themes.
     */
    public static Context getContext(){
        return sContext;
    }

    public static ThemeLibrary getThemeLibrary(){
        return mThemeLibrary;
    }

    /**
     * The online library, which gives push ids and broadcasts Firebase errors.
     */
    public static ThemeLibraryOnline getFireUtil(){
        return (ThemeLibraryOnline) mThemeLibrary;
    }

    /**
     * report code that tries to access online functionality where it shouldn't
     */
    public static void throwOnlineException(String callerName){
        final String msg = "Invalid online method called from " + callerName;
        // With strict mode off, only the caller name is logged and the built message is dropped.
        if(mStrictOnlineExceptions){
            throw new RuntimeException(msg);
        } else{
            //just log the info
            Log.i(JokoApplication.class.getSimpleName(), callerName);
        }
    }

    private static boolean mStrictOnlineExceptions = false;

    protected abstract ThemeHelper getThemeHelper();
}
