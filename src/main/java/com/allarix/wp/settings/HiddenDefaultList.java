/*
 * Keeps a locally cached list, named "HiddenDefaultList2", of copies of built-in themes. hideTheme
 * stores a copy of a theme once per key. clearHiddenDefaults sets the deleted flag to true on
 * every entry and writes each changed one back. shouldIgnore reports whether a theme is already in
 * the list.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class HiddenDefaultList extends ThemeList {

    public HiddenDefaultList(Context c, ThemeListener listener){
        super(c, listener);
    }

    @Override
    protected String getListCacheName() {
        return "HiddenDefaultList2";
    }

    public void hideTheme(Theme defaultTheme){
        // Only themes whose key is not yet in the list are stored, so hiding the same theme twice
        // leaves a single entry.
        if(!contains(defaultTheme.getKey())){
            // The stored entry is built by the library from the theme's pref form, and its flags
            // are set before it is written.
            Theme acopy = JokoApplication.getThemeLibrary().createTheme(defaultTheme.toPref());
            acopy.deleted = false;
            acopy.encode = REDACTED;
            acopy.isDefault = false;
            acopy.setCreated(0L);

            setValue(acopy);
        }
    }

    final private static String REDACTED = "REDACTED";

    public void clearHiddenDefaults(){
        final boolean newDeleted = true;
        final ArrayList<Theme> list = getList();
        // total counts every entry, including ones skipped below. With 5 entries of which 2 are
        // already deleted, the last tip reads "Restoring default 3 / 5".
        final int total = getList().size();
        int i = 0;

        for(Theme t : list){
            if(t.deleted != newDeleted){
                t.deleted = newDeleted;
                Log.i("ThemeList", " undeleting theme " + t.getTitle());
                i++;
                setTipText("Restoring default " + (i) + " / " + total);
                setValue(t);
            }

        }
    }

    public void hideAllThemes(ArrayList<Theme> list){
        final int total = list.size();
        int i = 0;
        for(Theme t : list){
            i++;
            // The counter advances for every theme passed, even those hideTheme skips because they
            // are already in the list.
            setTipText("Deleting default " + (i) + " / " + total);
            hideTheme(t);
        }
    }

    public boolean shouldIgnore(Theme theme){
        return contains(theme);
    }
}
