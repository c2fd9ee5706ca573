/*
 * Account data taken from Firebase auth: uid and provider from AuthData, display name from
 * provider data when present, else from the given name.
 */
package com.allarix.wp.settings;

import android.text.TextUtils;

import com.firebase.client.AuthData;

public class User {
    protected static final String DELIM = "^";

    public String email;
    public String provider;
    public String displayName;
    public String uid;

    public User() {
    }

    public User(String email, String password, AuthData authData, String name) {
        this.email = email;
        this.uid = authData.getUid();
        // The provider's display name wins over the name argument; with neither, displayName stays
        // null.
        if(authData.getProviderData().containsKey("displayName")) {
            displayName = authData.getProviderData().get("displayName").toString();
        } else if(!TextUtils.isEmpty(name)) {
            displayName = name;
        }
        this.provider = authData.getProvider();
    }
}
