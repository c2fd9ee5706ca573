/*
 * Holds one theme record and moves it between an "@"-joined string for local storage, a
 * Jackson-mapped object for Firebase, and its own fields. toPref writes ten values in a fixed
 * order, and the String constructor reads them back in that same order, so the two must change
 * together. The copy constructor relies on that round trip. Unset timestamps go to Firebase as
 * server placeholders. The two static comparators order theme lists with a "Current" title ahead
 * of the others.
 */
package com.allarix.wp.lib.gl;

import android.text.TextUtils;

import com.firebase.client.ServerValue;
import com.allarix.wp.settings.JokoApplication;
import com.allarix.wp.settings.User;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

public class Theme implements Comparable<Theme> {

    /**
     * Separator for toPref and the String constructor; a value containing it would shift every
     * later field when read back.
     */
    private static final String DELIM = "@";

    public String title; // cut at the first '|'
    public String encode;
    public String file;
    public boolean isDefault;
    private Long created; // time theme created
    private Long modified; // time theme changed
    private String key;
    public boolean deleted = false;
    public String userId;
    public String userName;

    public Theme() {
    }

    public Theme(String file, String title) {
        String key = null;
        // A theme whose file is "Current" keeps a null key; every other file gets a fresh unique
        // push id.
        if (!"Current".equals(file)) {
            key = JokoApplication.getFireUtil().getUniquePushId();
        }
        init(file, title, key);
    }

    public Theme(String file, String title, String key) {
        init(file, title, key);
    }

    private void init(String file, String title, String key) {
        this.file = file;
        this.key = key;
        // Keeps only the text before the first '|', so "Sunset|v2" becomes "Sunset"; a title
        // without '|' is kept whole.
        final int pipePos = title.indexOf("|");
        if (pipePos < 0)
            this.title = title;
        else
            this.title = title.substring(0, pipePos);
    }

    public Theme(Theme t) {
        this(t.toPref());
    }

    /**
     * The first seven values must be present, because String.split drops trailing empty parts and
     * an index past the end throws here.
     */
    public Theme(String s) {
        String[] p = s.split(DELIM);

        int i = 0;
        title = p[i++];
        file = p[i++];
        encode = p[i++];
        isDefault = Boolean.parseBoolean(p[i++]);
        key = p[i++];
        userId = p[i++];
        userName = p[i++];
        // The last three values are guarded so shorter or older strings still load: a missing or
        // unparsable created becomes 0, modified falls back to created, and deleted becomes false.
        try {
            created = Long.parseLong(p[i++]);
        } catch (Exception e) {
            created = (long) 0;
        }
        try {
            modified = Long.parseLong(p[i++]);
        } catch (Exception e) {
            modified = created;
        }
        try {
            deleted = Boolean.parseBoolean(p[i++]);
        } catch (Exception e) {
            deleted = false;
        }

        // "null" strings come from toPref writing null fields
        if ("null".equals(userId)) {
            userId = null;
        }
        if ("null".equals(userName)) {
            userName = null;
        }

    }

    /**
     * Null fields become the text "null" through string concatenation; only userId and userName
     * are mapped back to null when the string is parsed.
     */
    public String toPref() {
        String result = "";
        Object[] objects = new Object[] { title, file, encode, isDefault, key, userId, userName, created, modified, deleted };
        for (int i=0; i < objects.length; i++) {
            if (i!= 0) {
                result += DELIM;
            }
            result += objects[i];
        }
        return result;
    }

    public String toString() {
        return getTitle();
    }

    public String getTitle() {
        return title;
    }

    public String getEncode() {
        return encode;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFile() {
        return file;
    }

    /**
     * Sets the owner only when no userId is present, so a theme keeps its first owner; a null user
     * changes nothing.
     */
    public void setShareStuff(User user) {
        if (user != null) {
            if (TextUtils.isEmpty(userId)) {
                userId = user.uid;
                userName = user.displayName;
            }
        }
    }

    /**
     * A null or zero created time is sent as Firebase's server timestamp placeholder, so the
     * server fills in its own clock.
     */
    public Object getCreated() {
        if (created == null || created == 0) {
            return ServerValue.TIMESTAMP;
        }
        return created;
    }

    /**
     * Hidden from Jackson so only getCreated is serialized; it returns 0 instead of null so
     * sorting never compares a null.
     */
    @JsonIgnore
    public Long getCreatedLong() {
        return created == null ? 0 : created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    @JsonIgnore
    public Long getModifiedLong() {
        return modified == null ? 0 : modified;
    }

    public void setModified(Long modified) {
        this.modified = modified;
    }

    /**
     * Always returns the placeholder, so each write makes the server stamp a new modified time
     * whatever the field holds.
     */
    public Map<String,String> getModified() {
            return ServerValue.TIMESTAMP;
    }

    /**
     * Colour profile comparator
     */
    public static final Comparator<Theme> sColorProfileComparator = new Comparator<Theme>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Theme o1, Theme o2) {
            int result;
            // A "Current" title sorts first; other titles are collated, and equal titles put the
            // newer one first, e.g. modified 200 before 100.
            if ("Current".equals(o1.title)) {
                result = -1;
            } else if ("Current".equals(o2.title)) {
                result = 1;
            } else {
                result = collator.compare(o1.title, o2.title);
                if (result == 0) {
                    Long l2 = o2.getModifiedLong();
                    Long l1 = o1.getModifiedLong();
                    if (l2 < l1) {
                        result = -1;
                    } else if (l2 > l1) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
            }
            return result;
        }
    };

    /**
     * Colour profile comparator for time
     */
    public static final Comparator<Theme> sColorProfileComparatorTime = new Comparator<Theme>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Theme o1, Theme o2) {
            int result;
            if ("Current".equals(o1.title)) {
                result = -1;
            } else if ("Current".equals(o2.title)) {
                result = 1;
            } else {
                // The newest modified time comes first; on a tie the titles compare in reverse, so
                // at equal times "Beta" precedes "Alpha".
                Long l2 = o2.getModifiedLong();
                Long l1 = o1.getModifiedLong();
                if (l2 < l1) {
                    result = -1;
                } else if (l2 > l1) {
                    result = 1;
                } else {
                    result = collator.compare(o2.title, o1.title);
                }
            }
            return result;
        }
    };

    @Override
    public int compareTo(Theme another) {
        // Orders by hashCode, which Theme does not override, so the order follows object identity
        // rather than any field.
        return Integer.compare(hashCode(), another.hashCode());
    }
}
