/*
 * Keeps the user's own themes in Firebase under a node for each user id, sharing the
 * "PrivateThemeList" cache name with the local list. getRef narrows the base reference to the
 * current uid. saveTheme writes through the list reference. Deletes flag the theme and then save
 * it like any other update.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.text.TextUtils;

import com.firebase.client.Firebase;

public class PrivateThemeListOnline extends ThemeListOnline
{
    public PrivateThemeListOnline(Context c, Firebase baseRef, ThemeListener listener)
    {
        super(c, baseRef, listener);
    }

    @Override
    protected String getListCacheName()
    {
        return "PrivateThemeList";
    }

    @Override
    protected boolean caresAboutUid()
    {
        return true;
    }

    @Override
    protected Firebase getRef()
    {
        Firebase ret = super.getRef();
        if (ret != null)
        {
            // Without a uid the reference becomes null, so only a node scoped to the user is ever
            // returned.
            if (!TextUtils.isEmpty(mUid))
            {
                ret = ret.child(mUid);
            }
            else
            {
                ret = null;
            }
        }
        return ret;
    }

    public Theme saveTheme(Theme t)
    {
        String themeId = t.getKey();
        Firebase ref = null;
        Firebase listRef = getListRef();
        if (listRef != null)
        {
            // A new theme gets a Firebase push key, which also becomes its own key. It must be a
            // ThemeOnline, because it is cast to attach the user's share details. Existing themes
            // are written back to their own child node.
            if (TextUtils.isEmpty(themeId))
            {
                ((ThemeOnline)t).setShareStuff(getUser());
                ref = listRef.push();
                themeId = ref.getKey();
                t.setKey(themeId);
            }
            else
            {
                ref = listRef.child(themeId);
            }
        }
        // If the list reference is null, ref stays null here and a new theme keeps its empty key.
        setValue(ref, t);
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
        for (Theme t : getList())
        {
            setTipText("Deleting saved " + (i + 1) + " / " + size);
            deleteTheme(t);
            i++;
        }
    }

}
