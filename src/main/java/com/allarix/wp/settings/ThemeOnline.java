/*
 * Theme subclass shaped for Firebase writes: getters without JsonIgnore become stored fields, so
 * created is sent as the server timestamp when unset and modified is always sent as the server
 * timestamp, letting the server stamp each write. The Long getters are ignored for serialization
 * and turn null into 0 for local comparisons.
 */
package com.allarix.wp.settings;

import android.text.TextUtils;

import com.firebase.client.ServerValue;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import org.json.JSONObject;

public class ThemeOnline extends Theme {
    public ThemeOnline() {
    }

    public ThemeOnline(String fileName, String title) {
        super(fileName, title);
    }

    public ThemeOnline(String fileName, String title, String themeId) {
        super(fileName, title, themeId);
    }

    public ThemeOnline(String pref) {
        super(pref);
    }

    public ThemeOnline(Theme t) {
        super(t);
    }

    public ThemeOnline(String key, JSONObject themeObj) {
        super(key, themeObj);
    }

    public Object getCreated() {
        // Null or 0 sends the server-timestamp placeholder, so the server fills in the creation
        // time on first upload.
        return created == null || created == 0 ? ServerValue.TIMESTAMP : created;
    }

    @JsonIgnore
    public Long getCreatedLong() {
        return created == null ? 0 : created;
    }

    @JsonIgnore
    public Long getModifiedLong() {
        return modified == null ? 0 : modified;
    }

    public Map<String, String> getModified() {
        // Every write asks the server to set modified to its own time, the field ThemeListOnline
        // orders and filters on.
        return ServerValue.TIMESTAMP;
    }

    public void setShareStuff(User user) {
        // Fills author fields only when none are set, so a theme keeps its first author.
        if(user != null && TextUtils.isEmpty(userId)) {
            userId = user.uid;
            userName = user.displayName;
        }
    }

    @JsonIgnore
    public boolean isOnlineBuiltin() {
        return super.isOnlineBuiltin();
    }
}
