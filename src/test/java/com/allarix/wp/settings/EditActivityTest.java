/*
 * Drives the shape editor through its on-screen controls and checks each effect in the stored
 * shape list, the string under Sharam.SHARAMS in the default preferences, which Sharam.getList
 * parses. Each test starts the screen and then clicks buttons or fakes slider drags with drag. It
 * finds a field's controls with row, and after each step re-reads the stored shapes with saved, so
 * every assertion sees what the editor last wrote. By default the list holds ten shapes with the
 * last one selected. Two tests replace it first to reach the empty and sparse cases.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.gl.Sharam.Field;
import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/**
	 * The preferences the tests read back from; Robolectric resets them for each test, so no test
	 * sees another test's writes.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * setup() runs create, start and resume and makes the window visible, so the views can be
	 * found and clicked on return.
	 */
	static EditActivity start() {
		return Robolectric.buildActivity(EditActivity.class).setup().get();
	}

	/** The shapes as the shape-list preference holds them, one string each. */
	private List<String> saved() {
		// Compares shapes by their stored text, so equal lists mean equal shapes in equal order; a
		// missing key reads as the empty string, the same value the editor writes when its last
		// shape is removed.
		List<String> list = new ArrayList<>();
		for (Sharam s : Sharam.getList(prefs.getString(Sharam.SHARAMS, "")))
			list.add(s.toPrefString());
		return list;
	}

	/**
	 * Re-parses the whole stored list on every call, so the value is the one most recently
	 * written; index is the shape's position in that list, 0 first.
	 */
	private float saved(int index, Field f) {
		return Sharam.getList(prefs.getString(Sharam.SHARAMS, "")).get(index).getFloat(f);
	}

	/** A user drag to progress, released unless hold. */
	public static void drag(SeekBar bar, int progress, boolean hold) {
		// The listener comes from the shadow because SeekBar has no getter for it; setProgress
		// puts the bar where a finger would leave it, then the listener gets the calls a real drag
		// sends: start, a change flagged as from the user, and stop. With hold true the stop is
		// left out, as if the finger were still down.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		bar.setProgress(progress);
		listener.onStartTrackingTouch(bar);
		listener.onProgressChanged(bar, progress, true);
		if (!hold)
			listener.onStopTrackingTouch(bar);
	}

	/**
	 * Relies on the field list holding one row per Field in declaration order, so a field's
	 * ordinal is its child index.
	 */
	public static View row(Activity a, Field f) {
		return ((ViewGroup) a.findViewById(R.id.field_list)).getChildAt(f.ordinal());
	}

	/**
	 * Asserts the button is enabled first, since performClick runs the listener even on a disabled
	 * view and would otherwise hide a press the user could not make.
	 */
	private static void click(View v, int id) {
		assertTrue(v.findViewById(id).isEnabled());
		v.findViewById(id).performClick();
	}

	/**
	 * Builds the text a value label should show for a fraction: 0.9405 gives "94.05%", and
	 * trailing zeros are dropped, so 0.5 gives "50%".
	 */
	private static String percent(float value) {
		return new DecimalFormat("#.##").format(value * 100) + "%";
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void shapesAreAddedCopiedSelectedLayeredAndRemoved() {
		// The proxy's first started intent must name the editor, and the editor is then built from
		// that same intent.
		Activity proxy = Robolectric.buildActivity(EditProxy.class).setup().get();
		Intent next = shadowOf(proxy).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
		EditActivity a = Robolectric.buildActivity(EditActivity.class, next).setup().get();
		View root = a.getWindow().getDecorView();
		List<String> before = saved();
		// The defaults hold ten shapes with the last selected, shown 1-based as "10 of 10".
		assertEquals(10, before.size());
		assertEquals("Selection: 10 of 10", text(root, R.id.selection_text));

		// Add appends a new shape after the ten and selects it: the first ten strings are
		// unchanged and the label moves to 11 of 11.
		click(root, R.id.edit_button_add);
		List<String> now = saved();
		assertEquals(11, now.size());
		assertEquals(before, now.subList(0, 10));
		assertEquals("Selection: 11 of 11", text(root, R.id.selection_text));

		// The first slider picks the selected shape by index: progress 1 selects the second shape,
		// "2 of 11", and the color row now shows that shape's stored color as a percent.
		drag((SeekBar) a.findViewById(R.id.seekbar0), 1, false);
		assertEquals("Selection: 2 of 11", text(root, R.id.selection_text));
		assertEquals(percent(saved(1, Field.color)), text(row(a, Field.color), R.id.value_label));

		// Copy inserts a duplicate right after the selection, so shape 1's text reappears at index
		// 2, and the copy, "3 of 12", becomes the selection.
		click(root, R.id.edit_button_copy);
		now = saved();
		assertEquals(12, now.size());
		assertEquals(before.get(1), now.get(2));
		assertEquals("Selection: 3 of 12", text(root, R.id.selection_text));

		// The second slider moves the selected copy to layer 0: it becomes index 0, the old first
		// shape shifts to index 1, and the shape it was copied from sits at 2.
		drag((SeekBar) a.findViewById(R.id.seekbar1), 0, false);
		now = saved();
		assertEquals(before.get(1), now.get(0));
		assertEquals(before.get(0), now.get(1));
		assertEquals("Change layer: 1 of 12", text(root, R.id.layer_text));

		// Removing the copy at index 0 leaves the ten original shapes at the front, followed by
		// the added one, 11 in all.
		click(root, R.id.edit_button_remove);
		now = saved();
		assertEquals(before, now.subList(0, 10));
		assertEquals(11, now.size());
		// the shape now at the selected place is shown
		assertEquals("Selection: 1 of 11", text(root, R.id.selection_text));
		assertEquals(percent(saved(0, Field.color)), text(row(a, Field.color), R.id.value_label));
	}

	@Test
	public void eachFieldIsEditedWithItsSliderAndButtons() {
		EditActivity a = start();
		for (Field f : Field.values()) {
			// Spreads test values across each range by ordinal with integer division: with f.max
			// 100, ordinal 0 gives 100 and ordinal 1 gives 100 - 100/13 = 93.
			int p = f.max - f.max * f.ordinal() / 13;
			drag((SeekBar) row(a, f).findViewById(R.id.seekbar), p, false);
			// Choice fields store the entry of comboValues at the chosen index; other fields store
			// progress over max, so 93 of 100 stores .93. Shape 9 is read because the last default
			// shape is still selected.
			float expected = f.comboValues != null ? f.comboValues[p] : p / (float) f.max;
			assertEquals(f.name, expected, saved(9, f), 1e-6);
			if (f.combo != null)
				assertEquals(f.combo[p], text(row(a, f), R.id.value_label));
			// The scale slider writes the same value into sx and sy as well.
			if (f == Field.scale) {
				assertEquals(expected, saved(9, Field.sx), 1e-6);
				assertEquals(expected, saved(9, Field.sy), 1e-6);
			}
		}

		// The expanded details hold the step buttons: large steps of .01 and small ones of .0005,
		// so .93 goes to .94, then .9405, shown as "94.05%", and back down; default then sets .5.
		View x = row(a, Field.x); // at 93
		x.findViewById(R.id.expand_button).performClick();
		assertEquals(View.VISIBLE, x.findViewById(R.id.details).getVisibility());
		click(x, R.id.inc_button);
		assertEquals(.94f, saved(9, Field.x), 1e-6);
		click(x, R.id.inc_button_small);
		assertEquals(.9405f, saved(9, Field.x), 1e-6);
		assertEquals("94.05%", text(x, R.id.value_label));
		click(x, R.id.dec_button_small);
		assertEquals(.94f, saved(9, Field.x), 1e-6);
		click(x, R.id.dec_button);
		assertEquals(.93f, saved(9, Field.x), 1e-6);
		click(x, R.id.default_button);
		assertEquals(.5f, saved(9, Field.x), 1e-6);

		View color = row(a, Field.color);
		// Color's default button is labelled "Random": it sets a new value that the slider shows
		// as progress/100, and stays enabled afterwards, unlike alpha's in the last test.
		assertEquals("Random", text(color, R.id.default_button));
		click(color, R.id.default_button);
		int progress = ((SeekBar) color.findViewById(R.id.seekbar)).getProgress();
		assertEquals(progress / 100f, saved(9, Field.color), 1e-6);
		assertTrue(color.findViewById(R.id.default_button).isEnabled());
	}

	@Test
	public void withNoShapesTheControlsAreOffUntilOneIsAdded() {
		// An empty string under the key means no shapes at all.
		prefs.edit().putString(Sharam.SHARAMS, "").commit();
		EditActivity a = start();
		View root = a.getWindow().getDecorView();
		// The two sliders and the copy and remove buttons all act on a selected shape; with none
		// they start disabled, every field row is hidden and both labels drop their counts.
		int[] off = { R.id.seekbar0, R.id.seekbar1, R.id.edit_button_copy, R.id.edit_button_remove };
		for (int id : off)
			assertFalse(root.findViewById(id).isEnabled());
		for (Field f : Field.values())
			assertEquals(View.GONE, row(a, f).getVisibility());
		assertEquals("Selection", text(root, R.id.selection_text));
		assertEquals("Layer", text(root, R.id.layer_text));

		// Adding the first shape enables them all and shows the rows; removing it writes the empty
		// string back and disables them again.
		click(root, R.id.edit_button_add);
		for (int id : off)
			assertTrue(root.findViewById(id).isEnabled());
		assertEquals(View.VISIBLE, row(a, Field.x).getVisibility());
		assertEquals(1, saved().size());

		click(root, R.id.edit_button_remove);
		assertEquals("", prefs.getString(Sharam.SHARAMS, null));
		for (int id : off)
			assertFalse(root.findViewById(id).isEnabled());
		assertEquals(View.GONE, row(a, Field.x).getVisibility());
	}

	@Test
	public void buttonsStopAtTheFieldRangeAndDefaultRestoresTheFieldDefault() {
		// shape without most fields: they read as the field defaults
		prefs.edit().putString(Sharam.SHARAMS, "version=2;x=0.2,ang=0.5,;").commit();
		EditActivity a = start();
		// The absent y, alpha and sx read back as .5, 1 and .15, while ang 0.5 is labelled "180.".
		assertEquals(.5f, saved(0, Field.y), 0);
		assertEquals(1f, saved(0, Field.alpha), 0);
		assertEquals(.15f, saved(0, Field.sx), 0);
		assertEquals("180.", text(row(a, Field.ang), R.id.value_label));

		View ang = row(a, Field.ang);
		// A large step from near the top of the range stores 1, not more, and both increment
		// buttons turn off there.
		drag((SeekBar) ang.findViewById(R.id.seekbar), 359, false);
		click(ang, R.id.inc_button);
		assertEquals(1f, saved(0, Field.ang), 0);
		assertFalse(ang.findViewById(R.id.inc_button).isEnabled());
		assertFalse(ang.findViewById(R.id.inc_button_small).isEnabled());

		View alpha = row(a, Field.alpha);
		// Alpha already sits at its default of 1, so its default button starts disabled; from
		// progress 1 a large decrement lands on 0 and turns both decrement buttons off.
		assertFalse(alpha.findViewById(R.id.default_button).isEnabled());
		drag((SeekBar) alpha.findViewById(R.id.seekbar), 1, false);
		click(alpha, R.id.dec_button);
		assertEquals(0f, saved(0, Field.alpha), 0);
		assertFalse(alpha.findViewById(R.id.dec_button).isEnabled());
		assertFalse(alpha.findViewById(R.id.dec_button_small).isEnabled());
		// Default restores 1 and disables itself again; here the button reads "Default", where
		// color's reads "Random".
		click(alpha, R.id.default_button);
		assertEquals(1f, saved(0, Field.alpha), 0);
		assertFalse(alpha.findViewById(R.id.default_button).isEnabled());
		assertEquals("Default", ((Button) alpha.findViewById(R.id.default_button)).getText().toString());
	}
}
