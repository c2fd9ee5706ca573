/*
 * Firebase-backed form of the hidden-defaults list, sharing the local list's cache name
 * "HiddenDefaultList2". Because it reports caring about the uid, getRef scopes the list under the
 * current user's uid. Each write goes through setValue with a child reference keyed by the theme's
 * key, or with null when no list reference exists. Hiding, restoring and progress tips work as in
 * the local list.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.Firebase;

import java.util.ArrayList;

public class HiddenDefaultListOnline  extends ThemeListOnline {

    public HiddenDefaultListOnline(Context c, Firebase baseRef, ThemeListener listener){
        super(c, baseRef, listener);
    }

    @Override
    protected String getListCacheName() {
        return "HiddenDefaultList2";
    }

    @Override
    protected boolean caresAboutUid() {
        return true;
    }

    @Override
    protected Firebase getRef(){
        Firebase ref = super.getRef();
        // The base reference is used only when it exists and a uid is set, giving ref/uid. In
        // every other case null is returned, so no path outside a user's node is produced.
        if(ref != null && TextUtils.isEmpty(mUid) == false) {
            ref = ref.child(mUid);
        } else{
            ref = null;
        }
        return ref;
    }

    public void hideTheme(Theme defaultTheme){
        if(!contains(defaultTheme.getKey())){
            Theme acopy = JokoApplication.getThemeLibrary().createTheme(defaultTheme.toPref());
            acopy.deleted = false;
            acopy.encode = REDACTED;
            acopy.isDefault = false;
            acopy.setCreated(0L);

            // When no list reference exists, setValue receives null instead of a child reference.
            Firebase ref = getListRef();
            if(ref != null){
                ref = ref.child(acopy.getKey());
            }

            setValue(ref,acopy);
        }
    }

    final private static String REDACTED = "REDACTED";

    public void clearHiddenDefaults(){
        final boolean newDeleted = true;
        final ArrayList<Theme> list = getList();
        final int total = getList().size();
        int i = 0;

        for(Theme t : list){
            // The list reference is fetched again on each pass so that child(key) starts from the
            // list root. Reusing the previous ref would nest each theme under the one before it.
            Firebase ref = getListRef();
            // Null entries are skipped, as are entries whose deleted flag is already true.
            if(t != null && t.deleted !=  newDeleted){
                t.deleted = newDeleted;
                Log.i("ThemeList", " undeleting theme " + t.getTitle());
                i++;
                setTipText("Restoring default " + (i) + " / " + total);
                if(ref != null){
                    ref = ref.child(t.getKey());
                }
                setValue(ref, t);
            }

        }
    }

    public void hideAllThemes(ArrayList<Theme> list){
        final int total = list.size();
        int i = 0;
        for(Theme t : list){
            i++;
            setTipText("Deleting default " + (i) + " / " + total);
            hideTheme(t);
        }
    }

    public boolean shouldIgnore(Theme theme){
        return contains(theme);
    }


}
