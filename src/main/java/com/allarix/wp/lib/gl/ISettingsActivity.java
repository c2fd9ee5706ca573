/*
 * Builds a base settings screen: it loads the preference XML, attaches click actions to a fixed
 * set of preference keys, shows one-time "How To Begin" and "What's New" dialogs, and applies Pro
 * gating. onCreate does all the loading and wiring once. onResume registers this class as the
 * preference-change listener and onPause removes it, so changes made while the screen is in front
 * are routed to refreshDisabledPrefs and handleComponentToggle. Subclasses supply the Pro keys,
 * the target activity classes and the icon-proxy component mapping through abstract methods, and
 * can override empty hooks for legacy repair, initialisation and enabling of preferences. Request
 * code 101 is shared by the activities launched for a result, by onActivityResult and by doReset.
 */
package com.allarix.wp.lib.gl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * Concrete subclasses must implement the five abstract getters; handleLegacy, attempToFixPrefs,
 * init and refreshDisabledPrefs default to doing nothing.
 */
public abstract class ISettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The default shared preferences, assigned in onCreate and used by onResume and onPause to
     * register and unregister the change listener, so onCreate must have run before either of
     * them.
     */
    protected SharedPreferences mPrefs;
    /**
     * A separate private file that holds only the dialog bookkeeping keys below. doReset clears
     * only the default preferences, so resetting settings does not bring the one-time dialogs
     * back.
     */
    protected SharedPreferences mSettingsPrefs;

    protected final String PREFS_NAME = "SettingsActivity";
    private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";
    private final String PREFS_WHATS_NEW_VERSION = "PREFS_WHATS_NEW_VERSION";

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // setFinishOnTouchOutside is called only on Ice Cream Sandwich and later; with it set,
        // touching outside the window closes this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setFinishOnTouchOutside(true);
        }

        // flag "ignore" while the preferences are being loaded
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // commit() writes synchronously, so the flag is stored before any preference XML is
        // inflated.
        SharedPreferences.Editor medit = mPrefs.edit();
        medit.putBoolean("ignore", true);
        medit.commit();

        // last chance to fix preferences before the app crashes
        handleLegacy(mPrefs);

        int settingsXmlId = R.xml.settings;

        // False means both load attempts failed and a toast has already been shown.
        boolean addPreferencesResult = addPreferences(settingsXmlId);

        // The layout must contain the pref_panel TextView that handleSettingsBanner looks up on
        // every onResume.
        setContentView(R.layout.settings_layout);

        // The same editor is reused. The flag is cleared before the failure check, so it is reset
        // to false on both the success and the finish path.
        medit.putBoolean("ignore", false);
        medit.commit();

        // don't go any further since there were exceptions loading preferences
        if (!addPreferencesResult) {
        	finish();
        	return;
        }

        Preference pref;
        
        // reset all prefs
        pref = getPreferenceScreen().findPreference("SHARED_PREFS_RESET_DEFAULTS");
        if (pref != null) {
            // Returning true marks the click as handled; the confirmation dialog does the rest.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showResetDialog();
                    return true;
                }
            });
        }

        pref = getPreferenceScreen().findPreference("SHARED_PREFS_RANDOMIZE");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 101 links this launch to onActivityResult, which closes
                    // settings when the randomize activity returns RESULT_OK.
                    startActivityForResult(new Intent( ISettingsActivity.this,
                        getRandomizeActivityClass() ), 101);
                    return false;
                }
            });
        }

        // The intent is built once, before the lookup, and captured by the listener below.
        final Intent profile2Intent = new Intent(this, getThemeManagerClass());
        pref = getPreferenceScreen().findPreference("SHARED_PREFS_MANAGE_PROFILES_2");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivityForResult(profile2Intent, 101);
                    return false;
                }
            });
        }
        
        pref = getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_SHOT");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Started without a request code, so the screenshot activity's result never
                    // closes this screen.
                    startActivity(new Intent( ISettingsActivity.this, getScreenShotActivity() ));
                    return false;
                }
            });
        }

        pref = getPreferenceScreen().findPreference("SHARED_PREFS_ABOUT");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAboutDialog( ISettingsActivity.this );
                    return false;
                }
            });
        }
        
        setupTroubleshootingItem();        

        // determine if we need to bring up the "How to Begin" dialog
        mSettingsPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The how-to branch and the what's-new branch are exclusive, so on a first launch only the
        // how-to dialog appears, and a pending what's-new message waits until a later open.
        if ( !mSettingsPrefs.getBoolean(PREFS_HOWTO_DISMISSED, false) ) {

            // flag this so that we only show this dialog once
            mSettingsPrefs.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
            
            // build dialog to show to the user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("How To Begin");
            builder.setMessage("First thing you'll want to do is check out the \"Theme Manager\" for some samples of what you can do!");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();

        } else {
            // even if they've already seen the initial how to dialog, check for ours
            // (bump WhatsNewVersion to show the message again)
            String whatsNewMessage = getString(R.string.WhatsNew);
            // An empty WhatsNew resource turns the feature off completely.
            if ( !TextUtils.isEmpty(whatsNewMessage) ) {
                String whatsNewVersion = getString(R.string.WhatsNewVersion);
                String storedWhatsNewVersion = mSettingsPrefs.getString(PREFS_WHATS_NEW_VERSION, "");
                // Example: stored "" and resource "3" differ, so the dialog shows and "3" is
                // stored. The next open matches and shows nothing. Changing the resource to "4"
                // shows it once more.
                if ( !storedWhatsNewVersion.equals(whatsNewVersion) ) {

                    // The version is stored before the dialog is shown, so closing the dialog in
                    // any way counts as seen.
                    mSettingsPrefs.edit().putString(PREFS_WHATS_NEW_VERSION, whatsNewVersion).commit();
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("What's New?");
                    builder.setMessage(whatsNewMessage);
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            }
        
        }

        // if not Pro, set all Pro-only items to display the upgrade message when clicked
        if ( !Util.isPro(this) ) {
            // Returning false lets the framework continue its normal click handling after the
            // upgrade prompt.
            Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Util.showPro(ISettingsActivity.this);
                    return false;
                }
            };

            // A null array or a key that is not on the screen is skipped. A preference holds a
            // single click listener, so for a key also wired above, this upgrade listener replaces
            // the earlier action.
            String[] buyPrefs = getProPrefKeys();
            if (buyPrefs != null) {
                for (String s : buyPrefs) {
                    pref = getPreferenceScreen().findPreference(s);
                    if (pref != null) {
                        pref.setOnPreferenceClickListener(onPreferenceClickListener);
                    }
                }
            }

        // if Pro, remove the Upgrade item
        } else {
            // The cast assumes the "More" key belongs to a PreferenceCategory; any other
            // preference type with that key would throw here.
            PreferenceCategory catPref = (PreferenceCategory)getPreferenceScreen().findPreference("More");
            pref = getPreferenceScreen().findPreference("SHARED_PREFS_BUY");
            if (catPref != null && pref != null) {
                catPref.removePreference(pref);
            }
        }
        
        // shared pref to navigate to "More Apps"
        pref = getPreferenceScreen().findPreference("SHARED_MORE_JOKO");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the developer's store listing through whichever app handles the view
                    // intent.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/developer?id=Northwind+Labs"));
                    startActivity(viewIntent);
                    return false;
                }
            });
        }
        
        // init runs after all listeners are wired. refreshDisabledPrefs then gets a null key,
        // unlike calls from onSharedPreferenceChanged, so overrides must accept null as an initial
        // full pass.
        init();
        refreshDisabledPrefs(null);
    }

    /**
     * Called from every onResume, so the banner reappears or hides after the user returns from
     * changing the wallpaper elsewhere.
     */
    protected void handleSettingsBanner() {
        boolean isCurrent = Util.isWallpaperSet(this);

        final TextView settingsBanner = (TextView) findViewById(R.id.pref_panel);
        
        settingsBanner.setVisibility( !isCurrent ? View.VISIBLE : View.GONE );
        
        if (!isCurrent) {
            final String title = getString(R.string.title);
            // The CurrentNotSetFormat resource takes the app title as its format argument.
            String msg = getString(R.string.CurrentNotSetFormat, title);

            settingsBanner.setText(msg);
            settingsBanner.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // Hands off to OpenActivity and closes settings, so returning comes back
                    // through a fresh onCreate.
                    startActivity(new Intent(ISettingsActivity.this, OpenActivity.class));
                    finish();
                }
            });
        }
    }

    // prevent crashes after app update, before anything's handed to onCreate. 
    // (just an opportunity to fix stuff before it hits super.onCreate())
    protected void handleLegacy(SharedPreferences prefs) {

    }
    
    /**
     * Loads the XML at most twice. Only a ClassCastException triggers attempToFixPrefs and a
     * retry; any other exception fails at once. On failure it shows a toast and returns false, and
     * onCreate then finishes the activity.
     */
    public boolean addPreferences(int settingsXmlId) {
        boolean success = false;
        boolean onCastAttempt = false;

        // attempt to load settings
        try {
            addPreferencesFromResource(settingsXmlId);
            success = true;
            
        } catch (ClassCastException e) {
        	Log.w("Northwind", "ClassCastException during settings load " + e.getMessage(), e);
        	onCastAttempt = true;
            
        } catch (Exception e) {
        	Log.w("Northwind", "Exception during settings load " + e.getMessage(), e);
        }

        // if the settings didn't load...
        // attempt to correct settings that may have issues...
        if (!success && onCastAttempt) {
        	Log.w("Northwind", "Attempting to correct settings failure");
        	attempToFixPrefs();

        	// attempt to load settings again
            try {
            	addPreferencesFromResource(settingsXmlId);
            	success = true;

            } catch (Exception e) {
            	Log.w("Northwind", "Another exception during settings load " + e.getMessage(), e);
            }
        }

        if (!success) {
        	Toast.makeText(this, "Couldn't open settings!", Toast.LENGTH_SHORT).show();            	
        }

        return success;
	}

    // Fix preferences (particularly legacy preferences) when the normal load fails.
    protected void attempToFixPrefs() {
    }
    
    /**
     * Subclass hook, run once at the end of onCreate after the built-in listeners are attached.
     */
    protected void init() {
    }

    /**
     * Subclass hook: key is the changed preference, or null for the initial pass from onCreate.
     */
    protected void refreshDisabledPrefs(String key) {
    }

    /**
     * Sets both flags so a disabled preference is shown greyed out and also ignores taps.
     */
    protected void setPrefEnabled(Preference pref, boolean enabled) {
        pref.setEnabled(enabled);
        pref.setSelectable(enabled);
    }

    /**
     * May return null; each key returned gets the upgrade prompt for non-Pro users.
     */
    protected abstract String[] getProPrefKeys();
    /**
     * Each returned class is used as an explicit intent target, so it must be an activity declared
     * in the manifest.
     */
    protected abstract Class<?> getRandomizeActivityClass();
    protected abstract Class<?> getScreenShotActivity();
    protected abstract Class<?> getThemeManagerClass();
    
    /**
     * Both the randomize and the theme manager activities use code 101; other codes and results
     * are ignored and leave settings open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            // close settings once the started activity reports success
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Enabled states are refreshed first, then any icon-proxy component matching the key is
        // toggled.
        refreshDisabledPrefs(key);
        handleComponentToggle(this, key, sharedPreferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening runs only between onResume and onPause, so changes made while another activity
        // is in front are not delivered; the rand_flag check below covers that case by reloading.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        
        // reset prefs set
        SharedPreferences sp = getSharedPreferences("rand_flag", MODE_PRIVATE);
        boolean NEED_PREF_RESET_AFTER_RAND = sp.getBoolean("NEED_PREF_RESET_AFTER_RAND", false);
        if ( NEED_PREF_RESET_AFTER_RAND ) {
            
            // must clear the flag
            sp.edit().putBoolean("NEED_PREF_RESET_AFTER_RAND", false).commit();

            // finish and restart itself (to reload prefs)
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
        
        // Runs even on the instance that is finishing for a restart.
        handleSettingsBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Resources come from the passed activity, but the license text below is read from this
     * instance. Both the title and the message formats take the app title as their argument.
     */
    public void showAboutDialog( Activity activity ){
        Resources res = activity.getResources();
        String projName = res.getString(R.string.title);
        String titleFormat = res.getString(R.string.AboutTitle);
        String messageFormat = res.getString(R.string.AboutMessage);

        String mTitle = String.format(titleFormat, projName);
        String mMessageText = String.format(messageFormat, projName);
        boolean mCancelable = true;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        TextView tv;

        layout = inflater.inflate(R.layout.about_content, null);
        tv = (TextView)layout.findViewById(R.id.about_message);
        tv.setText(mMessageText);
        tv.setTextAppearance(activity, android.R.style.TextAppearance_Theme_Dialog);

        // Turns web URLs, email addresses, phone numbers and map addresses in the message into
        // tappable links.
        Linkify.addLinks(tv, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(mTitle);
        builder.setView(layout);
        builder.setCancelable(mCancelable);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The license button is added only when the Licenses resource is non-empty.
        final String licenseString = getString(R.string.Licenses);
        
        if ( !TextUtils.isEmpty(licenseString) ) {
            builder.setNegativeButton(R.string.LicenseTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showLicenseDialog(licenseString);
                }
            });
        }

        // The cancel listener does nothing; cancelling just closes the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Reuses the about_content layout, so the license text gets the same dialog styling and
     * linkified text.
     */
    protected void showLicenseDialog(String licenseString) {
        String mTitle;
        String mMessageText;
        boolean mCancelable;
        
        Resources res = getResources();
        mTitle = res.getString(R.string.LicenseTitle);
        mMessageText = licenseString;
        mCancelable = true;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        TextView tv;

        layout = inflater.inflate(R.layout.about_content, null);
        tv = (TextView)layout.findViewById(R.id.about_message);
        tv.setText(mMessageText);
        tv.setTextAppearance(this, android.R.style.TextAppearance_Theme_Dialog);

        Linkify.addLinks(tv, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mTitle);
        builder.setView(layout);
        builder.setCancelable(mCancelable);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    protected void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset to Defaults");
        builder.setMessage("Are you sure you want to reset all settings to default?  (Saved themes will not be affected.)");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            // After the reset the activity closes, and the result set in doReset reaches whoever
            // started it.
            public void onClick(DialogInterface dialog, int id) {
                doReset();
                dialog.cancel();
                ISettingsActivity.this.finish();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets a lockdown flag, removes every key except lockdown and keys containing "CPX", restores
     * the XML defaults, and then clears lockdown, committing after each stage.
     */
    private void doReset() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = mPrefs.edit();
        
        // first set the 'lockdown' value while the reset runs
        e.putBoolean("lockdown", true);
        e.commit();
        
        // remove all non-CPX items
        Map<String,?> prefMap = mPrefs.getAll();
        // Removals are only staged in the editor until the commit after the loop, so the map is
        // not changed while it is iterated. Example: "THEME_CPX_1" is kept and "SPEED" is removed.
        for (String s : prefMap.keySet()) {
            if (!s.equals("lockdown") && s.indexOf("CPX") == -1) {
                Logger.e("TAG", "removing: " + s);
                e.remove(s);
            }
        }
        e.commit();

        // set the default shared preference values
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);
        e.putBoolean("lockdown", false);
        e.commit();
                
        // report success to the caller
        setResult(Activity.RESULT_OK);

        // close any activity started with request code 101
        finishActivity(101);
    }

    /**
     * Reads the key as a boolean with default true, so the preference must store a boolean. Keys
     * without the ICON_PROXY prefix or without a mapped class are ignored.
     */
    protected void handleComponentToggle(Context context, String key, SharedPreferences prefs) {
        if ( key != null && key.startsWith("ICON_PROXY") ) {
            // interested only in things like <CheckBoxPreference android:key="ICON_PROXY_x" ... />
            Class<?> c = getIconProxyClass(key);
            if ( c != null ) {
                boolean enabled = prefs.getBoolean(key, true);
                handleComponentToggle( context, key, enabled, true );
            }
        }
    }

    /**
     * Maps enabled to the explicit enabled or disabled component state. DONT_KILL_APP keeps the
     * process alive after the change. The toast appears only when hiding and when showToast is
     * true.
     */
    protected void handleComponentToggle(Context context, String key, boolean enabled, boolean showToast) {
        if ( key != null && key.startsWith("ICON_PROXY") ) {
            // interested only in things like <CheckBoxPreference android:key="ICON_PROXY_x" ... />
            Class<?> c = getIconProxyClass(key);
            if ( c != null ) {
                PackageManager packageManager = context.getPackageManager();
                int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName componentName = new ComponentName( context, c );
                packageManager.setComponentEnabledSetting( componentName, newState, PackageManager.DONT_KILL_APP);
                if ( !enabled && showToast ) {
                    Toast.makeText(this, "Shortcut hidden, may take a few moments to disappear", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Return null for keys that have no matching component; both toggle methods then do nothing.
     */
    protected abstract Class<?> getIconProxyClass(String key);

    /**
     * Called from onCreate after the built-in items are wired, and protected so a subclass can
     * replace the troubleshooting action.
     */
    protected void setupTroubleshootingItem() {
        Preference pref = getPreferenceScreen().findPreference("SHARED_PREFS_TROUBLE");
        if (pref != null) {
        	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTroubleDialog( ISettingsActivity.this );
                    return false;
                }
            });
        }
    }

    /**
     * Uses the same about_content layout as the about dialog, filled with the troubleshooting
     * title and message resources.
     */
    public void showTroubleDialog( Activity activity ){
        boolean mCancelable = true;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        TextView tv;

        layout = inflater.inflate(R.layout.about_content, null);
        tv = (TextView)layout.findViewById(R.id.about_message);
        tv.setText(R.string.TroubleshootingMessage);
        tv.setTextAppearance(activity, android.R.style.TextAppearance_Theme_Dialog);

        Linkify.addLinks(tv, Linkify.ALL);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.TroubleshootingTitle);
        builder.setView(layout);
        builder.setCancelable(mCancelable);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
