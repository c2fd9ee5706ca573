/*
 * Screen that takes exported theme text from the launching intent's link, the clipboard or typing,
 * and validates it by its export prefix. A subclass hook applies the text. onCreate wires the text
 * field and button. Every text change and every resume re-run validation, which decides the
 * button's state and label. A click on a valid entry applies the theme, sets RESULT_OK and closes
 * the screen.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allarix.wp.lib.gl.BaseListActivity;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.ShareManager;
import com.allarix.wp.lib.gl.Util;

public abstract  class ImportActivityBase extends BaseListActivity implements View.OnClickListener {

    Button mImportButton = null;
    TextView mImportField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_lt);

        mImportField = (TextView) findViewById(R.id.import_edit_text);

        mImportField.addTextChangedListener(mTextChangedListener);

        mImportButton = (Button) findViewById(R.id.import_button_import);
        mImportButton.setOnClickListener(this);
        // This disabled state and label are replaced at once by refreshButtons below, which
        // computes them from the field's current text.
        mImportButton.setEnabled(false);
        mImportButton.setText("No import information");

        refreshButtons();
    }

    private TextWatcher mTextChangedListener = new TextWatcher(){

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshButtons();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * Holds the result of the last refreshButtons call. onClick and applyImportTheme trust it
     * without rechecking, so it must be refreshed after any change to the field.
     */
    private boolean mValidData;

    protected void refreshButtons() {
        String s = mImportField.getText().toString();
        final boolean haveData = !TextUtils.isEmpty(s);

        mValidData = getIsValid(s);

        mImportButton.setEnabled(mValidData);

        String text;

        // Three labels: valid data, non-empty text without a known prefix ("Invalid data"), and an
        // empty field.
        if(mValidData){
            text = "Use this theme";
        } else if(haveData){
            text = "Invalid data";
        } else{
            text = "No import data";
        }

        mImportButton.setText(text);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so coming back to the screen can replace typed text with
        // valid link or clipboard data.
        checkClipboardAndIntent();
    }

    private void checkClipboardAndIntent(){
        String themeData = null;
        String toast = null;

        Intent intent = getIntent();

        Uri uri = intent.getData();

        // The intent's link wins. The clipboard is read only when there is no link or the link is
        // not valid.
        if(uri != null){
            String s = uri.toString();
            if(getIsValid(s)){
                themeData = s;
                toast = "Grabbed theme data from link";
            }
        }

        if(TextUtils.isEmpty(themeData)){
            android.text.ClipboardManager clipMan = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Any exception while reading the clipboard text shows the failure toast, and the
            // field is left as it was.
            try {
                CharSequence seq = clipMan.getText();
                String clip = seq.toString();

                if(getIsValid(clip)){
                    themeData = clip;
                    toast = "Grabbed theme data from clipboard";
                }
            } catch (Exception e) {
                toast = "Couldn't use clipboard data";
            }
        }

        // The field is written only when valid data was found, so text the user typed survives
        // otherwise.
        if(themeData != null) {
            mImportField.setText(themeData);
            refreshButtons();
        }

        if(!TextUtils.isEmpty(toast)){
            int duration = Toast.LENGTH_SHORT;
            Toast.makeText(this, toast, duration).show();
        }
    }

    /**
     * Valid means non-empty and starting with either the old or the current export prefix. Both
     * formats are accepted.
     */
    private boolean getIsValid(String theme){
        return !TextUtils.isEmpty(theme) &&
                (  theme.startsWith(ShareManager.getExportPrefixOld(this)) ||
                        theme.startsWith(ShareManager.getExportPrefix(this)));
    }

    @Override
    public void onClick(View v) {
        if(v == mImportButton) {

            if (mValidData) {
                applyImportTheme();
                setResult(RESULT_OK);
                finish();
                // finish() does not stop this method, so the recent theme title is still cleared
                // after the screen is marked to close.
                Util.clearRecentThemeTitle();
            }
        }
    }

    public SharedPreferences applyImportTheme(){
        // When the last check failed, nothing is applied and null is returned.
        if(mValidData == false){
            return null;
        }
        return applyImportTheme(this, mImportField.getText().toString());
    }

    /**
     * apply the given import data as the current theme
     */
    protected abstract SharedPreferences applyImportTheme(Context context, String data);
}
