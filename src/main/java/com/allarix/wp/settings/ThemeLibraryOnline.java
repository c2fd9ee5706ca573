/*
 * Keeps the app's themes in four lists (private, default, hidden defaults, shared), which sync
 * with a Firebase realtime database only when the app is pro. It merges visible themes into one
 * map for callers, and batches change notices to registered listeners. The constructor creates the
 * client and a three-thread executor and takes the client offline until the first listener is
 * added. init() must run next: it builds and starts the lists, copies themes from the old
 * preference store once, restores the name counter and attaches the connection and global
 * listeners. Deleting all themes, restoring defaults, backup and restore run as numbered tasks on
 * the executor. A global database node can switch writes off, and then every tip shows a notice
 * instead.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.allarix.flatlib.R;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.ShareManager;
import com.allarix.wp.lib.gl.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The four lists are constructed with this instance, so their updates and errors come back through
 * onThemeUpdate and onThemeError below.
 */
public class ThemeLibraryOnline extends ThemeLibrary {

    private static final String TAG = ThemeLibraryOnline.class.getSimpleName();

    public static final String PREFIX_PROFILE_NAME = "Theme #";
    /**
     * Static, so the no-repeat rule in getRandomThemeProfile holds across every instance in the
     * process.
     */
    private static String mLastRandomThemeName = null;
    private static final String PROJECT_ID = "YOUR_FIREBASE_PROJECT";
    private static final String PROJECT_ID_prod = "YOUR_FIREBASE_PROJECT";
    private static final String PROJECT_ID_dev = "YOUR_FIREBASE_DEV_PROJECT";

    static {
        // The setting firebase.auth points sign-in at another server, such as one on this machine; it
        // must be set before the first Firebase reference is made.
        if (System.getProperty("firebase.auth") != null) {
            Firebase.getDefaultConfig().setAuthenticationServer(System.getProperty("firebase.auth"));
        }
    }

    /**
     * Root database reference; it is created only when the app is pro and stays null otherwise.
     */
    Firebase ref;
    /**
     * Set by the global listener; while false, setTipText swaps every message for mDisableMessage
     * and each list gets setEnabled(false).
     */
    private boolean mEnableWrites = true;
    private String mDisableMessage;

    /**
     * Holds private, default, hidden and shared in that order; it is built in init(), so
     * shutdown() and the listeners that loop over it need init() to have run.
     */
    private ArrayList<ThemeListOnline> lists;
    private SharedThemeListOnline sharedThemes;
    /**
     * Runs the numbered tasks and the delayed broadcast; shutdown() stops it.
     */
    private ScheduledExecutorService mExec;
    private DefaultThemeListOnline defaultThemes;
    private HiddenDefaultListOnline hiddenThemes;
    private PrivateThemeListOnline privateThemes;
    /**
     * Read once in the constructor; every network path checks it before touching ref.
     */
    private boolean mPro = false;
    private Context mContext;
    private ThemeHelper themeHelper;
    /**
     * Holds the same helper as themeHelper; both are set from the constructor argument.
     */
    private ThemeHelper mThemeHelper;
    /**
     * Backup folder name from a string resource, used only in tip messages.
     */
    private String mBackupName;


    /**
     * The Future that submit returns is dropped, so an exception thrown by r stays inside it and
     * is not rethrown here.
     */
    protected void performSynchTask(final Runnable r) {
        mExec.submit(new Runnable() {
            @Override
            public void run() {
                r.run();
            }
        });
    }

    private void performSynchTask(final int taskId) {
        performSynchTask(taskId, null);
    }

    /**
     * Runs on an executor thread. An id not matched below does nothing, and the two file tasks
     * need a File payload.
     */
    private void performSynchTask(final int taskId, final Object payload) {
        mExec.submit(new Runnable() {
            @Override
            public void run() {
                switch (taskId) {
                    // Default themes are never deleted; after the private ones go, every default
                    // is hidden instead. A failure reports to listeners and skips the success tip.
                    case ThemeManagerBase.DELETE_ALL_ID:
                        try {
                            privateThemes.deleteAllThemes();
                            if (defaultThemes != null && hiddenThemes != null) {
                                hiddenThemes.hideAllThemes(defaultThemes.getList());
                            }
                        } catch (Exception e) {
                            broadcastThemeError("Delete themes", e.toString());
                            break;
                        }
                        setTipText("Themes deleted");
                        setTipText("Themes deleted");
                        break;
                    case ThemeManagerBase.RESTORE_FACTORY_ID:
                        // Clearing the hidden set makes every default theme visible again on the
                        // next merge in onThemeUpdate.
                        hiddenThemes.clearHiddenDefaults();

                        setTipText("Defaults restored");
                        break;

                    case ThemeManagerBase.ID_BACKUP_THEMES:
                        // A missing or non-File payload ends the task with no tip.
                        if (payload == null || !(payload instanceof File)) {
                            return;
                        }
                        exportThemesToFile((File) payload);
                        break;


                    case ThemeManagerBase.ID_RESTORE_THEMES:
                        if (payload == null || !(payload instanceof File)) {
                            return;
                        }
                        importThemesFromFile((File) payload);
                        break;


                }
            }
        });
    }

    /**
     * Each backup line is file|title|export. A file name already in the private list is restored
     * in place; any other name becomes a new theme. size counts every line, skipped ones too: with
     * three lines, one too short, the tips read "Restored 1 / 3" then "Restored 2 / 3".
     */
    private void importThemesFromFile(File file) {
        Logger.i(TAG, "IMP importThemesFromFile");
        if (file == null || !file.exists()) {
            setTipText("Error - couldn't find backup file at " + "/sdcard/Download/" + mBackupName + "/backup_xxxx.txt");
            return;
        }

        ArrayList<String> lines = readFile(file);

        if (lines == null || lines.size() == 0) {
            setTipText("Error - empty backup file at " + "/sdcard/Download/" + mBackupName + "/backup_xxxx.txt");
            return;
        }

        int size = lines.size();
        int restoredCount = 0;
        for (String item : lines) {
            Logger.i(TAG, "IMP  line <" + item + ">");
            // split takes a regex, so the pipe is escaped; "CPX4|Blue|data" gives three tokens,
            // and anything after a third pipe is not read.
            String[] tokens = item.split("\\|");

            if (tokens.length < 3) {
                Logger.i(TAG, "IMP   ignoring, tokens.length too short " + tokens.length);
                continue;
            }
            String filename = tokens[0];
            if (TextUtils.isEmpty(filename)) {
                Logger.i(TAG, "IMP   ignoring, tokens[0] empty!");
                continue;
            }

            // Export skips the title Current as well, so a backup never needs to restore it.
            if ("Current".equals(tokens[1])) {
                // importing stuff here is a bad idea
                Logger.i(TAG, "IMP   ignoring, shouldn't import Current");
                continue;
            }

            boolean foundMatch = false;
            // The search includes deleted private themes, so a deleted match is undeleted and
            // saved rather than duplicated.
            for (Theme cp : privateThemes.getList()) {
                if (TextUtils.equals(filename, cp.file)) {
                    if (cp.deleted) {
                        cp.deleted = false;
                        privateThemes.saveTheme(cp);
                    }
                    restoredCount++;
                    setTipText("Restored " + restoredCount + " / " + size + " (" + cp.title + ")");

                    foundMatch = true;
                    break;
                }
            }
            if (!foundMatch) {
                String name = tokens[1];
                if (createFromImport(filename, name, tokens[2])) {
                    restoredCount++;
                    setTipText("Restored " + restoredCount + " / " + size + " (" + name + ")");
                }
            }
        }
        setTipText("Restoration complete (" + file.getName() + ")");


    }


    /**
     * Returns every line without its line ending, using the platform default charset. An
     * IOException returns what was read so far, so the result is never null, only possibly empty.
     */
    private ArrayList<String> readFile(File file) {
        ArrayList<String> result = new ArrayList<String>();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(file.getAbsolutePath());
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.add(line);
            }
        } catch (IOException e) {
            Logger.e(TAG, "error!", e);
            return result;
        } finally {
            // Readers close outermost first, each in its own guard, so one failed close does not
            // skip the others.
            silentClose(bufferedReader);
            silentClose(inputStreamReader);
            silentClose(inputStream);
        }
        return result;
    }

    private void silentClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // silent
            }
        }
    }

    /**
     * Needs all three fields non-empty and the data to hold the old export prefix. It then
     * replaces each %23 with '#' and drops as many leading characters as the prefix has, storing
     * the rest as the theme's encoding. Any exception gives false.
     */
    private boolean createFromImport(String fileName, String name, String data) {
        try {
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(name) || TextUtils.isEmpty(data)) {
                Logger.i(TAG, "IMP   ignoring, tokens empty!");
                return false;
            }

            String exportPrefixOld = ShareManager.getExportPrefixOld(themeHelper.c);
            if (data.indexOf(exportPrefixOld) == -1) {
                // Logs the first 16 characters (twice the length of "wp8pref~"); shorter data
                // throws, and the catch below turns that into false.
                String bad = data.substring(0, "wp8pref~".length() * 2);
                Logger.i(TAG, "IMP   ignoring, incorrect export prefix: " + bad);
                return false;
            }
            Theme cp = createTheme(fileName, name);
            cp.encode = data.replaceAll("%23", "#").substring(exportPrefixOld.length());
            // Goes through saveTheme(Theme), so the new theme lands in the private list.
            saveTheme(cp);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setTipText(String msg) {
        if (!mEnableWrites) {
            msg = mDisableMessage;
        }
        for (ThemeListener listener : themeListeners) {
            listener.setTipText(msg);
        }
    }

    @Override
    public void importThemes(File file) {
        performSynchTask(ThemeManagerBase.ID_RESTORE_THEMES, file);
    }

    /**
     * Stored value is "email;token"; loginFromScratch uses only the part after the semicolon.
     */
    private static final String PREF_USER = "PREF_USER_2";
    private static final String EXPORT_DELIM = "|";

    /**
     * Does not build the lists; init() must be called before any theme method.
     */
    public ThemeLibraryOnline(Context c, ThemeHelper themeHelper) {
        super(c, themeHelper);
        mContext = c;
        mPrefsLocal = getLocalPrefs(mContext);

        mPro = Util.isPro(c);


        this.themeHelper = themeHelper;
        if (mPro) {
            // The setting firebase.root points the client at another server, such as one on this machine.
            ref = new Firebase(System.getProperty("firebase.root", "https://" + PROJECT_ID + ".firebaseio.com/"));
        }
        mThemeHelper = themeHelper;
        // Separate from mPrefsLocal: this store keeps the signed-in user, while mPrefsLocal keeps
        // the one-time transfer flag.
        localPrefs = c.getSharedPreferences("LOCAL_PREFS", Context.MODE_PRIVATE);
        mExec = Executors.newScheduledThreadPool(3);

        mBackupName = mContext.getString(R.string.BackupDir);

        if (mPro) {
            // Stays offline until addThemeListener sees its first listener.
            Firebase.goOffline();
            Logger.w(TAG, "FRB Initial state update, going offline");
        }
    }

    SharedPreferences localPrefs = null;

    @Override
    public void init() {

        // Every list lives under this node. When not pro, every reference stays null and the lists
        // are built without a database.
        String themesNode = "themes2";
        Firebase firebaseRoot = null;
        Firebase privChild = null;
        Firebase defaultRef = null;
        Firebase hiddenRef = null;
        Firebase sharedRef = null;
        if (mPro) {
            firebaseRoot = ref.child(themesNode);
            privChild = firebaseRoot.child("private");
            defaultRef = firebaseRoot.child("default");
            hiddenRef = firebaseRoot.child("hidden");
            sharedRef = firebaseRoot.child("shared2");
        }


        privateThemes = new PrivateThemeListOnline(mContext, privChild, this);
        defaultThemes = new DefaultThemeListOnline(mContext, defaultRef, this, themeHelper);
        hiddenThemes = new HiddenDefaultListOnline(mContext, hiddenRef, this);
        sharedThemes = new SharedThemeListOnline(mContext, sharedRef, this);


        lists = new ArrayList<ThemeListOnline>();
        lists.add(privateThemes);
        lists.add(defaultThemes);
        lists.add(hiddenThemes);
        lists.add(sharedThemes);
        for (ThemeList f : lists) {
            f.start();
        }

        // Runs after start() because it saves into privateThemes.
        handleThemeTransfer();

        // Reads privateThemes, so it must follow start(); it seeds the counter that
        // getNextThemeName uses.
        restoreMaxThemeIndex();


        setupConnectedListener();
        if (mPro) {
            setupGlobalListener();
        }

    }

    /**
     * Reads global/maintain and global/version/{message,required} each time the node changes. If
     * the app's versionCode is below required, writes stop with the given message or an upgrade
     * default. Otherwise a true maintain flag stops them with an out-of-service notice. With
     * required 120 and versionCode 110, the tip becomes "Notice: " plus the message.
     */
    private void setupGlobalListener() {
        ref.child("global").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {

                    Logger.i("TEST", "setupGlobalListener" + snapshot);
                    String k = "maintain";
                    Boolean maintain = snapshot.child(k).getValue(Boolean.class);
                    String message = snapshot.child("version").child("message").getValue(String.class);
                    Integer required = snapshot.child("version").child("required").getValue(Integer.class);

                    Logger.i("TEST", "  " + k + " " + maintain);
                    Logger.i("TEST", "   message " + message);
                    Logger.i("TEST", "   required " + required);

                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    int version = pInfo.versionCode;
                    // Reset on each snapshot so a later change can turn writes back on.
                    mEnableWrites = true;
                    mDisableMessage = null;
                    if (required != null && version < required) {
                        mEnableWrites = false;
                        mDisableMessage = message != null ? message : "Please upgrade to the latest version";
                        mDisableMessage = "Notice: " + mDisableMessage;
                    } else if (maintain != null && maintain) {
                        mEnableWrites = false;
                        mDisableMessage = "Online features are temporarily out of service";
                        mDisableMessage = "Notice: " + mDisableMessage;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after an exception above, so the lists always get the latest flag; the
                // tip is null when writes are enabled.
                for (ThemeListOnline list : lists) {
                    list.setEnabled(mEnableWrites);
                }
                setTipText(mDisableMessage);
                if (mEnableWrites) {
                    // Re-signs in from the stored token only when writes are allowed.
                    loginFromScratch();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                broadcastThemeError("Initializing...", firebaseError);
            }
        });
    }

    @Override
    public void shutdown() {
        // Needs init() to have run. shutdownNow interrupts running tasks and drops a pending
        // delayed broadcast.
        for (ThemeList list : lists) {
            list.shutdown();
        }
        mExec.shutdownNow();
    }

    /**
     * Uses the stored token only when no user is signed in. A stored value with no semicolon
     * throws on split[1], which is logged and skipped. Success fetches the user record with a null
     * password.
     */
    private void loginFromScratch() {
        boolean loggedIn = getLoggedIn();
        if (!loggedIn && mPro) {
            String userFromPref = localPrefs.getString(PREF_USER, null);
            if (!TextUtils.isEmpty(userFromPref)) {
                try {
                    String[] split = userFromPref.split(";");
                    ref.authWithCustomToken(split[1], new Firebase.AuthResultHandler() {
                        @Override
                        public void onAuthenticated(AuthData authData) {
                            getUser(authData, null);
                        }

                        @Override
                        public void onAuthenticationError(FirebaseError firebaseError) {
                            broadcastThemeError("Request login", firebaseError);
                        }
                    });
                } catch (Exception e) {
                    Logger.e("Theme", "Couldn't parse stored user", e);
                }
            }
        }
    }

    @Override
    public void getTheme(String key) {
        // Hands privateThemes to the shared list together with the key.
        sharedThemes.getTheme(key, privateThemes);
    }

    private void storeUser() {
        // Null when signed out; putString with null removes the key, so the next start finds no
        // user.
        String toPref = null;
        if (mUser != null) {
            toPref = mUser.email + ";" + mToken;
        }
        localPrefs.edit().putString(PREF_USER, toPref).commit();
    }

    /**
     * The new listener gets an immediate update and, while writes are off, the notice. The first
     * listener added brings the client online; removeThemeListener takes it offline again.
     */
    @Override
    public void addThemeListener(ThemeListener listener) {
        int currentSize = themeListeners.size();
        themeListeners.add(listener);
        broadcastThemeUpdate(listener);
        if (!mEnableWrites) {
            setTipText(mDisableMessage);
        }
        if (currentSize == 0 && mPro) {
            Firebase.goOnline();
            Logger.w(TAG, "FRB Have listeners, going online");
        }
    }

    @Override
    public void removeThemeListener(ThemeListener listener) {
        themeListeners.remove(listener);
        int currentSize = themeListeners.size();
        // Also runs when the listener was not registered, so an empty list still goes offline.
        if (currentSize == 0 && mPro) {
            Firebase.goOffline();
            Logger.w(TAG, "FRB No listeners, going offline");
        }
    }


    private void broadcastThemeUpdate(ThemeListener listener) {
        if (listener != null) {
            // Listeners get null rather than a list and are expected to read getThemes().
            listener.onThemeUpdate(null);

        }
    }

    private void broadcastThemeError(ThemeListener listener, String erroMsg) {
        if (listener != null) {
            listener.onThemeError(erroMsg);
        }
    }


    @Override
    public TreeSet<Theme> getThemes() {
        TreeSet<Theme> result = new TreeSet<Theme>(Theme.sColorProfileComparator);
        synchronized (mThemes) {
            for (Theme e : mThemes.values()) {
                result.add(e);
            }
        }
        SystemClock.sleep(2);
        return result;
    }

    @Override
    public TreeSet<Theme> getOnlineThemes() {
        // Ordered by the time comparator; it locks the shared list object itself while copying.
        TreeSet<Theme> result = new TreeSet<Theme>(Theme.sColorProfileComparatorTime);
        synchronized (sharedThemes) {
            for (Theme e : sharedThemes.getList()) {
                result.add(e);
            }
            return result;
        }
    }

    private void broadcastThemeUpdate() {
        for (ThemeListener listener : themeListeners) {
            broadcastThemeUpdate(listener);
        }
    }

    private void broadcastThemeError(String erroMsg) {
        Logger.e(TAG, "FRB Error: " + erroMsg);
        for (ThemeListener listener : themeListeners) {
            broadcastThemeError(listener, erroMsg);
        }
    }

    @Override
    public void onThemeError(String errorMsg) {
    }

    @Override
    public void deleteTheme(Theme theme, boolean priv) {
        if (theme.isDefault) {
            hiddenThemes.hideTheme(theme);
        } else {
            if (priv) {
                privateThemes.deleteTheme(theme);
            } else {
                sharedThemes.deleteTheme(theme);
            }
        }
    }

    @Override
    public void deleteAllThemes() {
        performSynchTask(ThemeManagerBase.DELETE_ALL_ID);
    }

    private User mUser;
    private String mToken;

    /**
     * Only runs when writes are enabled and the app is pro. A name, passed only from createUser,
     * goes straight to handleUserSwitch, which writes the user record; with no name the record is
     * fetched with getUser. The tip is cleared on success.
     */
    private void requestLogin(final String email, final String password, final String name) {
        if (mEnableWrites && mPro) {
            setTipText("Signing in...");
            ref.authWithPassword(email, password, new Firebase.AuthResultHandler() {
                @Override
                public void onAuthenticated(AuthData authData) {
                    if (!TextUtils.isEmpty(name)) {
                        handleUserSwitch(authData, email, password, name);
                    } else {
                        getUser(authData, password);
                    }
                    setTipText(null);
                }

                @Override
                public void onAuthenticationError(FirebaseError firebaseError) {
                    Logger.i(TAG, "Error logging in user account: " + firebaseError.getMessage());
                    broadcastThemeError("Request login", firebaseError);
                }
            });
        }
    }

    /**
     * Reads users/<uid> once. A missing record is reported as an error; otherwise the stored email
     * and display name become the current user. password is null on token sign-in.
     */
    private void getUser(final AuthData authData, final String password) {
        if (mPro) {
            String uid = authData.getUid();
            final Firebase userRef = ref.child("users").child(uid);
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    User user = snapshot.getValue(User.class);
                    if (user == null) {
                        broadcastThemeError("Get user", "invalid user returned");
                        return;
                    }
                    handleUserSwitch(authData, user.email, password, user.displayName);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    broadcastThemeError("Get user", firebaseError);
                }
            });
        }
    }

    /**
     * An error with code 5 and message m under "Get user" becomes "Error: Get user (5:m)"; a null
     * error gives "(?)".
     */
    public void broadcastThemeError(String error, FirebaseError err) {
        String reason = "?";
        if (err != null) {
            reason = err.getCode() + ":" + err.getMessage();
        }
        broadcastThemeError(error, reason);
    }

    @Override
    public void broadcastThemeError(String error, String reason) {
        String errorMsg = "Error: " + error + " (" + reason + ")";
        broadcastThemeError(errorMsg);
    }


    /**
     * Clears the user first, so null authData acts as logout. A new sign-in writes the user node
     * under its uid. Either way the result is stored locally and passed to every list.
     */
    private void handleUserSwitch(AuthData authData, String email, String password, String name) {
        if (mPro) {
            mUser = null;
            mToken = null;
            if (authData != null) {
                Logger.i(TAG, "User ID: " + authData.getUid() + ", Provider: " + authData.getProvider());
                mUser = new User(email, password, authData, name);
                mToken = authData.getToken();
                ref.child("users").child(mUser.uid).setValue(mUser);
            }
            storeUser();
            for (ThemeListOnline list : lists) {
                list.setAuthData(mUser);
            }
        }
    }

    @Override
    public Theme saveTheme(Theme theme) {
        // Default themes are returned unchanged and never stored.
        return theme.isDefault ? theme : privateThemes.saveTheme(theme);
    }

    @Override
    public void shareTheme(Theme theme, Activity a) {
        if (!theme.isDefault) {
            if (sharedThemes.contains(theme)) {
                ShareManager.shareTheme(a, theme, true);
            } else {
                sharedThemes.shareTheme(theme, a);
            }
        }
    }

    @Override
    public void restoreDefaults() {
        performSynchTask(ThemeManagerBase.RESTORE_FACTORY_ID);
    }

    /**
     * Key-to-theme map rebuilt by onThemeUpdate; most readers lock on it.
     */
    HashMap<String, Theme> mThemes = new HashMap<String, Theme>();
    /**
     * Copy-on-write so listeners can be added or removed while another thread loops over them.
     */
    List<ThemeListener> themeListeners = new CopyOnWriteArrayList<ThemeListener>();

    @Override
    public void onThemeUpdate(ArrayList<Theme> themes) {
        synchronized (mThemes) {
            mThemes.clear();
            if (privateThemes != null) {
                for (Theme e : privateThemes.getList()) {
                    if (!e.deleted) {
                        mThemes.put(e.getKey(), e);
                    }
                }
            }

            if (defaultThemes != null) {
                for (Theme e : defaultThemes.getList()) {
                    // hiddenThemes is assumed non-null here; init() creates it along with
                    // defaultThemes.
                    if (!hiddenThemes.shouldIgnore(e)) {
                        mThemes.put(e.getKey(), e);
                    }
                }
            }
        }
        SystemClock.sleep(2);
        if (delayedBroadcast == null) {
            // wait a second in case more updates are incoming
            delayedBroadcast = mExec.schedule(broadcastTask, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Non-null while a broadcast is pending; broadcastTask clears it before notifying, so updates
     * during the broadcast schedule a new one.
     */
    private ScheduledFuture<?> delayedBroadcast;

    Runnable broadcastTask = new Runnable() {
        @Override
        public void run() {
            delayedBroadcast = null;
            broadcastThemeUpdate();
        }
    };

    @Override
    public void login(String username, String password) {
        // Does nothing when already signed in or not pro; with no name, requestLogin fetches the
        // stored record.
        boolean loggedIn = getLoggedIn();
        if (!loggedIn && mPro) {
            requestLogin(username, password, null);
        }
    }


    @Override
    public Theme getRandomThemeProfile(HashSet<String> themeBlacklist) {
        Theme result = null;
        boolean isPro = Util.isPro(mThemeHelper.c);
        try {

            Random rand = new Random();
            int len = mThemes.size();
            if (len == 0) {
                return null;
            }
            ArrayList<Theme> allowedThemes = new ArrayList<Theme>();
            synchronized (mThemes) {
                for (Theme t : mThemes.values()) {
                    if (!themeBlacklist.contains(t.getKey())) {
                        allowedThemes.add(t);
                    }
                }
            }
            int len1 = allowedThemes.size();
            if (len1 == 0) {
                return null;
            }
            int randIndex = rand.nextInt(len1);
            for (int i = 0; i < len1; i++) {
                Theme t = allowedThemes.get((randIndex + i) % len1);
                String key = t.getKey();
                if (!TextUtils.equals(key, mLastRandomThemeName) && t.getFile().indexOf("CPX") != -1 && (isPro || !mThemeHelper.isProTheme(key))) {
                    result = t;
                    mLastRandomThemeName = key;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e("TEST", "uhhhhh", e);
        }
        return result;
    }

    private static final String PREFS_LOCAL = "THEME_PREFS_LOCAL";
    /**
     * Static so the constructor and other classes open the same store.
     */
    public static SharedPreferences getLocalPrefs(Context c) {
        return c.getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
    }

    private SharedPreferences mPrefsLocal = null;

    @Override
    public boolean themeIsUnique(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            for (Theme e : mThemes.values()) {
                if (TextUtils.equals(fileName, e.file)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the text before the first pipe: "Blue|xyz" gives "Blue", and text with no pipe comes
     * back whole.
     */
    private String getProfileName(String preferenceString) {
        String result = preferenceString;
        int pipeIndex = result.indexOf(EXPORT_DELIM);
        if (pipeIndex != -1) {
            result = result.substring(0, pipeIndex);
        }
        return result;
    }

    /**
     * Filled only by handleThemeTransfer; exportThemesToFile uses it in place of getThemes() when
     * it is not empty.
     */
    TreeSet<Theme> themesFromTransfer = new TreeSet<Theme>();

    public static SharedPreferences getOldThemeListPrefs(Context context) {
        String prefToken = context.getString(R.string.theme_list_file);
        return context.getSharedPreferences(prefToken, Context.MODE_PRIVATE);
    }

    @Override
    public Theme saveTheme(String fileName, String profileName, SharedPreferences newSP, boolean isDefault) {
        Theme cp = createTheme(fileName, profileName);
        cp.isDefault = isDefault;
        cp.encode = ShareManager.getEncodeFromPrefs(mThemeHelper, newSP);

        saveTheme(cp);
        return cp;
    }

    @Override
    public TreeSet<Theme> getThemesFromTransfer() {
        return themesFromTransfer;
    }

    /**
     * Runs once per install, guarded by a flag. For each old key holding "CPX" that is neither a
     * default nor already known, the part of its value before the first pipe becomes the title and
     * the preference file named by the key supplies the theme data. The flag is written even after
     * an error, so the copy is not retried.
     */
    private void handleThemeTransfer() {
        String doneOnceToken = "THEME_TRANSFER_HANDLED";
        if (mPrefsLocal.contains(doneOnceToken)) {
            return;
        }
        Logger.i("TEST", "handleThemeTransfer");


        SharedPreferences oldPrefs = getOldThemeListPrefs(mContext);

        int count = 0;
        try {
            Map<String, ?> map = oldPrefs.getAll();
            for (String s : map.keySet()) {
                int cpIndex = s.indexOf("CPX");
                if (cpIndex != -1) {
                    if (mThemeHelper.isDefaultTheme(s)) {
                        continue;
                    }

                    String profileName = getProfileName(map.get(s).toString());
                    if (themeIsUnique(s)) {
                        Logger.i("TEST", "  copying " + profileName);
                        SharedPreferences newSP = mThemeHelper.c.getSharedPreferences(s, Context.MODE_PRIVATE);
                        Theme cp = saveTheme(s, profileName, newSP, false);
                        themesFromTransfer.add(cp);
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error transfering theme", e);
            broadcastThemeError("Handle transfer", "theme ex");
        }
        mPrefsLocal.edit().putBoolean(doneOnceToken, true).commit();
    }

    @Override
    public void keepOnlineTheme(Theme theme) {
        privateThemes.saveTheme(theme);
    }

    @Override
    public boolean getLoggedIn() {
        return mUser != null;
    }

    @Override
    public String getDisplayName() {
        String result = null;
        if (mUser != null) {
            result = mUser.displayName;
        }
        return result;
    }

    @Override
    public String getEmail() {
        String result = null;
        if (mUser != null) {
            result = mUser.email;
        }
        return result;
    }

    @Override
    public void logout() {
        if (mPro) {
            handleUserSwitch(null, null, null, null);
        }
    }

    @Override
    public void createUser(final String email, final String password, String confirm, final String name) {
        if (mPro) {
            if (TextUtils.isEmpty(email)) {
                Logger.i(TAG, "Error creating user account: need email");
                broadcastThemeError("Create user", "need email");
                return;
            }

            if (TextUtils.isEmpty(password)) {
                Logger.i(TAG, "Error creating user account: need password");
                broadcastThemeError("Create user", "need password");
                return;
            }

            if (TextUtils.isEmpty(name)) {
                Logger.i(TAG, "Error creating user account: need name");
                broadcastThemeError("Create user", "need name");
                return;
            }

            if (!TextUtils.equals(password, confirm)) {
                Logger.i(TAG, "Error creating user account: passwords don't match");
                broadcastThemeError("Create user", "passwords must match");
                return;
            }

            ref.createUser(email, password, new Firebase.ValueResultHandler<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    Logger.i(TAG, "Successfully created user account with uid: " + result.get("uid"));
                    requestLogin(email, password, name);
                }

                @Override
                public void onError(FirebaseError firebaseError) {
                    Logger.i(TAG, "Error creating user account: " + firebaseError.getMessage());
                    broadcastThemeError("Create user", firebaseError);
                }
            });
        }
    }

    @Override
    public String getUniquePushId() {
        // Generates a push key on the client without writing anything.
        return ref.push().getKey();
    }

    private void setupConnectedListener() {
        if (mPro) {
            // A special path whose value follows the client's connection state; each change is
            // passed to every list.
            Firebase connectedRef = ref.child(".info/connected");
            connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    Logger.i(TAG, "connected " + connected);
                    for (ThemeListOnline list : lists) {
                        list.setConnected(connected);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                }
            });
        }
    }

    @Override
    public boolean isMyTheme(Theme theme) {
        // False when signed out or theme is null; otherwise compares the user's uid with the
        // theme's userId.
        return mUser != null && theme != null && TextUtils.equals(mUser.uid, theme.userId);
    }


    @Override
    public void requestExportThemesToFile(File file) {
       if (file == null) {
            setTipText("Couldn't back up to " + "/sdcard/Download/" + mBackupName);
        } else {
            performSynchTask(ThemeManagerBase.ID_BACKUP_THEMES, file);
        }
    }

    /**
     * Uses themes from the one-time transfer if there are any, else the merged map. Themes with no
     * file, the title Current and defaults are left out. Each line is file|title|export, as in
     * "CPX12|Theme #3|<export>". An exception stops the loop, but lines already built are still
     * written.
     */
    private void exportThemesToFile(File file) {
        ArrayList<String> lines = new ArrayList<String>();
        try {

            TreeSet<Theme> themes = getThemesFromTransfer();
            if (themes.isEmpty()) {
                themes = getThemes();
            }

            for (Theme cp : themes) {
                if (TextUtils.isEmpty(cp.file)) {
                    continue;
                }
                if ("Current".equals(cp.title)) {
                    continue;
                }
                if (mThemeHelper.isDefaultTheme(cp)) {
                    continue;
                }
                String export = ShareManager.exportTheme(mThemeHelper.c, cp, false);
                Logger.w(TAG, "EXP prefName " + cp.file);
                Logger.w(TAG, "EXP   name " + cp.title);
                Logger.w(TAG, "EXP   export " + export);

                setTipText("Backing up " + cp.title);

                String profileName = cp.title;
                String comb = cp.file + EXPORT_DELIM + profileName + EXPORT_DELIM + export;
                Logger.w(TAG, "EXP   " + cp.file + " " + profileName + "     <" + comb + ">");
                lines.add(comb);
            }
        } catch (Exception e) {
            Logger.e("TEST", "uhhhhh", e);
        }

        writeFile(file, lines);
    }

    /**
     * An empty list writes nothing and shows no tip. Any old file is replaced, and each line ends
     * with CRLF. After writing, the path is handed to the media scanner so the file gets indexed.
     */
    private void writeFile(File file, ArrayList<String> lines) {
        if (lines == null || lines.size() == 0) {
            return;
        }
        FileWriter fileWriter = null;

        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fileWriter = new FileWriter(file);
            for (String line : lines) {
                fileWriter.append(line + "\r\n");
            }
            // Closing here lets a failed flush reach the catch; the close in finally then has
            // nothing left to do.
            fileWriter.close();
        } catch (IOException e) {
            Logger.e(TAG, "error!", e);
            setTipText("Couldn't back up to " + "/sdcard/Download/" + mBackupName);
            return;
        } finally {
            silentClose(fileWriter);
        }

        String[] paths = new String[]{file.getAbsolutePath()};

        MediaScannerConnection.OnScanCompletedListener onScanListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.w(TAG, "EXPIMP scanned " + path);
            }
        };

        MediaScannerConnection.scanFile(mThemeHelper.c, paths, null, onScanListener);

        setTipText("Backed up to " + "/sdcard/Download/" + mBackupName + "/" + file.getName());

    }

    @Override
    public Theme createTheme() {
        return new ThemeOnline();
    }

    @Override
    public Theme createTheme(String fileName, String title) {
        return new ThemeOnline(fileName, title);
    }

    @Override
    public Theme createTheme(String fileName, String title, String themeId) {
        return new ThemeOnline(fileName, title, themeId);
    }

    @Override
    public Theme createTheme(String importString) {
        return new ThemeOnline(importString);
    }

    @Override
    public Theme createTheme(Theme t) {
        return new ThemeOnline(t);
    }

    @Override
    public boolean isOnlineAvailable() {
        // True whether or not the app is pro.
        return true;
    }

    @Override
    public Theme createTheme(String key, JSONObject jo) {
        return new ThemeOnline(key, jo);
    }

    /**
     * Highest N found in private titles of the form "Theme #N"; it is not saved and is rebuilt in
     * init().
     */
    private int maxThemeIndex = 0;

    @Override
    public String getNextThemeName() {
        // Pre-increments, so with 7 as the highest, the next name is "Theme #8".
        int num = ++maxThemeIndex;
        return ThemeLibraryOnline.PREFIX_PROFILE_NAME + num;
    }

    private void restoreMaxThemeIndex() {
        for (Theme t : privateThemes.getList()) {
            if (t.title.indexOf(ThemeLibraryOnline.PREFIX_PROFILE_NAME) != -1) {
                try {
                    // Takes everything after as many leading characters as the prefix has: "Theme
                    // #12" gives 12. Text that does not parse, such as "Theme #12 copy", is
                    // skipped by the empty catch.
                    String nameNum = t.title.substring(ThemeLibraryOnline.PREFIX_PROFILE_NAME.length());
                    int nameNumInt = Integer.parseInt(nameNum);
                    if (nameNumInt > maxThemeIndex) {
                        maxThemeIndex = nameNumInt;
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public boolean getEnabled() {
        // Reflects the last global-node check; it is true until that listener disables writes.
        return mEnableWrites;
    }

    @Override
    public String getDisabledMessage() {
        return mDisableMessage;
    }


}
