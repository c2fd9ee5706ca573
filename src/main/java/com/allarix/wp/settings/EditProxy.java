/*
 * Opens EditActivity as soon as it is created, without finishing itself first.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EditProxy extends Activity
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Intent intent = new Intent(this, EditActivity.class);
		startActivity(intent);
	}
}
