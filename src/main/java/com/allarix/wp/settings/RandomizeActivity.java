/*
 * Extends the randomize screen with two buttons: one picks themes in ThemeManager, the other picks
 * which textures the randomizer may use. Texture choices are stored as a semicolon-joined list of
 * ids in a private preferences file. getTextureList reads that list and performs a one-time
 * upgrade, the multi-choice dialog edits it, and getRandomTextures consumes it. init must succeed
 * first, since it loads mPrefsLocal and wires the buttons.
 */
package com.allarix.wp.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.allarix.flatlib.R;
import com.allarix.wp.gl.SpriteSheet;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.JokoEnum;
import com.allarix.wp.lib.gl.RandomThemeRunnable;

import java.util.ArrayList;

public class RandomizeActivity extends IRandomizeActivity
{
    private static final String TEXTURE_LIST = "TEXTURE_LIST2";
    /**
     * The defaults are semicolon-separated sprite ids. The NEW string begins with a separator so
     * it can be appended to an existing list.
     */
    private static final String TEXTURE_LIST_DEFAULT = "1;3;15;19;21;24;28";
    private static final String TEXTURE_LIST_DEFAULT_NEW = ";21;24;28";
    /**
     * A stored list whose TEXTURE_LIST_VERSION is below this value gets TEXTURE_LIST_DEFAULT_NEW
     * appended once.
     */
    private static final int CUR_TEXTURE_VERSION = 1;

    private Button mChooseThemesButton;
    private Button mChooseTexturesButton;
    private String[] mTextureNames;
    private SpriteSheet.Sprite[] mTextures;
    /**
     * This array is parallel by index to mTextureNames and mTextures. The dialog updates it in
     * place, and the listener rebuilds the stored list from it.
     */
    private boolean[] mTexSelected;


    private View.OnClickListener mChooseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == mChooseThemesButton)
            {
                Intent intent = new Intent(RandomizeActivity.this, ThemeManager.class);
                intent.putExtra("EXTRA_CHOOSE_THEMES", true);
                RandomizeActivity.this.startActivity(intent);
            }
            if (v == mChooseTexturesButton)
            {
                startChooseTexturesDialog();
            }
        }
    };

    private SharedPreferences mPrefsLocal = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean init() {
        // Views are looked up only when the base init succeeds. Otherwise mPrefsLocal stays null
        // and the buttons are never wired, so the texture dialog cannot be reached.
        boolean ret = super.init();
        if (ret) {
            mPrefsLocal = getLocalPrefs(this);
            mChooseThemesButton = (Button) findViewById(R.id.choose_themes_button);
            mChooseThemesButton.setOnClickListener(mChooseClickListener);
            mChooseThemesButton.setText("CHOOSE\nTHEMES");
            mChooseTexturesButton = (Button) findViewById(R.id.choose_textures_button);
            mChooseTexturesButton.setOnClickListener(mChooseClickListener);
            mChooseTexturesButton.setText("CHOOSE\nTEXTURES");
        }
        return ret;
    }

    @Override
    protected boolean showButtonBar2()
    {
        return true;
    }


    public static SharedPreferences getLocalPrefs(Context c)
    {
        // Static and instance callers share this one private file, so the dialog and
        // getRandomTextures see the same selections.
        return c.getSharedPreferences("RANDOMIZE_PREFS_LOCAL", Context.MODE_PRIVATE);
    }

    @Override
    protected JokoEnum.IJokoPref[] getPrefEnums() {
        return MyPrefEnums.PrefEnum.values();
    }

    protected void startChooseTexturesDialog()
    {
        // The arrays and the initial ticks are built on the first open only. Later opens reuse
        // mTexSelected, which already holds the user's edits.
        if (mTextureNames == null)
        {
            mTextureNames = SpriteSheet.Sprite.getNameListNoBlank();
            mTextures = SpriteSheet.Sprite.getTextures();
            mTexSelected = new boolean[mTextureNames.length];

            String textureList = getTextureList(mPrefsLocal);
            if (!TextUtils.isEmpty(textureList))
            {
                // Empty pieces, such as the leading one left after an upgrade, are skipped, and
                // every other piece must parse as an int. An id ticks each texture whose id
                // matches, so a repeated id just sets the same flag again.
                String[] textureIds = textureList.split(";");

                for (int i = 0; i < textureIds.length; i++)
                {
                    if (!TextUtils.isEmpty(textureIds[i]))
                    {
                        int id = Integer.parseInt(textureIds[i]);
                        for (int j = 0; j < mTextures.length; j++)
                        {
                            if (mTextures[j].id == id)
                            {
                                mTexSelected[j] = true;
                            }
                        }
                    }
                }
            }

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Textures");
        // AlertDialog writes each toggle into the mTexSelected array it is given, which is why the
        // listener can read the current state straight from it.
        builder.setMultiChoiceItems(mTextureNames, mTexSelected, chooseTexturesListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    DialogInterface.OnMultiChoiceClickListener chooseTexturesListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // The whole list is rebuilt and committed on every toggle. For example, ticking the
            // textures with ids 21 and 24 stores "21;24;". The trailing separator produces no
            // extra piece when the list is split.
            String textureList = "";
            for (int i = 0; i < mTextures.length; i++)
            {
                if (mTexSelected[i])
                {
                    textureList += mTextures[i].id + ";";
                }
            }
            SharedPreferences.Editor sped = mPrefsLocal.edit();
            sped.putString(TEXTURE_LIST, textureList);
            sped.commit();
        }
    };

    public static ArrayList<SpriteSheet.Sprite> getRandomTextures(Context c)
    {
        ArrayList<SpriteSheet.Sprite> result = new ArrayList<SpriteSheet.Sprite>();
        SharedPreferences prefs = getLocalPrefs(c);
        String textureList = getTextureList(prefs);
        if (!TextUtils.isEmpty(textureList))
        {
            String[] textureIds = textureList.split(";");

            for (int i = 0; i < textureIds.length; i++)
            {
                if (!TextUtils.isEmpty(textureIds[i]))
                {
                    int id = Integer.parseInt(textureIds[i]);
                    SpriteSheet.Sprite s = SpriteSheet.Sprite.fromId(id);
                    // contains filters out repeats, so an upgraded list ending
                    // ";21;24;28;21;24;28" contributes each matching sprite once. An empty stored
                    // list returns an empty ArrayList.
                    if (!result.contains(s))
                    {
                        result.add(s);
                    }
                }
            }
        }
        return result;
    }

    protected static String getTextureList(SharedPreferences prefs)
    {
        // Reading can also write. When the stored version is below 1, the stored or default list
        // gets ";21;24;28" appended, and both the list and version 1 are committed. On a fresh
        // install this yields "1;3;15;19;21;24;28;21;24;28", and later parsing tolerates the
        // repeats.
        String result = prefs.getString(TEXTURE_LIST, TEXTURE_LIST_DEFAULT);
        int textureListVersion = prefs.getInt("TEXTURE_LIST_VERSION", 0);
        if (textureListVersion < CUR_TEXTURE_VERSION)
        {
            result += TEXTURE_LIST_DEFAULT_NEW;
            SharedPreferences.Editor sped = prefs.edit();
            sped.putInt("TEXTURE_LIST_VERSION", CUR_TEXTURE_VERSION);
            sped.putString(TEXTURE_LIST, result);
            sped.commit();
        }
        return result;
    }

    @Override
    public RandomThemeRunnable getRandomThemeRunnable()
    {
        // Each call constructs a fresh RandomThemer, which looks up the helper again.
        return new RandomThemer(this);
    }
}
