/*
 * Keeps an in-memory map of visible themes merged from a private list, a default list and a
 * hidden-defaults list, and fans changes out to registered ThemeListener objects. Each list
 * reports back through onThemeUpdate, which rebuilds the map under its own lock and schedules a
 * single delayed broadcast so that bursts of updates collapse into one. Delete-all,
 * restore-defaults, backup and restore run as tasks on a three-thread scheduled executor and
 * report progress through setTipText. Backups are text lines of file name, title and exported
 * encoding joined by "|". init must follow the constructor before any list is used, and shutdown
 * stops the lists and the executor.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.R;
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
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ThemeLibrary implements ThemeListener {
    /**
     * Separates the three fields of each backup line; import escapes it before splitting because
     * split takes a regex, where a bare "|" means alternation.
     */
    private static final String EXPORT_DELIM = "|";
	private static final String TAG = ThemeLibrary.class.getSimpleName();
	private Context mContext;
	
	/**
	 * Holds private, default and hidden lists in that order, so start and shutdown are applied to
	 * each in that sequence.
	 */
	private ArrayList<ThemeList> lists;
	private PrivateThemeList privateThemes;
	private DefaultThemeList defaultThemes;
	/**
	 * Records which default themes are hidden; default themes are never removed, only filtered out
	 * of mThemes.
	 */
	private HiddenDefaultList hiddenThemes;
	
	private ThemeHelper themeHelper;
	
	/**
	 * Opened on "LOCAL_PREFS", a different preferences file from the "THEME_PREFS_LOCAL" file held
	 * in mPrefsLocal.
	 */
	SharedPreferences localPrefs = null;
	
	private boolean mEnableWrites = true;
	private String mDisableMessage;
	
	/**
	 * Keyed by Theme.getKey(); private themes go in first, so a default theme with the same key
	 * replaces the private entry. getThemes, onThemeUpdate and getRandomThemeProfile lock on this
	 * map while reading or rebuilding it.
	 */
	HashMap<String, Theme> mThemes = new HashMap<String, Theme>();
	
	/**
	 * Copy-on-write lets listeners be added or removed while a broadcast iterates, including
	 * broadcasts run on executor threads.
	 */
	List<ThemeListener> themeListeners = new CopyOnWriteArrayList<ThemeListener>();

	/**
	 * Non-null while a broadcast is scheduled but not yet run; onThemeUpdate checks it so that
	 * only one is ever pending.
	 */
	private ScheduledFuture<?> delayedBroadcast;

	private ThemeHelper mThemeHelper;
	
	/**
	 * Only opens preferences, the executor and the backup folder name; the theme lists are created
	 * in init, so list-backed methods must not be called before init.
	 */
	public ThemeLibrary(Context context, ThemeHelper themeHelper) {
		mContext = context;
		mPrefsLocal = getLocalPrefs(mContext);
		this.themeHelper = themeHelper;
		mThemeHelper = themeHelper;
		localPrefs = context.getSharedPreferences("LOCAL_PREFS", Context.MODE_PRIVATE);
		mExec = Executors.newScheduledThreadPool(3);
		mBackupName = mContext.getString(R.string.BackupDir);
	}
	
	/**
	 * The lists are started before handleThemeTransfer and restoreMaxThemeIndex because both read
	 * privateThemes, and the transfer checks uniqueness against mThemes.
	 */
	public void init() {
		privateThemes = new PrivateThemeList(mContext, this);
		defaultThemes = new DefaultThemeList(mContext, this, themeHelper);
		hiddenThemes = new HiddenDefaultList(mContext, this);
		lists = new ArrayList<ThemeList>();
		lists.add(privateThemes);
		lists.add(defaultThemes);
		lists.add(hiddenThemes);
		
		for (ThemeList list : lists) {
			list.start();
		}
		handleThemeTransfer();
		restoreMaxThemeIndex();
	}
	
	public void shutdown() {
		for(ThemeList list : lists) {
			list.shutdown();
		}
		// shutdownNow interrupts running tasks and drops queued ones, including a broadcast still
		// waiting in its 1000 ms delay.
		mExec.shutdownNow();
	}

	public void getTheme(String key) {
		JokoApplication.throwOnlineException("");
	}

	/**
	 * The new listener gets an immediate onThemeUpdate so it can read the current state through
	 * getThemes without waiting for the next change.
	 */
	public void addThemeListener(ThemeListener themeListener) {
		themeListeners.add(themeListener);
		broadcastThemeUpdate(themeListener);
	}

	public void removeThemeListener(ThemeListener themeListener) {
		themeListeners.remove(themeListener);
	}

	private void broadcastThemeUpdate(ThemeListener themeListener) {
		if(themeListener != null) {
			// The argument is always null from this class; listeners obtain the themes themselves
			// through getThemes.
			themeListener.onThemeUpdate(null);
		}
	}
	private void broadcastThemeError(ThemeListener themeListener, String error) {
		if(themeListener != null) {
			themeListener.onThemeError(error);
		}
	}

	/**
	 * Returns a fresh snapshot sorted by Theme.sColorProfileComparator; because it is a TreeSet,
	 * two themes that comparator reports as equal appear only once.
	 */
	public TreeSet<Theme> getThemes() {
		TreeSet<Theme> list = new TreeSet<Theme>(Theme.sColorProfileComparator);
		synchronized (mThemes) {
			for (Theme theme : mThemes.values()) {
				list.add(theme);
			}
		}
		SystemClock.sleep(2);
		return list;
	}

	public TreeSet<Theme> getOnlineThemes() {
		JokoApplication.throwOnlineException("getOnlineThemes");
		return null;
	}

	private void broadcastThemeError(String errorMsg) {
		Logger.e(TAG, "FRB Error: "+errorMsg);
		for(ThemeListener listener : themeListeners) {
			broadcastThemeError(listener, errorMsg);
		}
	}
	
	/**
	 * Default themes are hidden rather than deleted, so restoreDefaults can bring them back;
	 * non-default themes go to the private list only when priv is true.
	 */
	public void deleteTheme(Theme current, boolean priv) {
		if(current.isDefault) {
			hiddenThemes.hideTheme(current);
		} else {
			if(priv) {
				privateThemes.deleteTheme(current);
			} else {
				JokoApplication.throwOnlineException("deleteTheme");
			}
		}
	}

	/**
	 * Returns at once; the work runs on the executor and its outcome arrives through setTipText or
	 * broadcastThemeError.
	 */
	public void deleteAllThemes() {
		performSynchTask(ThemeManagerBase.DELETE_ALL_ID);
	}

	private void broadcastThemeUpdate() {
		for(ThemeListener listener : themeListeners) {
			broadcastThemeUpdate(listener);
		}
	}

	/**
	 * For error "Delete themes" and reason "x" the message is "Error: Delete themes (x)", which is
	 * then logged with an "FRB Error: " prefix and sent to every listener.
	 */
	public void broadcastThemeError(String error, String reason) {
		String errorMsg = "Error: " + error + " (" + reason + ")";
		broadcastThemeError(errorMsg);
	}

	/**
	 * A default theme is returned unchanged and not persisted; any other theme is replaced by
	 * whatever privateThemes.saveTheme returns.
	 */
	public Theme saveTheme(Theme current) {
		Theme theme = current;
		if(current.isDefault == false) {
			theme = privateThemes.saveTheme(current);
		}
		return theme;
	}

	public void shareTheme(Theme theme, Activity dlg) {
		JokoApplication.throwOnlineException("shareTheme");
	}

	public void restoreDefaults() {
		performSynchTask(ThemeManagerBase.RESTORE_FACTORY_ID);
	}

	@Override
	public void onThemeUpdate(ArrayList<Theme> themeList) {
		synchronized (mThemes) {
			mThemes.clear();
			if(privateThemes != null) {
				for(Theme t : privateThemes.getList()) {
					if(t.deleted == false) {
						mThemes.put(t.getKey(), t);
					}
				}
			}
			if(defaultThemes != null) {
				for(Theme t : defaultThemes.getList()) {
					if(hiddenThemes.shouldIgnore(t) == false) {
						mThemes.put(t.getKey(), t);
					}
				}
			}
		}
		SystemClock.sleep(2);

		// Don't overwhelm downstream listeners with many many onThemeUpdate events.
		if(delayedBroadcast == null) {
			// For example, twenty updates within a second schedule one task, which fires 1000 ms
			// after the first of them.
			delayedBroadcast = mExec.schedule(broadcastTask, 1000, TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * Runs on an executor thread, so listeners receive the batched onThemeUpdate off the thread
	 * that reported the change.
	 */
	Runnable broadcastTask = new Runnable() {
		@Override
		public void run() {
			// Cleared before the broadcast, so an update arriving during it schedules another.
			delayedBroadcast = null;
			ThemeLibrary.this.broadcastThemeUpdate();
		}
	};

	/**
	 * Returns null when mThemes is empty, when every key is in ignored, or when no candidate
	 * passes the checks in the loop; exceptions are logged and also yield null.
	 */
	public Theme getRandomThemeProfile(HashSet<String> ignored) {
		boolean proUser = Util.isPro(mThemeHelper.c);
		Theme themeResult = null;
		try {
			Random r = new Random();

			// Create a list of allowed themes so we can select one
			int totalThemes = mThemes.size();
			if (totalThemes == 0) {
				return null;
			}

			ArrayList<Theme> allowedThemes = new ArrayList<Theme>();
			synchronized (mThemes) {
				for (Theme t : mThemes.values()) {
					if (!ignored.contains(t.getKey())) {
						allowedThemes.add(t);
					}
				}
			}
			int allowedThemeSize = allowedThemes.size();
			if(allowedThemeSize == 0) {
				return null;
			}
			int randomSelection = r.nextInt(allowedThemeSize);
				// From the random index on, themes are tried, wrapping around, until one qualifies
				for (int themei = 0; themei < allowedThemeSize; themei++) {
					// With five allowed themes and randomSelection 3, the indexes visited are 3,
					// 4, 0, 1, 2.
					Theme t = allowedThemes.get((randomSelection + themei) % allowedThemeSize);
					String themeName = t.getKey();

				// Because the previous pick is skipped, a call where the previous pick is the only
				// theme that qualifies returns null.
				if(TextUtils.equals(themeName, mLastRandomThemeName)) {
					continue;
				}
				// Only themes whose file contains "CPX" are eligible for random selection.
				if(t.getFile().indexOf("CPX") == -1) {
					continue;
				}
	
					if(proUser == false && mThemeHelper.isProTheme(themeName) == true) {
						continue;
						// Theme is a pro theme and user isn't pro
					} else {
						themeResult = t;
						mLastRandomThemeName = themeName;
						break;
					}
				}

		} catch (Exception e) {
			Logger.e("TEST", "uhhhhh", e);
		}
		return themeResult;
	}
	/**
	 * Static, so the repeat check above applies across all ThemeLibrary instances in the process.
	 */
	private static String mLastRandomThemeName = null;

	private SharedPreferences mPrefsLocal = null;


	/**
	 * Highest N found in private titles of the form "Theme #N"; seeded by restoreMaxThemeIndex and
	 * raised by getNextThemeName.
	 */
	private int maxThemeIndex = 0;
	
	public static SharedPreferences getLocalPrefs(Context context) {
		return context.getSharedPreferences("THEME_PREFS_LOCAL", Context.MODE_PRIVATE);
	}

	/**
	 * Returns false for an empty name or when any theme in mThemes already has this file name.
	 */
	public boolean themeIsUnique(String fileName) {
		if(TextUtils.isEmpty(fileName)) {
			return false;
		}
		for(Theme theme : mThemes.values()) {
			String saved = theme.file;
			if(TextUtils.equals(fileName, saved)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For "Dark|abc" this returns "Dark"; a string without the delimiter is returned whole.
	 */
	private String getProfileName(String string) {
		int idx = string.indexOf(EXPORT_DELIM);
		if(idx != -1) {
			return string.substring(0, idx);
		}
		return string;
	}
	
	public static SharedPreferences getOldThemeListPrefs(Context context) {
		String listFileName = context.getString(R.string.theme_list_file);
		return context.getSharedPreferences(listFileName, Context.MODE_PRIVATE);
	}

	/**
	 * Builds the theme from the named preferences via ShareManager, then persists it through
	 * saveTheme(Theme), which stores it only when isDefault is false.
	 */
	public Theme saveTheme(String fileName, String title, SharedPreferences prefs, boolean isDefault) {
			
			Theme theme = createTheme(fileName, title);
			theme.isDefault = isDefault;
			theme.encode = ShareManager.getEncodeFromPrefs(mThemeHelper, prefs);
			saveTheme(theme);
			return theme;
		}

	public TreeSet<Theme> getThemesFromTransfer() {
		return themesFromTransfer;
	}

	/**
	 * One-time migration from the old theme-list preferences, guarded by the
	 * THEME_TRANSFER_HANDLED flag. The flag is committed even after an exception, so a failed
	 * migration is not retried. Each old key containing "CPX" that is not a default theme becomes
	 * a private theme titled with the part of its value before "|", with its encoding read from
	 * the preferences file named by the key.
	 */
	private void handleThemeTransfer() {
		String prefName = "THEME_TRANSFER_HANDLED";
		if(mPrefsLocal.contains(prefName) == false) {
			Logger.i("TEST", "handleThemeTransfer");
			SharedPreferences oldPrefs = getOldThemeListPrefs(mContext);
			int i = 0;
			try {
				Map<String, ?> allPrefs = oldPrefs.getAll();
				for(String fileName : allPrefs.keySet()) {
					if(fileName.indexOf("CPX") != -1 && 
						!mThemeHelper.isDefaultTheme(fileName)) {
						String saveName = allPrefs.get(fileName).toString();
						String name = getProfileName(saveName);
						// Uniqueness is checked against whatever mThemes holds at this point, so a
						// key already present there is not copied again.
						if(themeIsUnique(fileName)) {
							Logger.i("TEST", "  copying " + name);
							SharedPreferences themePrefs = mThemeHelper.c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	
							Theme themeLoc = saveTheme(fileName, name, themePrefs, false);
							themesFromTransfer.add(themeLoc);
	
							i++;
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error transfering theme", e);
				broadcastThemeError("Handle transfer", "theme ex");
			}
			// commit writes the flag synchronously, before init goes on to restoreMaxThemeIndex.
			mPrefsLocal.edit().putBoolean(prefName, true).commit();
		}
	}
	/**
	 * Filled only by handleThemeTransfer; exportThemesToFile backs up these themes in place of the
	 * current snapshot whenever the set is non-empty.
	 */
	TreeSet<Theme> themesFromTransfer = new TreeSet<Theme>();

	public void keepOnlineTheme(Theme theme) {
		privateThemes.saveTheme(theme);
	}
	
	public String getUniquePushId() {
		return UUID.randomUUID().toString();
	}

	private ScheduledExecutorService mExec;

	@Override
	public void onThemeError(String errorMsg) {
	}

	public boolean isMyTheme(Theme theme) {
		JokoApplication.throwOnlineException("isMyTheme");
		return true;
	}

	private void performSynchTask(final int request) {
		performSynchTask(request, null);
	}
	
	/**
	 * Runs the requested job on the executor; an unrecognised taskId does nothing, and the restore
	 * and backup jobs also do nothing unless payload is a File.
	 */
	private void performSynchTask(final int taskId, final Object payload) {
		
		mExec.submit(new Runnable() {
			
			@Override
			public void run() {
				switch(taskId) {
				case ThemeManagerBase.RESTORE_FACTORY_ID:
					hiddenThemes.clearHiddenDefaults();
					setTipText("Defaults restored");
					break;
				case ThemeManagerBase.DELETE_ALL_ID:
					try{
					privateThemes.deleteAllThemes();
					if(defaultThemes != null && hiddenThemes != null) {
						hiddenThemes.hideAllThemes(defaultThemes.getList());
					}
					}catch(Exception ex) { broadcastThemeError("Delete themes", ex.toString()); break; }
					setTipText("Themes deleted");
					setTipText("Themes deleted");
					break;
				case ThemeManagerBase.ID_RESTORE_THEMES:
					if(payload != null && payload instanceof File) {
						importThemesFromFile((File)payload);
					}
					break;
				case ThemeManagerBase.ID_BACKUP_THEMES:
					if(payload != null && payload instanceof File) {
						exportThemesToFile((File)payload);
					}
					break;
				}
			}
		});
		
	}
	/**
	 * Expects lines of the form file|title|contents. Lines with fewer than three fields, an empty
	 * file name or the title "Current" are skipped. A line whose file name matches an existing
	 * private theme is not re-created; that theme is undeleted if needed and counted as restored.
	 */
	private void importThemesFromFile(File inFile) {
		Logger.i(TAG, "IMP importThemesFromFile");
		if(inFile != null && inFile.exists()) {
			ArrayList<String> lines = readFile(inFile);
			if(lines != null && lines.size() != 0) {
				int max = lines.size();
				int line=0;
				for(String string : lines) {
					Logger.i(TAG, "IMP  line <"+string+">");
					// String.split drops trailing empty fields, so "a|b|" yields two tokens and
					// the line is skipped.
					String[] tokens = string.split("\\"+EXPORT_DELIM);
					if(tokens.length < 3) {
						Logger.i(TAG, "IMP   ignoring, tokens.length too short "+tokens.length);
						continue;
					}
					String fileName = tokens[0];
					if(TextUtils.isEmpty(fileName)) {
						Logger.i(TAG, "IMP   ignoring, tokens[0] empty!");
						continue;
					}
					
					if("Current".equals(tokens[1])) {
						Logger.i(TAG, "IMP   ignoring, shouldn't import Current");
						continue;
					}
					boolean skip = false;
					for(Theme theme : privateThemes.getList()) {
						if(TextUtils.equals(fileName, theme.file)) {
							skip = true;
							if(theme.deleted) {
								theme.deleted = false;
								privateThemes.saveTheme(theme);
							}
							line++;
							// max counts every line, skipped ones included, so the progress text
							// can end below the total, for example "Restored 2 / 5".
							setTipText("Restored "+line+" / "+max + " ("+theme.title+")");
							break;
						}
					}
					if(skip) {
						continue;
					}
					String title = tokens[1];
					String contents = tokens[2];
					if(createFromImport(fileName, title, contents)) {
						line++;
						setTipText("Restored "+line+" / "+max + " ("+title+")");
					}
				}
				setTipText("Restoration complete ("+inFile.getName()+")");
			} else {
				setTipText("Error - empty backup file at /sdcard/Download/"+mBackupName+"/backup_xxxx.txt");
			}
		} else {
			setTipText("Error - couldn't find backup file at /sdcard/Download/"+mBackupName+"/backup_xxxx.txt");
		}
	}
	
	/**
	 * Never returns null: an IOException is logged and the lines read so far are returned,
	 * possibly none. The readers are closed outermost first, and each close error is ignored.
	 */
	private ArrayList<String> readFile(File inputFile) {

		    InputStream instream = null;
		    InputStreamReader inputreader = null;
		    BufferedReader buffreader = null;
		    ArrayList<String> lines = new ArrayList<String>();

		    try {
				instream = new FileInputStream(inputFile.getAbsolutePath());
			    inputreader = new InputStreamReader(instream);
				buffreader = new BufferedReader(inputreader);


		        String line;
				while (( line = buffreader.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException e) {
				Logger.e(TAG, "error!", e);
			} finally {
				try {
					if(buffreader!=null) {
						buffreader.close();
					}
				} catch (IOException e) {
				}
			    try {
					if(inputreader!=null) {
						inputreader.close();
					}
				} catch (IOException e) {
				}
			    try {
					if(instream!=null) {
						instream.close();
					}
				} catch (IOException e) {
				}
			}
		
		return lines;
	}

	private void silentClose(Closeable c) {
		try {
			if(c != null)
				c.close();
		}catch(IOException ex) {}
	}

	private String mBackupName;
	/**
	 * Returns false for any empty field, for contents lacking the old export prefix, or on any
	 * exception. Otherwise "%23" is turned back into "#", the first prefix.length() characters are
	 * dropped, and the remainder becomes the encoding of the saved theme.
	 */
	private boolean createFromImport(String fileName, String title, String contents) {
		try {
			if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(title) || TextUtils.isEmpty(contents)) {
				Logger.i(TAG, "IMP   ignoring, tokens empty!");
				return false;
			}

			String prefix = ShareManager.getExportPrefixOld(mThemeHelper.c);
			if(contents.indexOf(prefix) == -1) {
				Logger.i(TAG, "IMP   ignoring, incorrect export prefix: "+contents.substring(0, 16));
				return false;
			}
			Theme themeLoc = createTheme(fileName, title);
			themeLoc.encode = contents.replaceAll("%23", "#").substring(prefix.length());
			saveTheme(themeLoc);
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public void setTipText(final String text) {
		String input = text;
		if(!mEnableWrites) {
			input = mDisableMessage;
		}
		for(ThemeListener listener : themeListeners) {
			listener.setTipText(input);
		}
	}

	public void importThemes(final File backupFile) {
		performSynchTask(ThemeManagerBase.ID_RESTORE_THEMES, backupFile);
	}

	/**
	 * A null file reports failure right away on the caller's thread; otherwise the backup runs
	 * later on the executor.
	 */
	public void requestExportThemesToFile(final File backupFile) {
		if(backupFile == null) {
			setTipText("Couldn't back up to /sdcard/Download/"+mBackupName);
		} else {
			performSynchTask(ThemeManagerBase.ID_BACKUP_THEMES, backupFile);
		}
	}
	/**
	 * Backs up the migrated themes if there are any, otherwise the current snapshot, skipping
	 * entries with an empty file, the title "Current", or a default theme. An exception stops
	 * collection, but the lines gathered so far are still written.
	 */
	private void exportThemesToFile(File backupFile) {
		ArrayList<String> lines = new ArrayList<String>();
		try{




		TreeSet<Theme> themes = getThemesFromTransfer();
		if(themes.isEmpty()) {
			themes = getThemes();
		}
		for(Theme t : themes) {
			if(TextUtils.isEmpty(t.file) || "Current".equals(t.title) || mThemeHelper.isDefaultTheme(t)) {
				continue;
			}
			String export = ShareManager.exportTheme(mThemeHelper.c, t, false);
			Logger.w(TAG, "EXP prefName "+t.file);
			Logger.w(TAG, "EXP   name "+t.title);
			Logger.w(TAG, "EXP   export "+export);

			setTipText("Backing up "+t.title);
			String line = t.file + EXPORT_DELIM + t.title + EXPORT_DELIM + export;
			Logger.w(TAG, "EXP   "+t.file+" "+t.title+"     <"+line+">");
			lines.add(line);
		}
		}catch (Exception ex) {
			Logger.e("TEST", "uhhhhh", ex);
		}
		writeFile(backupFile, lines);
	}

	/**
	 * An empty list writes no file and shows no tip. Any existing file is replaced, lines end in
	 * CRLF, and the media scanner is asked to index the result so it becomes visible to other
	 * apps. After an IOException the method returns early, skipping the scan and the success
	 * message.
	 */
	private void writeFile(File backupFile, ArrayList<String> lines) {
		if(lines == null) {
			return;
		}
		if(lines.size()==0) {
			return;
		}
		FileWriter outputFileWriter = null;
		try {
			if(backupFile.exists()) {
				backupFile.delete();
			}
			backupFile.createNewFile();
			outputFileWriter = new FileWriter(backupFile);
			for(String line : lines) {
				outputFileWriter.append(line+"\r\n");
			}
			outputFileWriter.close();
		} catch (IOException e) {
			Logger.e(TAG, "error!", e);
			setTipText("Couldn't back up to /sdcard/Download/"+mBackupName);
			return;
		} finally {
			silentClose(outputFileWriter);
		}
		String[] files = new String[]{backupFile.getAbsolutePath()};

		MediaScannerConnection.OnScanCompletedListener completeListener = new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(String path, Uri uri) {
				Logger.w(TAG, "EXPIMP scanned "+path);
			}
		};
		MediaScannerConnection.scanFile(mThemeHelper.c, files, null, completeListener);
		setTipText("Backed up to /sdcard/Download/"+mBackupName+"/"+backupFile.getName());
	}
	
	/**
	 * With maxThemeIndex at 7 this returns "Theme #8" and stores 8; the counter lives only in this
	 * field and is rebuilt from titles at init.
	 */
	public String getNextThemeName() {
		int result = maxThemeIndex + 1;
		maxThemeIndex = result;
		return PREFIX_PROFILE_NAME + result;
	}
	
	public static final String PREFIX_PROFILE_NAME = "Theme #";

	/**
	 * Takes everything after the first PREFIX_PROFILE_NAME.length() characters of a title
	 * containing the prefix: "Theme #12" gives 12, while "Theme #abc" fails to parse and is
	 * ignored.
	 */
	private void restoreMaxThemeIndex() {
		for(Theme theme : privateThemes.getList()) {
			String title = theme.title;
			boolean hasIndex = title.indexOf(PREFIX_PROFILE_NAME) != -1;
			if(!hasIndex) {
				continue;
			}
			String justIndex = title.substring(PREFIX_PROFILE_NAME.length());
			try {
				int index = Integer.parseInt(justIndex);
				if(index > maxThemeIndex) {
					maxThemeIndex = index;
				}
			} catch(Exception ex) {
				
			}
		}
	}

	public boolean getEnabled() {
		return mEnableWrites;
	}
	
	public String getDisabledMessage() {
		return mDisableMessage;
	}

	/**
	 * The account methods from here through logout only call JokoApplication.throwOnlineException
	 * with their own name; any value returned after that call comes from the literal in the
	 * method.
	 */
	public boolean getLoggedIn() {
		JokoApplication.throwOnlineException("getLoggedIn");
		return false;
	}

	public void login(String emailText, String passwordText) {
		JokoApplication.throwOnlineException("login");
	}

	public void createUser(String emailText, String passwordText, String passwordCompareText, String nameText) {
		JokoApplication.throwOnlineException("createUser");
	}

	public String getDisplayName() {
		JokoApplication.throwOnlineException("getDisplayName");
		return null;
	}

	public String getEmail() {
		JokoApplication.throwOnlineException("getEmail");
		return null;
	}

	public void logout() {
		JokoApplication.throwOnlineException("logout");
	}

	/**
	 * These factories forward to the matching Theme constructors, so callers get themes from this
	 * library rather than constructing Theme directly.
	 */
	public Theme createTheme() {
		return new Theme();
	}

	public Theme createTheme(String fileName, String title) {
		return new Theme(fileName, title);
	}

	public Theme createTheme(String fileName, String title, String themeId) {
		return new Theme(fileName, title, themeId);
	}

	public Theme createTheme(String pref) {
		return new Theme(pref);
	}

	public Theme createTheme(Theme t) {
		return new Theme(t);
	}

	/**
	 * Always false here, matching the online operations above that only call
	 * JokoApplication.throwOnlineException.
	 */
	public boolean isOnlineAvailable() {
		return false;
	}

	/**
	 * No theme is built from JSON here; callers always receive null.
	 */
	public Theme createTheme(String key, JSONObject themeObj) {
		return null;
	}


}
