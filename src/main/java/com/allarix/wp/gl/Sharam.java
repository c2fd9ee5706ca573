/*
 * Holds one shape's settings as a map from Field to string value and converts lists of them to and
 * from the single preference string for the shape list. Each shape is written as comma-separated
 * name=value pairs, and shapes are joined by semicolons. A non-empty list starts with a version=2
 * entry; a list without it is read as version 1, and its sx/sy values are migrated.
 * getList(SharedPreferences) writes the normalized string back when it differs, and randomize
 * reassigns textures across a serialized list.
 */
package com.allarix.wp.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums;
import com.allarix.wp.settings.RandomizeActivity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Random;

public class Sharam
{
	static Random rand = new Random();

	public static final int CAT_STANDARD = 0;
	public static final int CAT_COLOR = 1;

	public static final String SHARAMS = MyPrefEnums.PrefEnum.SHARED_PREFS_SHAPE_LIST.name();

	public float depth;

	/**
	 * Each constant's name is its key in the preference string; defFloat fills missing values, and
	 * defInt is the default times 100 for the percent scale, e.g. .15 gives 15.
	 */
	public enum Field
	{
		type("type", "Type", 0),
		x("x", "X", .5f),
		y("y", "Y", .5f),
		scale("scale", "Scale", .15f),
		sx("sx", "Scale X", .15f),
		sy("sy", "Scale Y", .15f),
		color("color", "Color", 0f),
		ang("ang", "Rotation", 0),
		alpha("alpha", "Transparency", 1),
		tex("tex", "Texture", 0),
		shadowlength("shadowlength", "Shadow Size", .5f),
		shadowstrength("shadowstrength", "Shadow Strength", .5f);

		public String name;
		public String display;

		public float defFloat;
		public int defInt;

		public boolean init;
		public int category = CAT_STANDARD;

		public int max = 100;
		public String unit = "%";

		public String[] combo = null;
		public Integer[] comboValues = null;

		/**
		 * Runs after all constants exist and adjusts the combo-backed fields, so type.max becomes
		 * 1 from its two entries.
		 */
		static
		{
			type.unit = "";
			type.combo = new String[] { "Circle", "Square" };
			type.max = type.combo.length - 1;

			tex.unit = "";
			tex.combo = SpriteSheet.Sprite.getNameList();
			tex.comboValues = SpriteSheet.Sprite.getValueList();
			tex.max = tex.combo.length - 1;

			ang.max = 360;
			ang.unit = ".";

			color.category = CAT_COLOR;

			scale.init = false;
		}

		private Field(String name, String display, float defVal)
		{
			this.name = name;
			this.init = true;
			this.defFloat = defVal;
			this.defInt = (int)(100 * defVal);
			this.display = display;
		}

		/**
		 * An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
		 */
		public static Field fromInt(int ordinal)
		{
			return Field.values()[ordinal];
		}
	}

	/**
	 * Values are kept as text, exactly as read from or written to preferences.
	 */
	EnumMap<Field, String> map = new EnumMap<Sharam.Field, String>(Field.class);

	public int version = 2;

	public Sharam()
	{
	}

	public Sharam(boolean addRandomColor)
	{
		if(addRandomColor)
		{
			putFloat(Field.color, rand.nextFloat());
		}
	}

	public float getFloat(Field field)
	{
		float result = field.defFloat;

		String val = map.get(field);
		// A missing entry is written by toPrefString as "null", so both that text and an absent
		// value are replaced by the stored default.
		if(TextUtils.isEmpty(val) || val.equals("null")) // ugly hack to fix
															// bad serialization
		{
			putFloat(field, result);
		}
		else
		{
			// Non-numeric text throws NumberFormatException.
			result = Float.parseFloat(val);
		}

		return result;
	}

	public void putFloat(Field f, float val)
	{
		map.put(f, "" + val);
	}

	public String toPrefString()
	{
		String result = "";

		Field[] fields = Field.values();
		for(Field f : fields)
		{
			// Every field is written, even unset ones, with a trailing comma, e.g.
			// "type=0.0,x=0.5,...,".
			result += f.name + "=" + map.get(f);
			result += ",";
		}

		return result;
	}

	public void fromPrefString(String s, int version)
	{
		this.version = version;

		EnumSet<Field> neededSet = EnumSet.allOf(Field.class);

		String[] sharamFieldStrings = s.split(",");
		for(String fieldString : sharamFieldStrings)
		{
			String[] fieldVals = fieldString.split("=");
			// Pairs with unknown names are skipped; the first Field whose name matches takes the
			// value.
			for(Field f : Field.values())
			{
				if(!(f.name.equals(fieldVals[0])))
				{
					continue;
				}

				String val = fieldVals[1];
				if((f == Field.sx || f == Field.sy) && (version == 1))
				{
					// Version 1 stored sx/sy on an older scale, so they are converted as they are
					// read.
					val = getNewScale(val);
				}

				map.put(f, val);

				neededSet.remove(f);

				break;
			}
		}

		// if a field is not found, set it to default.
		for(Field f : neededSet)
		{
			// getFloat stores the default for each field that was not found.
			getFloat(f);
		}
	}

	private String getNewScale(String val)
	{
		String result;
		try
		{
			// Squares the old value, maps it through lerp between 1 and 60, offsets and divides it
			// back, then takes the square root rounded down to 4 decimals; text that does not
			// parse is returned unchanged.
			float oldScale = Float.valueOf(val);

			float scale2 = oldScale * oldScale;

			float interpolatedScale = Util.lerp(1f, 60f, scale2);

			float targetScale = (interpolatedScale - 0.05f) / 59.95f;

			double roundedScale = 0.0001 * Math.floor(10000 * Math.sqrt(targetScale));

			result = "" + roundedScale;
		}
		catch(Exception e)
		{
			result = val;
		}
		return result;
	}

	public static ArrayList<Sharam> getList(SharedPreferences prefs)
	{
		String fromPrefs = Util.getString(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_SHAPE_LIST);

		ArrayList<Sharam> sharams = getList(fromPrefs);

		String output = toPrefString(sharams);

		// Commits only when reserializing changed the text, e.g. version-1 lists or lists with
		// missing fields, so the stored string moves to the current format.
		boolean eq = TextUtils.equals(fromPrefs, output);
		if(!eq)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SHARAMS, output);
			editor.commit();
		}

		return sharams;
	}

	public static ArrayList<Sharam> getList(String fromPrefs)
	{
		ArrayList<Sharam> sharams = new ArrayList<Sharam>();

		if(!TextUtils.isEmpty(fromPrefs))
		{
			String[] sharamStrings = fromPrefs.split(";");

			int firstIndex = 0;
			int version = 1;
			int num = sharamStrings.length;
			// The leading version entry is skipped and not counted as a shape.
			if(fromPrefs.startsWith("version"))
			{
				firstIndex = 1;
				num--;
				version = 2;
			}

			int index = 0;
			// Depth is spread evenly by position: 3 shapes get 0, 0.5 and 1, and a single shape
			// gets 0.
			float denom = num == 1 ? 1 : (num - 1);

			for(int i = firstIndex; i < sharamStrings.length; i++)
			{
				String sharamString = sharamStrings[i];
				Sharam sharam = new Sharam();

				sharam.fromPrefString(sharamString, version);

				sharam.depth = index / denom;

				sharams.add(sharam);

				index++;
			}
		}

		return sharams;
	}

	public static void putList(SharedPreferences prefs, ArrayList<Sharam> sharams)
	{
		String output = toPrefString(sharams);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SHARAMS, output);
		editor.commit();
	}

	public static String toPrefString(ArrayList<Sharam> sharams)
	{
		// An empty list gives an empty string without a version marker, which getList reads back
		// as an empty list.
		String output = sharams.size() != 0 ? "version=2;" : "";
		for(Sharam s : sharams)
		{
			output += s.toPrefString();
			output += ";";
		}
		return output;
	}

	public boolean isCircle()
	{
		// Type 0 is the first combo entry.
		return getFloat(Field.type) == 0;
	}

	public static Sharam makeOverlay()
	{
		Sharam sharam = new Sharam();
		sharam.putFloat(Field.type, 1);
		sharam.putFloat(Field.color, 0);

		sharam.putFloat(Field.sx, 1);
		sharam.putFloat(Field.sy, 1);

		sharam.putFloat(Field.shadowlength, 0);

		// Depth 1.01 puts the overlay beyond the 0..1 range of list shapes.
		sharam.depth = 1.01f;

		return sharam;
	}

	public static String randomize(String prefString, Context c)
	{
		ArrayList<SpriteSheet.Sprite> sprites = RandomizeActivity.getRandomTextures(c);
		ArrayList<Sharam> sharams = getList(prefString);

		final int numSprites = sprites.size();
		int t1 = SpriteSheet.Sprite.normal.id;
		int t2 = SpriteSheet.Sprite.normal.id;
		// Two textures are chosen from the random set; each shape then has a 70% chance of getting
		// one of them, picked by coin flip, and otherwise gets the normal sprite. With no sprites,
		// every shape gets normal.
		if(numSprites == 1)
		{
			t1 = sprites.get(0).id;
			t2 = t1;
		}
		else if(numSprites != 0)
		{
			t1 = sprites.get(rand.nextInt(numSprites)).id;
			t2 = sprites.get(rand.nextInt(numSprites)).id;
		}

		for(Sharam s : sharams)
		{
			int texIndex = SpriteSheet.Sprite.normal.id;
			if(numSprites != 0 && rand.nextDouble() < 0.7)
			{
				texIndex = rand.nextBoolean() ? t1 : t2;
			}

			s.putFloat(Field.tex, texIndex);
		}

		return toPrefString(sharams);
	}
}
