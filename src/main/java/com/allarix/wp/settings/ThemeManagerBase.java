/*
 * Shows the user's saved themes, and online themes where available, in a grid, and lets the user
 * apply, keep, replace, hide, delete, share, back up and restore them. It also holds static
 * routines that copy a theme into the live shared preferences. onCreate builds the layout, the
 * `items` list and the adapter. Between onStart and onStop the activity is registered with the
 * theme library, whose onThemeUpdate callback rebuilds `items` and refreshes the grid. Applying a
 * theme goes through setProfileAndExit, which waits 500 ms and then calls setProfileAndExitImpl.
 * That method wraps its writes in a "lockdown" flag, clears the theme-saved keys, and refills them
 * from a per-theme preference file or from an encoded string. In choose mode the grid edits a
 * blacklist of theme keys instead. The blacklist is saved on pause as a semicolon-joined string
 * and read back by loadBlacklist, which randomizeTheme also uses.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.allarix.wp.lib.gl.BaseListActivity;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.JokoEnum;
import com.allarix.wp.lib.gl.JokoEnum.IJokoPref;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.lib.gl.LazyAdapter;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.RandomThemeRunnable;
import com.allarix.wp.lib.gl.ShareManager;
import com.allarix.wp.lib.gl.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The theme library calls back through ThemeListener (onThemeUpdate, onThemeError). setTipText
 * writes messages to the tip bar at the top of the screen.
 */
public abstract class ThemeManagerBase extends BaseListActivity implements ThemeListener, TipTexter {
	private static final String TAG = "ThemeManager";
	/**
	 * Boolean intent extra. When true, tiles toggle whether a theme may be picked by the
	 * randomizer instead of applying it. The tabs are then hidden and no context menu is
	 * registered.
	 */
	public static final String EXTRA_CHOOSE_THEMES = "EXTRA_CHOOSE_THEMES";
	/**
	 * Backup files are named THEME_BACKUP_NAME + "_" + timestamp + "_" + counter +
	 * THEME_BACKUP_EXT. Restore accepts any file whose name contains either base name and the
	 * extension.
	 */
	private static final String THEME_BACKUP_NAME = "theme_backup";
	private static final String THEME_BACKUP_NAME_OLD = "minima_backup";
	private static final String THEME_BACKUP_EXT = ".txt";
	/**
	 * Set to System.currentTimeMillis() each time a theme is applied or an old-style import is
	 * written.
	 */
	public static final String PREF_LAST_EDIT_TIME = "PREF_LAST_EDIT_TIME";
	/**
	 * Key in the library's local prefs that holds the semicolon-joined blacklist of theme keys.
	 */
	private static final String THEME_BLACKLIST = "THEME_BLACKLIST2";
	static final String IMAGE_NAME_NONE = "NONE";
	/**
	 * Folder name under the public Downloads directory for backups, taken from getBackupDir() in
	 * onCreate.
	 */
	private String mBackupName = null;
    LazyAdapter adapter;

	private ThemeLibrary mThemeLibrary;
	private ThemeHelper mSh;
	protected abstract String getBackupDir() ;

    /**
     * Backing list for the grid. In the "mine" view outside choose mode, index 0 is mCurrentTheme.
     * onThemeUpdate refills it, and sort() locks on it while notifying the adapter.
     */
    ArrayList<Theme> items;
    
    private SharedPreferences mPrefs = null;
    /**
     * Theme keys excluded from random selection. The same set is handed to the adapter, so changes
     * here show on the tiles after a notify.
     */
    HashSet<String> mThemeBlacklist = new HashSet<String>();
    /**
     * Created fresh by each keepPressed dialog and read by createCheckName when "Keep" is pressed.
     */
    private EditText mNameEdit;
    private TextView mTip;
    /**
     * Placeholder tile titled "Current" that stands for the live settings rather than a stored
     * theme.
     */
    Theme mCurrentTheme;
    private RadioGroup mThemeRadioGroup;
    
    /**
     * True while the "mine" tab is shown. It also selects which branch is used by the context
     * menu, by click handling and by onThemeUpdate.
     */
    protected boolean mViewTypeMine = true;
    private boolean mIsOnlineAvailable = false;

    private RadioGroup.OnCheckedChangeListener mThemeGroupListener = new RadioGroup.OnCheckedChangeListener() {			
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The online view is only possible when online themes are available. Otherwise the
			// flag is forced back to true whichever button was checked.
			mViewTypeMine = (checkedId == R.id.rb_mine) || !mIsOnlineAvailable;
			// Free users see the blocker over the grid and a pro prompt whenever they switch to
			// the online view.
			if (!mIsPro) {
				mBlockerView.setVisibility(mViewTypeMine ? View.GONE : View.VISIBLE);
		        if (!mViewTypeMine) Util.showPro(ThemeManagerBase.this);
			}

			// Rebuilds `items` from the library for the newly chosen view. The null argument is
			// unused by onThemeUpdate.
			onThemeUpdate(null);
		}
	};

	private View mBlockerView;
	private RadioButton mMineRb;
	private RadioButton mOnlineRb;
	
	/**
	 * Context-menu and options-menu item ids share this one numbering.
	 */
	public static final int APPLY_COLOR_ID = 2;
    public static final int DELETE_ID = 3;
    public static final int DELETE_ALL_ID = 4;
    public static final int RESTORE_FACTORY_ID = 5;
    public static final int MENU_ID_REFRESH_THUMBNAIL = 6;
    public static final int EXPORT_ID = 7;
    public static final int REPLACE_ID = 8;
    public static final int ID_IMPORT = 9;
    public static final int ID_COMMUNITY = 10;
    public static final int ID_SELECT_ALL = 11;
    public static final int ID_SELECT_NONE = 12;
	public static final int ID_BACKUP_THEMES = 13;
	public static final int ID_RESTORE_THEMES = 14;
	public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;
	/**
	 * Static counter appended to each backup file name, so two backups made in the same second get
	 * different names.
	 */
	private static int backupCount = 0;
	private static final int EXPORT_NEW_ID = 15;
	private static final int ID_SIGN_IN = 16;
	private static final int ID_ONLINE_SAVE_ONLY = 17;
	private static final int ID_ONLINE_USE_ONLY = 18;
	private static final int ID_ONLINE_COPY_THEME_LINK = 19;
	private boolean mChooseThemesMode;
	
	/**
	 * Handles taps on tiles and on their overflow buttons. A tag is required; views without one
	 * are ignored.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null) {
				// For the overflow button the tag is the tile's view. showContextMenu opens the
				// same menu a long-press would.
				boolean isClickFromOverflow = v.getId() == R.id.overflow;
				if (isClickFromOverflow) {
					// open the context menu
					if (tag instanceof View) {
						((View)tag).showContextMenu();
					}
				}
				else if (tag instanceof Theme) {
					Theme theme = (Theme) v.getTag();
					if (!mChooseThemesMode) {
						if (mViewTypeMine) {						
					        // Tapping the "Current" tile offers to keep the live settings as a new
					        // named theme instead of applying anything.
					        if ("Current".equals(theme.title)) {
					        	keepPressed();
					        }
					        else {
								// Pro-only themes are blocked for free users with a pro prompt.
								boolean isProTheme = mSh.isProTheme(theme.file);
								if (!mIsPro && isProTheme) {
							        Util.showPro(ThemeManagerBase.this);
								}
								else {
									setProfileAndExit(theme);
								}
					        }
						}
						else {
							// save and apply theme
							mThemeLibrary.keepOnlineTheme(theme);
					        setProfileAndExit(theme);
					        Toast.makeText(ThemeManagerBase.this, "Theme saved and applied", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	};
	
	protected abstract ThemeHelper getThemeHelperImpl(Context c);
    protected abstract String getCommunityName();
    protected abstract String getCommunityLink();
    protected abstract void requestImportActivity();


	/**
	 * The order matters. The helper and library come first, then the pro flag and the layout. The
	 * blacklist is loaded before the adapter is created, because the adapter receives the set.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSh = getThemeHelperImpl(this);
        
        mThemeLibrary = JokoApplication.getThemeLibrary();
       	// Online availability is read once here. It then gates the tabs, menus, sharing and the
       	// online view for the life of the activity.
       	mIsOnlineAvailable = mThemeLibrary.isOnlineAvailable();
        if (mThemeLibrary == null)
        	throw new RuntimeException("No theme library detected");
        
        mIsPro = Util.isPro(this);
        mBackupName = getBackupDir();

        setContentView(R.layout.theme_manager_layout_pro);
        mTip = (TextView)findViewById(R.id.tip_bar);
        // The tip bar starts hidden. setTipText shows it when there is a message.
        mTip.setVisibility(TextUtils.isEmpty(null) ? View.GONE : View.VISIBLE);

        mChooseThemesMode = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mChooseThemesMode = extras.getBoolean(EXTRA_CHOOSE_THEMES, false);
        }

        // With no online service, or in choose mode, there is nothing to switch between, so the
        // mine/online tabs are hidden.
        if (!mIsOnlineAvailable || mChooseThemesMode) {
        	View tabs = findViewById(R.id.tabs);
			tabs.setVisibility(View.GONE);
			
			if (mChooseThemesMode) {
				getActionBar().setTitle("Randomizer Themes");
				View v = findViewById(R.id.randomize_helper_text);
				v.setVisibility(View.VISIBLE);
			}
        }
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        items = new ArrayList<Theme>();

        // The "Current" placeholder is put in first, so it is at index 0 before any library themes
        // arrive.
        mCurrentTheme = mThemeLibrary.createTheme();
    	mCurrentTheme.title = "Current";
        items.add(mCurrentTheme);

        mBlockerView = findViewById(R.id.free_blocker_background);
        // The empty listener makes the blocker clickable, so taps landing on it are consumed
        // instead of acting on the grid.
        mBlockerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        mBlockerView.setVisibility(View.GONE);

        GridView grid = (GridView)findViewById(R.id.list);
        TextView emptyView = (TextView)findViewById(android.R.id.empty);
        grid.setEmptyView(emptyView);
        
        mMineRb = (RadioButton)findViewById(R.id.rb_mine);
        mOnlineRb = (RadioButton)findViewById(R.id.rb_online);
        mMineRb.setChecked(mViewTypeMine);
        mOnlineRb.setChecked(!mViewTypeMine);
        mThemeRadioGroup = (RadioGroup)findViewById(R.id.theme_group);
        mThemeRadioGroup.setOnCheckedChangeListener(mThemeGroupListener);
        // Fills mThemeBlacklist from local prefs in choose mode only. It must run before the
        // adapter is built.
        loadBlacklistImpl();
        
        // The base implementation returns null. Subclasses may override getJokoRenderer to supply
        // a renderer for thumbnails.
        JokoRenderer jokoRenderer = getJokoRenderer(this, false);
        adapter = new LazyAdapter(this, items, jokoRenderer, mChooseThemesMode, mThemeBlacklist, mSh, mClickListener);
        grid.setAdapter(adapter);
        // Choose mode has no per-theme actions, so long-press menus are only registered outside
        // it.
        if (!mChooseThemesMode) registerForContextMenu(grid);

        // One-time notice. The dismissed flag is committed before the dialog is shown, so it never
        // appears again even if the dialog is not acknowledged.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!sp.getBoolean(PREFS_HOWTO_DISMISSED, false)) {
        	sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Theme Manager Notice");
	        int msgId;
	        // The message is picked from four strings according to online availability and pro
	        // status.
	        if (mThemeLibrary.isOnlineAvailable()) {
	        	if (mIsPro) {
	        		msgId = R.string.ThemeManagerIntroOnline;
	        	}
	        	else {
	        		msgId = R.string.ThemeManagerIntroFreeOnline;
	        	}
	        }
	        else {
	        	if (mIsPro) {
	        		msgId = R.string.ThemeManagerIntro;
	        	}
	        	else {
	        		msgId = R.string.ThemeManagerIntroFree;
	        	}
	        }
			builder.setMessage(msgId);
	        builder.setCancelable(true);
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });

	        AlertDialog alert = builder.create();
	        alert.show();
        }

        // Runs after the library is set up, so the first-launch backup can request an export.
        handleOneTimeBackup();
    }

	/**
	 * Hook for subclasses. Here it returns null, and onCreate passes that straight to the adapter.
	 */
	protected JokoRenderer getJokoRenderer(Context c, boolean standardRenderer) {
		return null;
	}
    
    /**
     * Does not reorder anything. It only tells the adapter, on the UI thread and holding the
     * `items` lock, that the data changed. The order comes from the library's TreeSets copied in
     * onThemeUpdate.
     */
    private void sort() {
		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				synchronized(items) {
					adapter.notifyDataSetChanged();					
				}
			}
		});
    }
    
    /**
     * Developer export in two passes over `items`, skipping default themes and titles starting
     * with "Theme ". The first pass logs one constant-style line per theme, and the second logs a
     * switch-case block of its settings. For example, with theme version 3, position 5 is numbered
     * 5 + 300 = 305.
     */
    protected void exportToLogs() {
    	int i = 0;
    	for ( ; i < items.size(); i++) {
    		Theme theme = items.get(i);
    		if (!mSh.isDefaultTheme(theme) && !theme.getTitle().startsWith("Theme ")) {
        		exportTitleToFile(theme, i + (mSh.getThemeVersion() * 100));
    		}
    	}

    	for (i=0 ; i < items.size(); i++) {
    		Theme theme = items.get(i);
    		if (!mSh.isDefaultTheme(theme) && !theme.getTitle().startsWith("Theme ")) {
        		exportToFile(theme);
    		}
    	}
    }
    
    /**
     * Resets the theme-saved keys in the given prefs, or the default prefs if null, and fills them
     * from a preset. The "lockdown" flag is committed true before the changes and false after.
     * Each flag change is committed separately, so the flags are persisted in that order.
     */
    public static void applyTheme(Context c, IDefaultTheme dt, SharedPreferences prefs, JokoEnum.IJokoPref[] prefs2) {
    	SharedPreferences.Editor sped = (prefs == null ? PreferenceManager.getDefaultSharedPreferences(c) : prefs).edit();
		sped.putBoolean("ignore", true).commit();
	    sped.putBoolean("lockdown", true).commit();
	    sped.putBoolean("ignore", false).commit();

		// Only keys marked save-with-theme are removed. Other settings survive the preset.
		for (IJokoPref pref : prefs2) {
			if (pref.getSaveWithTheme()) {
		        sped.remove(pref.getName());
			}
		}
        
        dt.applyFromPreset(sped);
        
	    sped.commit();
		sped.putBoolean("lockdown", false).commit();
    }

    /**
     * Builds the long-press menu. The "Current" tile at position 0 of the mine view gets only the
     * header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        int orderInt = 0;
        menu.setHeaderTitle("Theme Actions");
        // Online view: save, use, copy link, and delete only for themes the library reports as the
        // user's own while the service is enabled.
        if (!mViewTypeMine && mIsOnlineAvailable) {
            menu.add(0, ID_ONLINE_SAVE_ONLY, orderInt++, "Save theme");
            menu.add(0, ID_ONLINE_USE_ONLY, orderInt++, "Use theme");
            menu.add(0, ID_ONLINE_COPY_THEME_LINK, orderInt++, "Copy theme link to clipboard");

            Theme theme = items.get(info.position);
        	if (mThemeLibrary.isMyTheme(theme) && mThemeLibrary.getEnabled()) {
                menu.add(0, DELETE_ID, orderInt++, "Delete theme");
        	}
        }
        else {
	        if (info.position != 0) {
		        Theme theme = items.get(info.position);            

		        // Online sharing is offered only for non-default themes while the service is
		        // enabled. The label warns when sign-in is still needed.
		        if (mIsOnlineAvailable && !theme.getIsDefault()) {
		        	if (mThemeLibrary.getEnabled()) {
				    	String shareText = "Share theme online";
				    	if (!mThemeLibrary.getLoggedIn()) shareText += " (requires sign in)";
					    menu.add(0, EXPORT_NEW_ID, orderInt++, shareText);
		        	}
		        }

		    	// Default themes are hidden rather than deleted. The same DELETE_ID is used, and
		    	// onContextItemSelected words its dialog to match.
		    	String deleteText = theme.getIsDefault() ? "Hide default theme" : "Delete theme";
		        menu.add(0, DELETE_ID, orderInt++, deleteText);
		        menu.add(0, REPLACE_ID, orderInt++, "Replace with current");
	            menu.add(0, MENU_ID_REFRESH_THUMBNAIL, orderInt++, "Refresh thumbnail");

	            // The old-style share is shown only for non-default themes. It is labelled "(old
	            // style)" when online sharing also exists.
	            if (!theme.getIsDefault()) {
			    	String shareText = "Share theme";
			    	if (mIsOnlineAvailable) shareText += " (old style)";
				    menu.add(0, EXPORT_ID, orderInt++, shareText);
			    }			    	
		    }
        }
    }
    
    /**
     * Rejects names that are empty, contain '|', or equal a title already in `items`, showing a
     * toast in each case. For example, "Night" when a tile titled "Night" is listed is refused.
     * Only a name that passes all three checks is saved.
     */
    private void createCheckName() {
    	
		String profileName = mNameEdit.getText().toString();
		if (profileName.length() == 0) {
			Toast.makeText(this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
		}
		else if (profileName.indexOf("|") != -1) {
			Toast.makeText(this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
		}
		else {
	    	// check for dupes
			int numItems = items.size();
			// Duplicates are checked only against the titles currently in `items`, that is, the
			// list for whichever view is showing.
			for (int i=0 ; i < numItems ; i++) {
				Theme existing = items.get(i);
				if (profileName.equals(existing.title)) {
					Toast.makeText(this, "That name is already used.", Toast.LENGTH_SHORT).show();
					return;
				}
			}			

			createWithName(profileName);
		}
    }
    
    @Override
    public void onDestroy() {
    	// Stops the adapter's image loader before releasing pixel buffers and finishing
    	// destruction.
    	adapter.imageLoader.shutdown();
    	destroyPixelBuffer();
    	super.onDestroy();
    }
        
	public void destroyPixelBuffer() {
		if (adapter != null) adapter.destroyPixelBuffer();
	}	    	

    /**
     * Saves the current default prefs as a new theme. The file name is "CPX" followed by the
     * current time in milliseconds, so names made at different times differ.
     */
    private void createWithName(String name) {
        long millis = System.currentTimeMillis();
	    String fileName = "CPX" + millis;
		mThemeLibrary.saveTheme(fileName, name, mPrefs, false);    		
    }
    
    /**
     * Pro users get a naming dialog pre-filled with the library's next theme name, and the "Keep"
     * button hands off to createCheckName. Free users get a pro prompt.
     */
    protected void keepPressed() {
        if (mIsPro) {
        	String newName = mThemeLibrary.getNextThemeName();
        	
	        mNameEdit = new EditText(this);
	        mNameEdit.setText(newName);
	
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Name this theme");
	        builder.setView(mNameEdit);
	        builder.setCancelable(true);
	        builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   createCheckName();
	                   }
	               });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });        
	
	        final AlertDialog alert = builder.create();
	        
	        mNameEdit.selectAll();
	        mNameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// we need to force the view to show, since the view is given focus just before it is shown
	            	if (hasFocus) {
	            		alert.getWindow().setSoftInputMode(
	            			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	            	}			
				}
			});
	        
	        alert.show();
        }
        else {
	        Util.showPro(this);
        }
    }
    
    private final String PREFS_NAME = "ThemeManager";
    private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED_3";
	private boolean mIsPro = false;
    
    /**
     * The last theme passed to setProfileAndExit. mSetRunnable reads it when it fires, so a later
     * tap replaces the theme that will be applied.
     */
    private Theme mCachedProfile;
	private final Handler mHandler = new Handler();
	private final Runnable mSetRunnable = new Runnable() {
		@Override
		public void run() {
			setProfileAndExitImpl(mSh, ThemeManagerBase.this, mPrefs, mCachedProfile, false, false);
		}
	};

    
	/**
	 * Debounces applying. Earlier pending runs are removed, so several taps within 500 ms apply
	 * only the last theme, and the activity then finishes.
	 */
	public void setProfileAndExit(Theme profile) {
    	mCachedProfile = profile;
    	
    	Toast.makeText(this, "Applying settings...", Toast.LENGTH_SHORT).show();
    	
    	mHandler.removeCallbacks(mSetRunnable);
    	mHandler.postDelayed(mSetRunnable, 500l);
	}
    
    /**
     * Applies one theme into prefs. A null activity means a background caller such as
     * randomizeTheme: then there is no lockdown flag, no error toast and no finish. The steps are
     * to clear theme keys, copy from the file or the encoded string, stamp the edit time, then
     * release lockdown.
     */
    public static void setProfileAndExitImpl(ThemeHelper themeHelper, Activity activity, SharedPreferences prefs, Theme profile, boolean keepColors, boolean randomTextures) {

    	Logger.i("TAG", "### " + profile.title);
    	
    	try {    		
    		boolean isCritical = (activity != null);

    		Editor sped = prefs.edit();
    		
			if (isCritical) {
				sped.putBoolean("lockdown", true);
				sped.commit();
				
			}

			// Every save-with-theme key is removed first, so keys the theme does not set fall back
			// to their defaults. With keepColors true, type-2 keys are left in place.
			for (IJokoPref pref : themeHelper.getPrefs()) {
				// do not import locally-tracked colors (type 2)
				if (pref.getSaveWithTheme()) {
					if (pref.getType() != 2 || !keepColors) {
			        	sped.remove(pref.getName());
					}
				}
			}
			
			sped.commit();
			
			// A theme with an empty encode string is read from the preference file named by
			// profile.file. Otherwise it is decoded from its encode string.
			if (TextUtils.isEmpty(profile.encode))
				applyFromPrefFile(themeHelper, profile, keepColors, randomTextures, sped);
			else 
				applyFromEncode(themeHelper, profile.encode, sped, keepColors);
			
			sped.putLong(ThemeManagerBase.PREF_LAST_EDIT_TIME, System.currentTimeMillis());
				
			sped.commit();

			if (isCritical) {
	    		sped.putBoolean("lockdown", false);
				sped.commit();
			}
			
			Util.setRecentThemeTitle(profile.title);
			
    	}
    	catch (Exception e) {
    		// Any exception stops the copy where it is, shows "Whoops." when there is an activity,
    		// and is printed. The activity is still finished below.
    		if (activity != null) {
    			Toast.makeText(activity, "Whoops.", Toast.LENGTH_SHORT).show();
    		}
    		e.printStackTrace();
    	}
    	

    	// The result is RESULT_OK whether or not the apply succeeded.
    	if (activity != null) {
    		
			activity.setResult(RESULT_OK);			    		
			activity.finish();
    	}

    }

	/**
	 * Copies one theme's stored preference file into the editor, skipping "lockdown" and "ignore".
	 * Values equal to the pref's default are not written, so those keys stay absent after the
	 * earlier removal. For example, an int pref stored as 5 with default 3 is written, while one
	 * stored as 3 is not.
	 */
	public static void applyFromPrefFile(ThemeHelper themeHelper, Theme profile,
			boolean keepColors, boolean randomTextures, Editor sped) {
		
		SharedPreferences baseSprefs = themeHelper.c.getSharedPreferences(
				profile.file, Context.MODE_PRIVATE);
		Map<String,?> prefs = baseSprefs.getAll();
    	
    	Iterator<?> it = prefs.keySet().iterator();
    	while (it.hasNext()) {
    		String key = (String)it.next();
    		if (!key.equals("lockdown") && !key.equals("ignore")) {
	    		Object pref = prefs.get(key);
	    		IJokoPref jp = null;
	    		try {
	    			// getPref is expected to throw for keys that are not theme prefs. Such keys
	    			// are written as boolean true and skipped.
	    			jp = themeHelper.getPref(key);
	    		}
	    		catch (Exception e) {
	    			// not a theme-able key, so treat it as an internal (boolean) setting
			        try {
		        		sped.putBoolean(key, true);
			        }					                	
			        catch (Exception e2) {}
			        
	    			continue;
	    		}
	    		
                if (pref instanceof Integer) {
                	int val = (Integer)pref;
                	if (val != jp.getDefInt())
                		sped.putInt(key, val);
                }
                else if (pref instanceof String) {
                	// Colour strings (type 2) are skipped when keepColors is set. Other strings
                	// are passed through handlePref, with the randomTextures flag, before being
                	// written.
                	if (jp.getType() != 2 || !keepColors) {
	                	String val = (String)pref;
	            		Logger.w("TAG", key + ", " + val + ", " + jp.getDefString());
                		if (!val.equals(jp.getDefString())) {
                			val = themeHelper.handlePref(jp, val, randomTextures);
                			
                			sped.putString(key, val);
                		}
                	}
                }
                else if (pref instanceof Boolean) {
                	boolean val = (Boolean)pref;
                	Logger.w("TAG", key + ", " + val + ", " + jp.getDefBool());
                	if (val != jp.getDefBool())
                		sped.putBoolean(key, val);
                }
                else {
                	// Values that are not Integer, String or Boolean are logged and not copied.
                	Logger.e("TAG", "** couldn't copy " + key + ": " + pref.toString() + " (" +
	                		pref.getClass().toString() + ")");
                }}    		
    	}
	}
    
    /**
     * Logs one constant-style line for a theme. The title is upper-cased, spaces and apostrophes
     * become '_' and dots are dropped. For example, "Ocean's Mist 2.0" with i = 305 and version 3
     * gives OCEAN_S_MIST_20("CPX0000000000305", "Ocean's Mist 2.0", 3),
     */
    public void exportTitleToFile(Theme theme, int i) {
		
    	String title = theme.title;
		title = title.toUpperCase(Locale.US).replace(" ", "_").replace("'", "_").replace(".", "");
		// The number is zero-padded to 13 digits after "CPX".
		String name = String.format(Locale.US, "CPX%013d", i);

		exportLog(title + "(\"" + name + "\", \"" + theme.title + "\", " + mSh.getThemeVersion() + "),");

	}
        
    /**
     * Logs a switch-case block of sped.put calls that would rebuild this theme, listing only
     * save-with-theme keys whose values differ from their defaults. Any exception abandons the
     * block with a toast, so its closing lines are not logged.
     */
    public void exportToFile(Theme theme) {
    	
    	String title = theme.title;
		title = title.toUpperCase(Locale.US).replace(" ", "_").replace("'", "_").replace(".", "");

		exportLog(" // " + theme.title);
		exportLog(" case " + title + ":");
		exportLog(" {");
        SharedPreferences baseSprefs;
		try {
			baseSprefs = this.getSharedPreferences(theme.file, Context.MODE_PRIVATE);

	        Map<String,?> prefs = baseSprefs.getAll();
	    		    
	    	Iterator<?> it = prefs.keySet().iterator();
	    	while (it.hasNext()) {
	    		String key = (String)it.next();
	    		if (!key.equals("lockdown") && !key.equals("ignore")) {
		    		Object pref = prefs.get(key);
		    		IJokoPref jp = null;
		    		try {
		    			jp = mSh.getPref(key);
		    		}
		    		catch (Exception e) {
		    			// not a theme-able key, so treat it as an internal (boolean) setting
				        try {
			        		// For a key that is not a theme pref, a Boolean true is logged as a
			        		// putBoolean line. A false value or a non-Boolean value (the cast
			        		// throws and is caught) logs nothing.
			        		boolean val = (Boolean)pref;
			        		if (val) {
				        		exportLog(" sped.putBoolean(\"" + key + "\", true);");
			        		}
				        }					                	
				        catch (Exception e2) {}
				        
		    			continue;
		    		}
		    		// Keys not saved with themes are left out of the export entirely.
		    		if (!jp.getSaveWithTheme()) continue;
		    		
		    		String className = "";
		    		boolean putBack = false;
	                
	                Logger.e(ThemeManagerBase.EXPORT_TAG, "copying " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
	                if (pref instanceof Integer) {
	                	int val = (Integer)pref;
	                	Logger.w(ThemeManagerBase.EXPORT_TAG, key + ", " + val + ", " + jp.getDefInt());
	                	if (val != jp.getDefInt()) {
	                		className = "Int";
	                		putBack = true;
	                	}
	                }
	                else if (pref instanceof String) {
	                	String val = (String)pref;
	            		Logger.w(ThemeManagerBase.EXPORT_TAG, key + ", " + val + ", " + jp.getDefString());
	                	if (!val.equals(jp.getDefString())) {
	                		className = "String";
	                		putBack = true;
	                	}
	                }
	                else if (pref instanceof Boolean) {
	                	boolean val = (Boolean)pref;
	                	Logger.w(ThemeManagerBase.EXPORT_TAG, key + ", " + val + ", " + jp.getDefBool());
	                	if (val != jp.getDefBool()) {
	                		className = "Boolean";
	                		putBack = true;
	                	}
	                }
	                else {
				        exportLog("couldn't copy " + key + ": " + pref.toString() + " (" +
		                		pref.getClass().toString() + ")");
		            }
	    			
	    			if (putBack) {
	    				String strVal = pref.toString();
	                	// String values are wrapped in double quotes so the logged line reads as a
	                	// literal. For example, key "bg" with value abc becomes
	                	// sped.putString("bg", "abc");
	                	if (pref instanceof String) strVal = '"' + strVal + '"';
	        			exportLog(" sped.put" + className + "(\"" + key + "\", " + strVal + ");");
	    			}
	    		}
	    	}
	        
			exportLog(" break;");
			exportLog(" }");
		} catch (Exception e) {
			Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
			Logger.e(ThemeManagerBase.EXPORT_TAG, "### Whoops", e);
		}
    	
    }
	
	private static final String EXPORT_TAG = "EXPORT";
	/**
	 * All export output goes to the platform log under the EXPORT tag, prefixed with "### ".
	 */
	private void exportLog(String stuff) {
		Log.i(ThemeManagerBase.EXPORT_TAG, "### " + stuff);
	}
	
    /**
     * Position of the last long-pressed tile. It is set in onContextItemSelected and read later by
     * the dialog callbacks that call replaceWithCurrent and deleteSingleConfirm.
     */
    private int clickPosition = -1;
    
    /**
     * Keeps the title, deletes the old theme, then saves the live settings under that title with a
     * new CPX file name.
     */
    public void replaceWithCurrent() {
    	Theme prof = items.get(clickPosition);
        String profileName = prof.title;

		deleteSingleConfirm();	        				
		
		createWithName(profileName);
    }
    
    /**
     * Removes the tile at clickPosition through the library, passing whether the mine view is
     * showing.
     */
    public void deleteSingleConfirm() {
    	Theme theme = items.get(clickPosition);
        if (mViewTypeMine || mIsOnlineAvailable) {
        	mThemeLibrary.deleteTheme(theme, mViewTypeMine);
        }
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cleared first, then set from the menu info.
		clickPosition = -1;

	    AdapterView.AdapterContextMenuInfo info =
		            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    clickPosition = info.position;

	    // position 0 is reserved for the current theme
        Theme theme;
        // In the mine view, position 0 is the "Current" tile, which has no stored theme, so theme
        // stays null.
        if (mViewTypeMine && clickPosition == 0) {
        	theme = null;
        }
        else {
    	    theme = items.get(clickPosition);
        }
	    
		switch (item.getItemId()) {
	        case APPLY_COLOR_ID:
	        	setProfileAndExit(theme);
	            return true;
	        case EXPORT_ID:
	    		ShareManager.shareTheme(this, theme, false);
	            return true;
	        case EXPORT_NEW_ID:
	        	// Sharing online needs a signed-in account. Otherwise the sign-in dialog opens,
	        	// and the share is not retried afterwards.
	        	if (mIsOnlineAvailable) {
	        	
		        	// share online
		    		if (mThemeLibrary.getLoggedIn()) {
		            	mThemeLibrary.shareTheme(theme, this);
		        	}
		        	else {
		        		showSignInDialog();
		        	}
	        	}
	            return true;
	        case DELETE_ID:
	        	{
	        		// The same dialog serves hiding default themes and deleting user themes, with
	        		// wording chosen by getIsDefault().
	        		String title = theme.getIsDefault() ? "Hide" : "Delete";
	        		String action = theme.getIsDefault() ? "hide" : "delete";
	        		
	    			// display a dialog, to confirm
	    			new AlertDialog.Builder(this)
	    				.setIcon(android.R.drawable.ic_dialog_alert)
	    				.setTitle(title + " '" + theme.title + "'")
	    				.setMessage("Are you sure you want to " + action + " this theme?")
	    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    		    			deleteSingleConfirm();
	    					}
	
	    				})
	    				.setNegativeButton("No", null)
	    				.show();
	        	}
	        	return true;
	        case REPLACE_ID:
	        	{
	    			// display a dialog, to confirm
	    			new AlertDialog.Builder(this)
	    				.setIcon(android.R.drawable.ic_dialog_alert)
	    				.setTitle("Replace '" + theme.title + "'")
	    				.setMessage("Are you sure you want to replace this theme with the current settings?")
	    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    		    			replaceWithCurrent();
	    					}
	
	    				})
	    				.setNegativeButton("No", null)
	    				.show();
	        	}
	            return true;
	        case MENU_ID_REFRESH_THUMBNAIL:
	        	// Regenerates the thumbnail for this one theme through the adapter.
	        	adapter.refreshThumbnail(theme);
	            return true;
	        case ID_ONLINE_SAVE_ONLY:
            	//save online
            	mThemeLibrary.keepOnlineTheme(theme);
		        Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
            	return true;
	        case ID_ONLINE_USE_ONLY:
            	//use, but not save, online
		        setProfileAndExit(theme);
		        Toast.makeText(this, "Theme applied", Toast.LENGTH_SHORT).show();
            	return true;
	        case ID_ONLINE_COPY_THEME_LINK:
	    		// The true flag asks ShareManager for the link form, which is copied to the
	    		// clipboard according to the menu text.
	    		ShareManager.shareTheme(this, theme, true);
	            return true;
	        }
	
	        return super.onContextItemSelected(item);
	}

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {

		// Outside choose mode, pro users get account and library-management items, and everyone
		// gets the community link. Choose mode offers only Select All and Select None.
		if (!mChooseThemesMode) {
			if (mIsPro) {
		    	if (mIsOnlineAvailable) {
					MenuItem signIn = menu.add(0, ID_SIGN_IN, 1, "Account");
					// Showing the item in the action bar needs API 11 or later. On older versions
					// it stays in the overflow menu.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						signIn.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
		    	}
				
				menu.add(0, DELETE_ALL_ID, 3, "Delete all themes")
				.setIcon(android.R.drawable.ic_menu_delete);
		        menu.add(0, RESTORE_FACTORY_ID, 4, "Restore defaults")
		        .setIcon(android.R.drawable.ic_menu_add);
		        menu.add(0, ID_IMPORT, 5, "Import theme");
		        menu.add(0, ID_BACKUP_THEMES, 6, "Backup themes to file");
		        menu.add(0, ID_RESTORE_THEMES, 7, "Restore themes from file");				
			}

			menu.add(0, ID_COMMUNITY, 8, getCommunityName() + " Community");
		}
		else {
			menu.add(0, ID_SELECT_ALL, 5, "Select All");
	        menu.add(0, ID_SELECT_NONE, 6, "Select None");
		}

        return true;
    }
	
	/**
	 * Ids not listed here return false without calling the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

	    switch (item.getItemId()) {
        case DELETE_ALL_ID:
			// display a dialog, to confirm
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete All Themes")
				.setMessage("Are you sure you want to delete all themes forever?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
        				Toast.makeText(ThemeManagerBase.this, "Deleting all...", Toast.LENGTH_SHORT).show();	        				
        				mThemeLibrary.deleteAllThemes();
					}

				})
				.setNegativeButton("No", null)
				.show();
        	return true;
        case RESTORE_FACTORY_ID:
        	Toast.makeText(this, "Restoring defaults...", Toast.LENGTH_SHORT).show();
        	mThemeLibrary.restoreDefaults();
        	return handled;
        case ID_IMPORT:
        	requestImportActivity();
            return handled;
        case ID_COMMUNITY:
        	{
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		// The community link from the subclass is opened in a new task.
	    		i.setData(Uri.parse(getCommunityLink()));
	    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(i);
        	}
            return handled;
        case ID_BACKUP_THEMES:
        	Toast.makeText(this, "Backing up custom themes...", Toast.LENGTH_SHORT).show();	        				
        	// Asks the library to export themes to a new timestamped file in the backup folder.
        	mThemeLibrary.requestExportThemesToFile(getThemeBackupFile());
        	return handled;
        case ID_RESTORE_THEMES:
        	restoreThemes();
        	return handled;
        case ID_SELECT_ALL:
        	// Select All empties the blacklist so every theme can be picked. Select None
        	// blacklists every listed theme's key.
        	massSelect(true);
        	return handled;
        case ID_SELECT_NONE:
        	massSelect(false);
        	return handled;
        case ID_SIGN_IN:
        	if (mIsOnlineAvailable) {

		    	// When the service is disabled, the library's message is shown, or a fixed
		    	// fallback when that message is empty.
		    	if (mThemeLibrary.getEnabled()) {
	        		if (mThemeLibrary.getLoggedIn()) {
	        			showAccountDialog();
	        		}
	        		else {
			        	showSignInDialog();
	        		}
		    	}
		    	else {
		    		String msg = mThemeLibrary.getDisabledMessage();
		    		if (TextUtils.isEmpty(msg)) msg = "Online services are temporarily disabled";
		        	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		    	}
        	}
            return handled;
        }

	    return false;
	}


	/**
	 * The email is trimmed and lower-cased before login. The password is passed as typed.
	 * "Register" swaps to the registration dialog.
	 */
	private void showSignInDialog() {
		if (mIsOnlineAvailable) {
			LayoutInflater inflater = getLayoutInflater();
	        final View dialoglayout = inflater.inflate(R.layout.sign_in_layout, null);
	        final EditText email = (EditText) dialoglayout.findViewById(R.id.sign_in_email);
	        final EditText password = (EditText) dialoglayout.findViewById(R.id.sign_in_password);
	
	        Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Sign in with email");
	        builder.setView(dialoglayout);
	        builder.setCancelable(true);
	        builder.setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	               		String emailText = email.getText().toString().toLowerCase().trim();
	                    String passwordText = password.getText().toString();
	                    mThemeLibrary.login(emailText, passwordText);
	                   }
	               });
	        builder.setNeutralButton("Register", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        showRegisterDialog();
	                   }
	               });
	        builder.show();
		}
	}

	/**
	 * Collects name, email, password and confirmation and hands all four to createUser. The email
	 * is trimmed and lower-cased, and the name is trimmed.
	 */
	private void showRegisterDialog() {
		LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.register_layout, null);
        final EditText name = (EditText) dialoglayout.findViewById(R.id.sign_in_name);
        final EditText email = (EditText) dialoglayout.findViewById(R.id.sign_in_email);
        final EditText password = (EditText) dialoglayout.findViewById(R.id.sign_in_password);
        final EditText confirm = (EditText) dialoglayout.findViewById(R.id.sign_in_confirm);

        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Register with email");
        builder.setView(dialoglayout);
        builder.setCancelable(true);
        builder.setPositiveButton("Create Account", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	               		String emailText = email.getText().toString().toLowerCase().trim();
	                    String passwordText = password.getText().toString();
	                    String confirmText = confirm.getText().toString();
	                    String nameText = name.getText().toString().trim();
	                    mThemeLibrary.createUser(emailText, passwordText, confirmText, nameText);
                   }
               });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        builder.show();
	}

	/**
	 * Shows the signed-in display name and email, with a button that logs out through the library.
	 */
	private void showAccountDialog() {
		if (mIsOnlineAvailable) {

			String message = "You are signed in as '" + mThemeLibrary.getDisplayName() + " - " + mThemeLibrary.getEmail() + "'"; 

	        Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Account Information");
	        builder.setMessage(message);
	        builder.setCancelable(true);
	        builder.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   mThemeLibrary.logout();
	                   }
	               });
	        builder.show();
		}
	}

	/**
	 * Finds backup files in the backup folder. None, or a failed lookup, sets an error tip (shown
	 * in the error colour). One file is imported directly. With several, the user picks from a
	 * list.
	 */
	private void restoreThemes() {
    	Logger.i(TAG, "IMP restoreThemes");
    	
    	File[] list = null;
		try {
			list = getThemeRestoreFiles();
    	}
    	catch (Exception e) {}

		if (list == null || list.length == 0) {
        	setTipText("Error - couldn't find backup file at /sdcard/Download/" + mBackupName + "/backup_xxxx.txt");
			return;
		}
    	else if (list.length == 1) {
			File file = list[0];
	    	Logger.i(TAG, "IMP    picked file " + file.getName());
			Toast.makeText(this, "Restoring from backup...", Toast.LENGTH_SHORT).show();
        	mThemeLibrary.importThemes(file);
    	}
    	else {
    		// allow user to pick backup file
    		final int length = list.length;
    		final String[] fileItems = new String[length];
    		for (int i = 0 ; i < length ; i++) {
    			// Names are listed in reverse of the array from listFiles. For length 3, entries
    			// 0, 1 and 2 show list[2], list[1] and list[0].
    			fileItems[i] = list[length - i - 1].getName();
    		}
    		
	        final Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Choose backup");
	        final File[] listf = list;
	        OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	// The picked name is matched back to its File by name, not by index, because
                	// the display order is reversed.
                	String pick = fileItems[item];
                	for (int i = 0 ; i < length ; i++) {
                		File f = listf[i];
                		if (pick.equals(f.getName())) {
            				Toast.makeText(ThemeManagerBase.this, "Restoring from backup...", Toast.LENGTH_SHORT).show();
                        	mThemeLibrary.importThemes(f);
                			break;
                		}
                	}
                }
            };
            builder.setItems(fileItems, listener);
	        
	        builder.setCancelable(true);

	        // The chooser is created and shown through runOnUiThread.
	        runOnUiThread(new Runnable() {
				@Override
				public void run() {
			        AlertDialog alert = builder.create();
			        alert.show();
				}
			});
    	}
	}
	
	/**
	 * Public entry used by onThemeError and by restoreThemes. The update itself is posted to the
	 * UI thread.
	 */
	public void setTipText(final String msg) {
		setTipTextImpl(msg);
	}

	private void setTipTextImpl(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty message hides the bar. Text starting with "Error" is shown in red-pink,
				// text starting with "Notice" in blue, and anything else in grey.
				boolean empty = TextUtils.isEmpty(msg);
				mTip.setVisibility(empty ? View.GONE : View.VISIBLE);
				int frontColor = 0xffaaaaaa;
				if (!empty && msg.startsWith("Error")) frontColor = 0xffff6683;
				else if (!empty && msg.startsWith("Notice")) frontColor = 0xff33aaff;
				mTip.setTextColor(frontColor);
				mTip.setText(msg);
			}
		});
	}
	
    /**
     * Creates the backup folder under Downloads if needed and returns a new file such as
     * theme_backup_<yyyy-MM-dd_HH-mm-ss>_1.txt. Any exception yields null.
     */
    private File getThemeBackupFile() {
    	File file = null;
		try
		{ 
	        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		     File dir = new File (sdCard.getAbsolutePath() + "/" + mBackupName);
		     dir.mkdirs(); 
		     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
		     String suffix = sdf.format(new Date());
		     // The counter is pre-incremented, so the first backup in a process gets suffix _1.
		     String fileName = THEME_BACKUP_NAME + "_" + suffix + "_" + ++backupCount + THEME_BACKUP_EXT;
		     file = new File(dir, fileName);
		 }
		 catch(Exception e)
		 {}
		 
		return file;
	}

	/**
	 * Lists files in the backup folder whose names contain either backup base name and ".txt"
	 * anywhere. It returns null when the folder is missing or is not a directory.
	 */
	private File[] getThemeRestoreFiles() {
    	Logger.w(TAG, "IMP getThemeRestoreFile");
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	     File dir = new File (sdCard.getAbsolutePath() + "/" + mBackupName);
	     File[] files = null;
	     if (dir != null && dir.exists() && dir.isDirectory()) {
	    	    // filter by name
	    	    FilenameFilter fnf = new FilenameFilter() {
	    	        public boolean accept(File dir, String filename) {
	    	            return 
	    	        		(filename.contains(THEME_BACKUP_NAME) ||
	    	        				filename.contains(THEME_BACKUP_NAME_OLD)) &&
	    	        					filename.contains(THEME_BACKUP_EXT);
	    	        }
	    	    };
	    	    files = dir.listFiles (fnf);
	    	}
	    	else {
		    	Logger.i(TAG, "IMP   dir null or not exists!");
	    	}

		return files;
	}

	/**
	 * Makes one backup on the first launch. Only the presence of the key is checked, and it is
	 * written after the export is requested.
	 */
	private void handleOneTimeBackup() {
		// backup on first launch
		SharedPreferences prefsLocal = ThemeLibrary.getLocalPrefs(mSh.c);
		String handledPref = "THEME_SINGLE_BACKUP_HANDLED_2";
		if (!prefsLocal.contains(handledPref)) {
			mThemeLibrary.requestExportThemesToFile(getThemeBackupFile());
			prefsLocal.edit().putBoolean(handledPref, true).commit();
		}
	}

	/**
	 * Applies a random non-blacklisted theme into the default prefs without an activity. If the
	 * library returns no theme, nothing changes.
	 */
	public static void randomizeTheme(ThemeHelper themeHelper, boolean keepColors, boolean randomTextures) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(themeHelper.c);
    	SharedPreferences prefsLocal = ThemeLibrary.getLocalPrefs(themeHelper.c);
    	
    	HashSet<String> themeBlacklist = new HashSet<String>();
    	// The blacklist is read fresh from local prefs each time, so choices saved by onPause
    	// apply here.
    	loadBlacklist(prefsLocal, themeBlacklist);
    	
		Theme theme = JokoApplication.getThemeLibrary().getRandomThemeProfile(themeBlacklist);
		
		if (theme != null) {
			setProfileAndExitImpl(themeHelper, null, prefs, theme, keepColors, randomTextures);
		}
	}    	

	public static void randomizeThemeMuzei(SharedPreferences destPrefs, RandomThemeRunnable rt, boolean randomColors, boolean randomTextures, boolean randomThemes, boolean keepThemeColors) {
        // Theme randomization runs only when randomThemes is set. doRandomizeMuzei runs afterwards
        // in every case.
        if (randomThemes) {
			ThemeHelper themeHelper = rt.getThemeHelper();
			randomizeTheme(themeHelper, !keepThemeColors, randomTextures);
        }

		IRandomizeActivity.doRandomizeMuzei(rt, randomColors, randomTextures);
	}
    	
    @Override
    protected void onPause() {
    	super.onPause();
    	// In choose mode the blacklist is saved as each key followed by ';'. For example {"a","b"}
    	// becomes "a;b;" (set order not fixed). Any blacklist changes since the last save are lost
    	// if this does not run.
    	if (mChooseThemesMode) {
	    	String blacklist = "";
	    	synchronized (mThemeBlacklist) {
	            Iterator<String> it = mThemeBlacklist.iterator();
	            while (it.hasNext()) {
	            	blacklist += it.next() + ";";
	            }
			}
	    	Editor sped = ThemeLibrary.getLocalPrefs(this).edit();
	    	sped.putString(THEME_BLACKLIST, blacklist);
	    	sped.commit();
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Registered only while started, so onThemeUpdate and onThemeError arrive only between
    	// onStart and onStop.
    	mThemeLibrary.addThemeListener(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	mThemeLibrary.removeThemeListener(this);
    }
    
    /**
     * Outside choose mode the blacklist is left empty.
     */
    protected void loadBlacklistImpl() {
    	if (mChooseThemesMode) loadBlacklist(ThemeLibrary.getLocalPrefs(this), mThemeBlacklist);
    }
    	
    /**
     * Adds the stored keys to the given set without clearing it first. split drops the trailing
     * empty token, so "a;b;" gives "a" and "b", and an empty string adds nothing.
     */
    public static void loadBlacklist(SharedPreferences prefsLocal, HashSet<String> themeBlacklist) {
    	String blacklist = prefsLocal.getString(THEME_BLACKLIST, "");
    	if (!TextUtils.isEmpty(blacklist)) {
    		String[] tokens = blacklist.split(";");
		    if (tokens.length != 0) {
		    	synchronized (themeBlacklist) {
			    	for (String s : tokens) themeBlacklist.add(s);
			    }
		    }
    	}
    }
    
    /**
     * Both branches hold the blacklist lock while changing the set, and the grid is refreshed once
     * afterwards.
     */
    private void massSelect(boolean all) {
    	synchronized (mThemeBlacklist) {
    		if (all) {
    			mThemeBlacklist.clear();
    		}
    		else {
	            Iterator<Theme> it = items.iterator();
	            while (it.hasNext()) {
	            	Theme theme = it.next();
	            	mThemeBlacklist.add(theme.getKey());
	            }
    		}
    	}
    	adapter.notifyDataSetChanged();
	}

	/**
	 * Imports shared theme text. Old-style data is decoded straight into prefs, and those prefs
	 * are returned. New-style data only asks the library to fetch the theme by id, and null is
	 * returned. Anything else shows an import error and returns null.
	 */
	public static SharedPreferences applyImportTheme(ThemeHelper themeHelper, String data, SharedPreferences prefs) {
		SharedPreferences ret = null;

		String exportPrefix = ShareManager.getExportPrefix(themeHelper.c);
		String exportPrefixOld = ShareManager.getExportPrefixOld(themeHelper.c);
		ThemeLibrary themeLibrary = JokoApplication.getThemeLibrary();
		
		// The old prefix is checked first, so text containing both prefixes is treated as
		// old-style.
		if (data.indexOf(exportPrefixOld) != -1) {
			// import old-style theme
			data = data.substring(exportPrefixOld.length());
		
	    	SharedPreferences sp = (prefs == null ? PreferenceManager.getDefaultSharedPreferences(themeHelper.c) : prefs);
			Editor sped = sp.edit();
	        sped.putBoolean("lockdown", true);
	        sped.commit();

			// Save-with-theme keys are cleared, under lockdown, before decoding, so the imported
			// theme starts from defaults.
			for (IJokoPref pref : themeHelper.getPrefs()) {
				if (pref.getSaveWithTheme()) {
		        	sped.remove(pref.getName());
				}
			}

			try {
		    	Logger.i("IMPORT", " data " + data);
		    	// "%23" sequences are turned back into '#' before decoding. A decode exception
		    	// shows a toast, but the edit time and lockdown reset are still committed.
		    	applyFromEncode(themeHelper, data.replaceAll("%23", "#"), sped);
	        	if (themeHelper.c != null)
	        		Toast.makeText(themeHelper.c, "Import successful!", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
		        if (themeHelper.c != null)
		        	Toast.makeText(themeHelper.c, "Import error", Toast.LENGTH_SHORT).show();
			    Logger.e("IMPORT", "Import error", e);
	        }
			sped.putLong(ThemeManagerBase.PREF_LAST_EDIT_TIME, System.currentTimeMillis());
			sped.putBoolean("lockdown", false);
			sped.commit();
			
			ret = sp;
		}
		else if (data.indexOf(exportPrefix) != -1) {
			// import new-style theme
			if (themeLibrary.isOnlineAvailable()) {
				// Everything after the prefix length is taken as the online theme id.
				String themeId = data.substring(exportPrefix.length());
				themeLibrary.getTheme(themeId);
			}
		}
		else {
			if (themeHelper.c != null)
	        	Toast.makeText(themeHelper.c, "Import error", Toast.LENGTH_SHORT).show();
		    Logger.e("IMPORT", "Import error");
		}
		
		return ret;
    }
    
    /**
     * Convenience overload that never keeps local colours.
     */
    public static void applyFromEncode(ThemeHelper themeHelper, String data, Editor sped) {
		applyFromEncode(themeHelper, data, sped, false);
	}

	/**
	 * The data is '*'-separated entries of name~value. The first non-empty entry is a version
	 * number, which is parsed and then unused. For example, "3*bg~abc*speed~5" sets bg to "abc"
	 * and, if speed has type 0, stores the int 5.
	 */
	public static void applyFromEncode(ThemeHelper themeHelper, String data, Editor sped, boolean keepColors) {
		Logger.i("IMPORT", "applyImportTheme " + data);
    	String[] prefPairStrings = data.split("\\*");
    	int version = -1;
		for (String prefPairString : prefPairStrings) {
        	Logger.i("IMPORT", " prefPairString " + prefPairString);
			if (TextUtils.isEmpty(prefPairString)) continue;
			// The -1 limit keeps a trailing empty value, so "bg~" gives the empty string. An entry
			// with no '~' has no second element, and reading it throws.
			String[] prefPair = prefPairString.split("\\~", -1);
    		String prefName = prefPair[0];
        	Logger.i("IMPORT", "   prefName " + prefName);
    		if (version == -1) {
    			// A non-numeric version, or a non-numeric type-0 value below, throws
    			// NumberFormatException to the caller.
    			version = Integer.parseInt(prefName);
            	Logger.i("IMPORT", "     version " + version);
    			continue;
    		}
    		String prefVal = prefPair[1];
        	Logger.i("IMPORT", "   prefString " + prefVal);
    		
    		IJokoPref pref = themeHelper.getPref(prefName);

    		pref = null;
		    try {
	    		pref = themeHelper.getPref(prefName);
		    }
		    catch (Exception e) {}

	        // Names that are not theme prefs are written as boolean true, matching
	        // applyFromPrefFile.
	        if (pref == null) {
		        try {
	        		sped.putBoolean(prefName, true);
		        }					                	
		        catch (Exception e2) {}
	    		continue;
	    	}
			
        	Logger.i("IMPORT", "   pref " + pref);
			if (pref.getSaveWithTheme()) {
				// do not import locally-tracked colors (type 2)
				if (pref.getType() != 2  || !keepColors) {
					// Types 1, 2 and 4 are written as strings and type 3 as a parsed boolean.
					// Types not listed are skipped.
					switch (pref.getType()) {
	            	case 0: {
	                	int val = Integer.parseInt(prefVal);
	            		sped.putInt(pref.getName(), val);
	            		break;
	            	}
					case 1:
	            	case 2:
					case 4:
					{
	            		sped.putString(pref.getName(), prefVal);
	            		break;
					}
					case 3: {
						boolean val = Boolean.parseBoolean(prefVal);
						sped.putBoolean(pref.getName(), val);
		        		break;
					}
					}
				}
    		}
		}
	}

	/**
	 * The argument is not used. The list is rebuilt from the library. The online view shows online
	 * themes with no Current tile, and the mine view puts Current first unless in choose mode.
	 */
	@Override
	public void onThemeUpdate(ArrayList<Theme> themes) {
		items.clear();

		if (!mViewTypeMine && mIsOnlineAvailable) {
			TreeSet<Theme> ts = mThemeLibrary.getOnlineThemes();
	        Iterator<Theme> it = ts.iterator();
	        while (it.hasNext()) {
	    		Theme theme = it.next();
	    		items.add(theme);
	        }
		}
		else {
			if (!mChooseThemesMode) items.add(mCurrentTheme);
			
			TreeSet<Theme> ts = mThemeLibrary.getThemes();
	        Iterator<Theme> it = ts.iterator();
	        while (it.hasNext()) {
	    		Theme theme = it.next();
	    		items.add(theme);
	        }
		}
        
        sort();
	}

	@Override
	public void onThemeError(String errorMsg) {
		setTipText(errorMsg);
	}

    /**
     * Any RESULT_OK from a child activity refreshes the grid, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
        	sort();
        }
    }
}
