/*
 * Manages the shared area of the theme store in Firebase on top of ThemeList, which supplies the
 * list reference, login state and setValue. Sharing writes a copy of a theme under its key and,
 * once the server returns the stored record, hands it to ShareManager. Fetching copies a shared
 * record into a PrivateThemeList. Deleting only marks the shared record as deleted and is allowed
 * only for its owner.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.allarix.wp.lib.gl.ShareManager;
import com.allarix.wp.lib.gl.Theme;

public class SharedThemeList extends ThemeList {

    private final static String TAG = SharedThemeList.class.getSimpleName();

    public SharedThemeList(Context c,  Firebase ref, ThemeListener listener) {
        super(c, ref, listener);
    }

    @Override
    protected String getListCacheName() {
        return "SharedThemeList2";
    }

    public void shareTheme(final Theme t, final Activity a) {
        if (!getLoggedIn()) {
            Log.e(TAG, "Couldn't share theme, no logged in user");
            JokoApplication.getFireUtil().broadcastThemeError("Share theme", "no account");
            return;
        }
        // setShareStuff runs on the caller's theme before the copy is made, so both the local
        // theme and the shared copy carry the owner.
        final User user = getUser();
        t.setShareStuff(user);
        Firebase sharedThemeRef = getListRef().child(t.getKey());
        Theme shareTheme = new Theme(t);
        // Clearing both times makes getCreated and getModified send server placeholders, so the
        // shared record gets server-side times.
        shareTheme.setCreated(null);
        shareTheme.setModified(null);
        setValue(sharedThemeRef, shareTheme);

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Theme theme = snapshot.getValue(Theme.class);
                if (theme != null) {
                    ShareManager.shareTheme(a, theme, true);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                JokoApplication.getFireUtil().broadcastThemeError("Share theme", error);
            }
        };
        // Reads the record once after the write, so ShareManager receives the stored version with
        // the times the server filled in.
        sharedThemeRef.addListenerForSingleValueEvent(listener);

    }

    public void getTheme(String key, final PrivateThemeList privateThemes) {
        Firebase themeRef = getListRef().child(key);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Theme t = snapshot.getValue(Theme.class);
                if (t != null) {
                    Log.i(TAG, t.getTitle());
                    Log.i(TAG, " - " + t.getEncode());
                    // Clears the flag so a theme marked deleted in the shared list is still saved
                    // as live in the private list.
                    t.deleted = false;
                    privateThemes.saveTheme(t);
                }
            }

            @Override
            public void onCancelled(FirebaseError error) {
                JokoApplication.getFireUtil().broadcastThemeError("Get theme", error);
            }
        };
        themeRef.addListenerForSingleValueEvent(listener);

    }

    public void deleteTheme(Theme t) {
        // Only the owner may delete; the shared record is overwritten with a copy flagged deleted
        // rather than removed, and the caller's theme stays unchanged.
        if (TextUtils.equals(mUid, t.userId)) {
            Theme themeCopy = new Theme(t);
            themeCopy.deleted = true;
            Firebase listRef = getListRef();
            if (listRef != null) {
                Firebase sharedThemeRef = listRef.child(t.getKey());
                setValue(sharedThemeRef, themeCopy);
            }
        } else {
            JokoApplication.getFireUtil().broadcastThemeError("Delete theme", "not yours");
        }
    }

}
