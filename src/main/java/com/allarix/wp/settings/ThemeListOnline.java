/*
 * Mirrors a theme list with a Firebase location: it listens for remote themes modified after the
 * newest time it has seen and copies newer ones into the local prefs, and it uploads local
 * changes, tracking keys not yet confirmed in a pending set saved in the meta prefs. Incoming
 * child events and pending uploads both run on one single-thread executor, so they are handled one
 * at a time in submission order. The remote listener is attached only for pro users on non-default
 * lists, and only while connected. setConnected, setEnabled and setAuthData all go through
 * handleConnectionChange, which re-attaches the query and, when connected, enabled and (if
 * required) logged in, flushes the pending set.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.Util;

import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThemeListOnline extends ThemeList {
    private static final String DELIM = "@";

    private Firebase mBaseRef;
    protected String mUid;
    private User mUser;
    private boolean mConnected;
    private boolean mPro;
    private boolean mEnabled;
    private Query mQueryRef;

    /**
     * Newest modified time seen from the server, saved under meta key "asdf" so a restart resumes
     * the query where it stopped.
     */
    private Long mLastModified = 0L;
    private ExecutorService mExec;
    /**
     * Sorted keys with duplicates collapsed; every access outside the constructor synchronizes on
     * the set itself.
     */
    TreeSet<String> mPending;

    public ThemeListOnline(Context c, Firebase baseRef, ThemeListener listener) {
        super(c, listener);

        mBaseRef = baseRef;
        // Pro status is read once here and not rechecked later.
        mPro = Util.isPro(c);
        mExec = Executors.newSingleThreadExecutor();

        // Both reads use the meta prefs opened by the super constructor, so they are ready here.
        mPending = restorePending();

        mLastModified = getLongMeta("asdf");
    }

    @Override
    public void start() {
        super.start();

        // Lists that need a uid wait for setAuthData, whose handleConnectionChange attaches the
        // listener.
        if(!caresAboutUid()) {
            refreshListListener();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // The executor is stopped first, so refreshListListener only removes the old query and its
        // isShutdown check keeps a new one from being attached.
        mExec.shutdownNow();
        refreshListListener();
    }

    protected boolean caresAboutUid() {
        return false;
    }

    public void setAuthData(User user) {
        // For non-pro users auth changes are ignored and mUid stays null.
        if(mPro) {
            mUser = user;
            mUid = mUser != null ? mUser.uid : null;

            Logger.w(TAG, "setAuthData");
            Logger.i(TAG, "  mUid " + mUid);

            // The listener and pending flush run with the new uid before the subclass hook sees
            // the change.
            handleConnectionChange();
            onAuthChanged();
        }
    }

    protected void onAuthChanged() {
    }

    private ChildEventListener mListListener = new ChildEventListener() {
        @Override
        public void onChildAdded(final DataSnapshot snapshot, String previousChildName) {

            // Handled on the executor so comparisons, prefs writes and mLastModified updates
            // happen in order, one event at a time.
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    boolean themeChange = false;
                    SharedPreferences.Editor sped = mPrefs.edit();
                    Theme t = snapshot.getValue(ThemeOnline.class);
                    Long modified = t.getModifiedLong();

                    Logger.i(TAG, "onChildAdded " + t.getTitle());
                    Logger.i(TAG, " modified " + t.getModifiedLong());

                    // remember the newest modification time seen so far
                    if(modified > mLastModified) {
                        mLastModified = modified;
                        putLongMeta("asdf", mLastModified);
                    }

                    String themeId = t.getKey();

                    Theme cachedTheme = getOrExtractTheme(themeId);

                    // Null means the theme is not stored locally or its stored value could not be
                    // parsed; either way the remote copy is stored.
                    if(cachedTheme == null) {
                        Logger.i(TAG, " theme doesn't exist, storing");
                        setTipText("Updated " + t.title);
                        storeTheme(sped, t);
                        themeChange = true;
                    } else {
                        Long cachedModified = cachedTheme.getModifiedLong();
                        Logger.i(TAG, " theme exists, cachedModified " + cachedModified);
                        // Only a strictly newer remote copy replaces the local one: cached 500 and
                        // remote 500 keeps the local theme, remote 501 overwrites it.
                        if(cachedModified < modified) {
                            Logger.i(TAG, " theme was updated, overwriting");
                            setTipText("Updated " + t.title);
                            storeTheme(sped, t);
                            themeChange = true;
                        }
                    }

                    // Commit and notify only when something was stored, so unchanged events cause
                    // no write.
                    if(themeChange) {
                        sped.commit();
                        broadcastThemeUpdate();
                    }
                }
            };

            mExec.submit(r);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            Theme t = snapshot.getValue(ThemeOnline.class);
            Logger.i(TAG, "onChildChanged " + t.getTitle());
            // A change goes through the same path as an add, so the same newer-than check applies.
            onChildAdded(snapshot, previousChildName);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(FirebaseError error) {
            getOnlineLib().broadcastThemeError("Add listener", error);
        }
    };

    private void refreshListListener() {
        Logger.i(TAG, "refreshListListener");
        // For non-pro users or default lists nothing happens, not even removal of an old query.
        if(mPro && !isDefaultList()) {

            // The old query is removed before a new one is made so the same listener is never
            // registered twice.
            if(mQueryRef != null) {
                mQueryRef.removeEventListener(mListListener);
                mQueryRef = null;
            }

            // Starts one millisecond after the last seen change. Example: last 1,000,000 gives
            // startAt 1,000,001, so the change already seen is not delivered again.
            long newStartAtTime = mLastModified + 1L;
            Logger.i(TAG, " listening for changes after newStartAtTime " + newStartAtTime);

            Firebase ref = getListRef();
            // When disconnected or shut down mQueryRef stays null, so nothing listens until a
            // later call attaches it.
            if(ref != null && mConnected && !mExec.isShutdown()) {
                mQueryRef = ref.orderByChild("modified").startAt(newStartAtTime);
                mQueryRef.addChildEventListener(mListListener);
            }
        }
    }

    private ThemeLibraryOnline getOnlineLib() {
        return (ThemeLibraryOnline) getLib();
    }

    protected Firebase getRef() {
        return mBaseRef;
    }

    protected Firebase getListRef() {
        Firebase ref = getRef();
        return ref == null ? null : ref.child("list");
    }

    protected void setValue(Firebase ref, Theme t) {
        // The theme is saved locally and broadcast before any upload, so the local copy survives a
        // failed or skipped write.
        super.setValue(t);

        if(t == null || t.isOnlineBuiltin()) {
            //nothing
        } else {
            // The key is queued before writing and removed only by the completion listener on
            // success, so a skipped or failed upload is retried by handlePendingTask.
            addPendingTheme(t);
            if (ref != null && mConnected && mEnabled) {
                ref.setValue(t, genCompListener(t));
            }
        }
    }

    protected boolean getLoggedIn() {
        // A null or empty uid counts as logged out.
        return !TextUtils.isEmpty(mUid);
    }

    protected User getUser() {
        return mUser;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
        handleConnectionChange();
    }

    private void handleConnectionChange() {
        Logger.w(TAG, "handleConnectionChange " + mEnabled);
        // The listener is refreshed whatever the checks below decide; those checks only gate the
        // pending flush.
        refreshListListener();
        if(!mConnected) {
            Logger.i(TAG, " skipping handleConnectionChange, not connected");
        } else if(!mEnabled) {
            Logger.i(TAG, getListCacheName() + " skipping handleConnectionChange, not enabled");
        } else if(caresAboutUid() && TextUtils.isEmpty(mUid)) {
            Logger.i(TAG, " skipping handleConnectionChange, no uid");
        } else {
            Logger.e(TAG, " doing handleConnectionChange count " + mPending.size());
            // One flush task is queued only when keys are waiting.
            synchronized (mPending) {
                if (mPending.size() > 0) {
                    mExec.submit(handlePendingTask);
                }
            }
        }
    }

    Runnable handlePendingTask = new Runnable() {
        @Override
        public void run() {
            // The lock is held for the whole pass, so addPendingTheme and removePendingTheme on
            // other threads wait until it ends.
            synchronized(mPending) {
                Logger.i(TAG, getListCacheName() + " handlePendingTask " + mPending.size());
                for(String themeId : mPending) {
                    // Checked on each key, so disabling stops the remaining uploads; those keys
                    // stay pending.
                    if(!mEnabled) {
                        break;
                    }

                    Firebase ref = getListRef();
                    Theme t = getOrExtractTheme(themeId);
                    // Skipped keys are not removed, so they stay in the set and in the meta prefs.
                    if(t == null) {
                        //nothing
                    } else if(ref == null) {
                        //nothing
                    } else if(t.isDefault) {
                        //nothing
                    } else if (t.isOnlineBuiltin()) {
                        //nothing
                    } else {
                        Logger.i(TAG, getListCacheName() + " uploading pending theme " + t.getTitle());
                        ref.child(t.getKey()).setValue(t, genCompListener(t));
                    }
                }
            }

        }
    };

    private void addPendingTheme(Theme t) {
        // Default lists and online built-in themes are never queued.
        if(!isDefaultList() && t != null && !t.isOnlineBuiltin()) {
            synchronized(mPending) {
                Logger.i(TAG, getListCacheName() + " addPendingTheme " + mPending.size() + " " + t.getKey());
                mPending.add(t.getKey());
                storePending();
            }
        }
    }

    /**
     * Each non-empty key is followed by "@": keys a and b give "a@b@", an empty set gives "". A
     * key containing "@" would be split into pieces on restore.
     */
    private void storePending() {
        String value = "";
        for(String themeId : mPending) {
            if(!TextUtils.isEmpty(themeId)) {
                value += (themeId + DELIM);
            }
        }
        putStringMeta("PENDING", value);
    }

    /**
     * On success the key leaves the pending set; on error it stays queued and the error is
     * broadcast.
     */
    protected Firebase.CompletionListener genCompListener(Theme t) {
        final String themeId = t.getKey();

        return new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if(firebaseError == null) {
                    removePendingTheme(themeId);
                } else {
                    getOnlineLib().broadcastThemeError("Update theme", firebaseError);
                }
            }
        };
    }

    private TreeSet<String> restorePending() {
        TreeSet<String> result = new TreeSet<String>();
        String value = getStringMeta("PENDING");
        if(!TextUtils.isEmpty(value)) {
            // Trailing empty pieces are dropped by split, and the empty check skips pieces from
            // doubled delimiters.
            String[] split = value.split(DELIM);
            for (String themeId : split) {
                if(!TextUtils.isEmpty(themeId)) {
                    result.add(themeId);
                }
            }
        }
        return result;
    }

    private void removePendingTheme(String themeId) {
        synchronized(mPending) {
            mPending.remove(themeId);
            Logger.i(TAG, getListCacheName() + " removePendingTheme " + mPending.size() + " " + themeId);
            storePending();
        }
    }

    protected void setTipText(String msg) {
        listener.setTipText(msg);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;

        // Disabling only sets the flag; a running flush sees it at its next key.
        if(enabled) {
            handleConnectionChange();
        }
    }
}
