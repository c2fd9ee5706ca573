/*
 * List adapter that shows one row per Theme and binds each row through a recycled ViewHolder.
 * Thumbnails and titles are filled in by an ImageLoader, built from the application context, the
 * renderer and the theme helper. In choose-themes mode each row shows a checkbox whose state is
 * read from and written back to the shared blacklist set. Otherwise each row shows an overflow
 * menu, which is hidden for the theme titled "Current". The sort and cache methods change the list
 * or the loader's cache and then redraw the rows.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarix.wp.settings.Theme;
import com.allarix.wp.settings.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater=null;
    private ArrayList<Theme> items = null;
    public ImageLoader imageLoader;
    private boolean mChooseThemesMode;
    /**
     * The caller's set of blacklisted theme keys. It is read in getView and changed by
     * mCheckListener, so checking a row edits the caller's set directly.
     */
    HashSet<String> mThemeBlacklist = null;
    private View.OnClickListener mClickListener;

    // views of each item
    public class ViewHolder
    {
        public ImageView image;
        public TextView text;
        public TextView text2;
        public CheckBox checkbox;
        public ImageButton menu;
    }

    public LazyAdapter(Activity a,
            ArrayList<Theme> items,
            JokoRenderer renderer,
            boolean chooseThemes,
            HashSet<String> themeBlacklist,
            ThemeHelper themeHelper,
            View.OnClickListener clickListener)
    {
        activity = a;
        this.items = items;
        mChooseThemesMode = chooseThemes;
        mThemeBlacklist = themeBlacklist;
        mClickListener = clickListener;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Context cx = activity.getApplicationContext();
        imageLoader = new ImageLoader(cx, renderer, themeHelper);
    }

    public void destroyPixelBuffer()
    {
        if(imageLoader != null)
            imageLoader.destroyPixelBuffer();
    }

    public void sort(final Comparator<Theme> comparator)
    {
        // Sorts the list passed to the constructor in place, so the caller's list is reordered
        // too.
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public void refreshThumbnail(Theme theme)
    {
        // Drops the cached thumbnail for the theme's file, then redraws so the row loads it again.
        imageLoader.clearCache(theme.file);
        notifyDataSetChanged();
    }

    public void clearCache(boolean invalidate)
    {
        imageLoader.clearEverything();
        // With invalidate false, visible rows keep their current images until they are next bound.
        if( invalidate )
            notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the Theme. getItemId does the same.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        if(convertView==null) {
            vi = inflater.inflate(R.layout.item, null);
            // Creates a ViewHolder and stores references to the child views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text = (TextView)vi.findViewById(R.id.text);
            holder.image=(ImageView)vi.findViewById(R.id.image);
            holder.text2 = (TextView)vi.findViewById(R.id.text2);
            holder.checkbox = (CheckBox)vi.findViewById(R.id.checkbox);
            holder.menu = (ImageButton)vi.findViewById(R.id.overflow);
            vi.setTag(holder);
        } else
        // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder)vi.getTag();

        Theme item = null;
        try {
            // A position out of range or a null entry returns the view unbound, so a recycled row
            // keeps whatever it showed before.
            item = items.get(position);
            if (item == null)
                return vi;
        }
        catch(Exception ex) {
            return vi;
        }

        if( !mChooseThemesMode ) {
            holder.checkbox.setVisibility(View.GONE);
            holder.menu.setVisibility(View.VISIBLE);
        }
        else {
            holder.checkbox.setOnCheckedChangeListener(mCheckListener);
            holder.menu.setVisibility(View.GONE);
        }

        // Both controls share one click listener. The menu's tag is the row view and the image's
        // tag is the Theme.
        holder.menu.setOnClickListener(mClickListener);
        holder.menu.setTag(vi);

        holder.image.setOnClickListener(mClickListener);
        holder.image.setTag(item);

        // Clearing the text keeps a recycled row from showing the previous theme's title unless
        // DisplayImage sets a new one.
        holder.text.setText("");

        imageLoader.DisplayImage(item, activity, holder.image, holder.text, holder.text2);

        if( mChooseThemesMode ) {
            // A theme is checked when its key is not in the blacklist.
            boolean checked = !mThemeBlacklist.contains(item.getKey());
            // The tag is set before setChecked. If setChecked fires the listener, the listener
            // reads this item and writes back the state just read from the blacklist.
            holder.checkbox.setTag(item);
            holder.checkbox.setChecked(checked);
        }

        // Overrides the menu visibility set above, so the "Current" row never shows a menu.
        if("Current".equals(item.title) )
            holder.menu.setVisibility(View.GONE);

        return vi;
    }

    /**
     * Unchecking adds the theme's key to the blacklist and checking removes it. Each change is
     * made while holding the set's own monitor.
     */
    private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object obj = buttonView.getTag();
            if( obj != null && obj instanceof Theme ) {
                Theme item = (Theme)obj;
                String themeId = item.getKey();
                synchronized (mThemeBlacklist) {
                    if (isChecked)
                        mThemeBlacklist.remove(themeId);
                    else if (!isChecked)
                        mThemeBlacklist.add(themeId);
                }
            }
        }
    };

    public ImageLoader getImageLoader()
    {
        return imageLoader;
    }
}
