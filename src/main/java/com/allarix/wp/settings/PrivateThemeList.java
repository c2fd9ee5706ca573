/*
 * Stores the user's own themes in a local list under the cache name "PrivateThemeList". Saving
 * assigns a key when one is missing, and deleting flags a theme as deleted and then saves it.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.text.TextUtils;

public class PrivateThemeList extends ThemeList
{
    public PrivateThemeList(Context c, ThemeListener listener)
    {
        super(c, listener);
    }

    @Override
    protected String getListCacheName()
    {
        return "PrivateThemeList";
    }

    public Theme saveTheme(Theme t)
    {
        String themeId = t.getKey();
        // A theme without a key is new and first gets a unique id from the library, so setValue
        // here receives a keyed theme.
        if (TextUtils.isEmpty(themeId))
        {
            themeId = getLib().getUniquePushId();
            t.setKey(themeId);
        }
        setValue(t);
        return t;
    }

    public void deleteTheme(Theme t)
    {
        t.deleted = true;
        saveTheme(t);
    }


    public void deleteAllThemes()
    {
        int size = getList().size();
        int i = 0;
        // Deletes the themes one save at a time, with tip text such as "Deleting saved 3 / 10".
        for (Theme t : getList())
        {
            setTipText("Deleting saved " + (i + 1) + " / " + size);
            deleteTheme(t);
            i++;
        }
    }

}
