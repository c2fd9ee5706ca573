/*
 * Holds one theme's metadata: title, file, encoding, default flag, key, sharing owner, timestamps
 * and a deleted flag. It can be turned into a single delimited preference string and rebuilt from
 * one. Themes are built from that string, from a file and title, or from a JSON snapshot keyed by
 * id. The snapshot path also marks the theme as an online built-in. Two static comparators order
 * lists with the theme titled "Current" first. The timestamp accessors they call hand off to
 * JokoApplication.throwOnlineException before returning a placeholder.
 */
package com.allarix.wp.settings;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme implements Comparable<Theme>
{
    /**
     * Set only by the JSON snapshot constructor. toPref does not store it, so a theme rebuilt from
     * a preference string or copied has it false.
     */
    private boolean isOnlineBuiltin = false;
    public boolean deleted = false;
    
	/**
	 * Fields are joined with this in toPref and split on it when parsing; inside a field "%" is
	 * stored as "%25" and "@" as "%40".
	 */
	private static final String DELIM = "@";

    public String title;
    public String file;
  
    public String encode;
    public boolean isDefault;
    private String key;

    // Sharing related data
    public String userId;
    public String userName;
    protected Long created;
    protected Long modified;
    
    
	protected Theme() {
	}

    /**
     * The string must hold at least seven fields (title through userName), or the array index
     * throws. The last three fields are optional: a missing or unparsable created falls back to 0,
     * modified falls back to created, and deleted falls back to false.
     */
    protected Theme(String pref) {
		String[] values = pref.split(DELIM);
		for (int k = 0; k < values.length; k++) {
			// Undoes toPref's escaping, "%40" before "%25". A stored "%2540" decodes to the
			// literal "%40", not "@".
			values[k] = values[k].replace("%40", DELIM).replace("%25", "%");
		}
		int i = 0;
		this.title = values[i++];
		this.file = values[i++];
		this.encode = values[i++];
		this.isDefault = Boolean.parseBoolean(values[i++]);
		this.key = values[i++];
		this.userId = values[i++];
		this.userName = values[i++];

        try {
            this.created = Long.parseLong(values[i++]);
        }
        catch (Exception e)
        {
            this.created = 0L;
        }

        try {
            this.modified = Long.parseLong(values[i++]);
        }
        catch(Exception e)
        {
            this.modified = this.created;
        }

        try
        {
            this.deleted = Boolean.parseBoolean(values[i++]);
        }
        catch (Exception e)
        {
            this.deleted = false;
        }

        // toPref writes a null field as the text "null", so that text is mapped back to null here.
        // A stored null created or modified instead fails parseLong and takes the fallbacks above.
        if ("null".equals(userId)) {
        	userId = null;
        }
        if ("null".equals(userName)) {
        	userName = null;
        }
	}

    protected Theme(String file, String title) {
        // The "Current" theme gets no key. Every other theme gets a fresh id from the theme
        // library.
        if ("Current".equals(file)) {
            this.key = null;
        } else {
            this.key = JokoApplication.getThemeLibrary().getUniquePushId();
        }
        init(title, file, this.key);
    }
	
	protected Theme(String file, String title, String key) {
		init(title, file, key);
	}

    /**
     * Any missing or mistyped JSON field aborts construction with a RuntimeException rather than
     * leaving defaults.
     */
    public Theme(String key, JSONObject snapshot)
    {
        try {
            String title = snapshot.getString("title");
            String file = snapshot.getString("file");
            init(title, file, key);
            this.created = snapshot.getLong("created");
            this.modified = snapshot.getLong("modified");
            this.deleted = snapshot.getBoolean("deleted");
            this.isDefault = snapshot.getBoolean("isDefault");
            this.encode = snapshot.getString("encode");
            this.userId = snapshot.getString("userId");
            this.userName = snapshot.getString("userName");
            this.isOnlineBuiltin = true;
        } catch (JSONException e) {
            throw new RuntimeException("Json Theme problem");
        }
    }
	
	private void init(String title, String file, String key) {
		this.file = file;
		this.key = key;
		// Keeps only the text before the first "|", so "Dark|v2" becomes the title "Dark".
		int index = title.indexOf("|");
		if (index < 0) {
			this.title = title;
		} else {
			this.title = title.substring(0, index);
		}
	}
	
	protected Theme(Theme in) {
		// Copies by round-tripping through the preference string, so only the ten serialized
		// fields carry over.
		this(in.toPref());
	}
	
	public String toPref() {
		Object[] things = {this.title, this.file, this.encode, this.isDefault, this.key, this.userId, this.userName, this.created, this.modified, this.deleted};
		String ret = "";
		for (int i = 0; i < things.length; i++) {
			Object thing = things[i];
			if (i != 0) {
				ret += DELIM;
			}
			// "%" is escaped before "@", so the "%" introduced by "%40" is not escaped again. For
			// example, "A@B%" is written as "A%40B%25".
			ret += String.valueOf(thing).replace("%", "%25").replace(DELIM, "%40");
		}
		return ret;
	}

	public String toString() {
		return this.getTitle();
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getEncode() {
		return this.encode;
	}
	
	public boolean getIsDefault() {
		return this.isDefault;
	}
	public String getKey() {
		return key;
	}
    public void setKey(String key) {
        this.key = key;
    }
	
	public String getFile() {
		return this.file;
	}
	
    // Comparators
    public static final Comparator<Theme> sColorProfileComparator = new Comparator<Theme>() {
        private final Collator collator = Collator.getInstance();
        // "Current" sorts before every other title. Other titles follow locale collation, and
        // equal titles put the larger modified time first.
        public int compare(Theme theme1, Theme theme2) {
            int retval = 0;
            if ("Current".equals(theme1.title)) {
                retval = "Current".equals(theme2.title) ? 0 : -1;
            }
            else if ("Current".equals(theme2.title)) {
                retval = 1;
            }
            else {
                retval = collator.compare(theme1.title, theme2.title);
                if (retval == 0) {
                    Long modifiedTime2 = theme2.getModifiedLong();
                    Long modifiedTime = theme1.getModifiedLong();
                    if (modifiedTime2 < modifiedTime)
                        retval = -1;
                    else if (modifiedTime2 > modifiedTime)
                        retval = 1;
                }
            }
            return retval;
        }
    };
    
    public static final Comparator<Theme> sColorProfileComparatorTime = new Comparator<Theme>() {
        private final Collator collator = Collator.getInstance();
        // "Current" sorts first. Others order by modified time, larger first; equal times fall
        // back to reverse collation order of titles.
        public int compare(Theme object1, Theme object2) {
            int retval = 0;
            if ("Current".equals(object1.title)) {
                retval = "Current".equals(object2.title) ? 0 : -1;
            }
            else if ("Current".equals(object2.title)) {
                    retval = 1;
        }
            else {
                Long modifiedTime2 = object2.getModifiedLong();
                Long modifiedTime = object1.getModifiedLong();
                if (modifiedTime2 < modifiedTime)
                    retval = -1;
                else if (modifiedTime2 > modifiedTime)
                    retval = 1;
                else
                    retval = collator.compare(object2.title, object1.title);
            }
            return retval;
        }
        
    };

    public Object getCreated() {
        JokoApplication.throwOnlineException("getCreated");
        return null;
    }
    public Long getCreatedLong() {
        JokoApplication.throwOnlineException("getCreatedLong");
        return 0L;
    }

    public Long getModifiedLong() {
        JokoApplication.throwOnlineException("getModifiedLong");
        return 0L;
    }

    public void setCreated(Long created)
    {
        this.created = created;
    }

	public void setModified(Long modified)
    {
        this.modified = modified;
    }

    public Map<String, String> getModified() {
        JokoApplication.throwOnlineException("getModified");
        return null;
    }

    public void setShareStuff()
    {
        JokoApplication.throwOnlineException("setShareStuff");
    }

    @Override
    public int compareTo(Theme another) {
        // Orders by identity-style hash codes, not by any theme field. The resulting order has no
        // relation to title or time.
        return compareInts(this.hashCode(), another.hashCode());
    }

    private int compareInts(int x, int y) {
        return (x == y) ? 0 : (x < y) ? -1 : 1;
    }

    public boolean isOnlineBuiltin()
    {
        return this.isOnlineBuiltin;
    }
}
