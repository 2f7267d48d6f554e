/*
 * Holds the game's shared resources and data: one static font and five sound slots, the
 * preferences object, two background colours, the five tutorial texts and the table of levels.
 * getFont builds a scaled, linearly filtered font, and playSound checks the sound setting before
 * each play. The level rows follow Level's encoding and the moves the tutorial texts describe. For
 * example, level 1 starts from rows 1 and 3 with two columns. Its demo "0I0A" inverts row 0 from
 * 01 to 10, which is 2, then red-drops it onto 3, and 2 AND 3 gives 2, its result.
 */
package com.obvadex.circuit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * The shared font, sounds and preferences, the colours, the tutorial texts and the levels.
 * SimplePuzzle.reCreateFont fills the font and sounds; prefs is read when this class loads, so
 * Gdx.app must exist by then.
 */
public class Constants {

	/**
	 * A single static instance, so the scale getFont gives it applies to all text drawn with this
	 * object.
	 */
	public static BitmapFont font;

	/**
	 * These stay null until SimplePuzzle.reCreateFont loads them. playSound only uses its argument
	 * when effects are on, so with effects off a null sound goes unnoticed.
	 */
	public static Sound buttonPushSound, bounceSound, runSound, explosionSound, flyBySound;

	/**
	 * GameHarness clears and flushes this object before each game it starts, so every test begins
	 * with no saved progress. Its headless application maps each preferences name to a file in a
	 * temporary folder.
	 */
	public static Preferences prefs = Gdx.app.getPreferences("com.obvadex.circuit");

	/**
	 * Both colours hold the same values but are separate Color objects. Color is mutable and final
	 * only fixes the reference, so changing one colour's components in place leaves the other as
	 * it is.
	 */
	public static final Color HOME_BACKGROUND_COLOR = new Color(0.53f, 0.81f, 0.92f, 1f);
	public static final Color SELECT_PAGE_BACKGROUND_COLOR = new Color(0.53f, 0.81f, 0.92f, 1f);

	public static final int[] REVIEW_STAGES_NUMBER = {5, 10, 15};

	/** The tutorial texts: 0 invert, 1 shift left, 2 shift right, 3 red drop, 4 green drop. */
	public static final String[] buttonDescriptions = {
		"Invert: every block of this row turns to the other color.",
		"Shift left: the row moves one step left, and its leftmost block goes round to the right end.",
		"Shift right: the row moves one step right, and its rightmost block goes round to the left end.",
		"Red drop: the row falls onto the row below. A block stays green only where both rows are green.",
		"Green drop: the row falls onto the row below. A block is green where either row is green."
	};

	/**
	 * Level 0 is the tutorial. Arguments: timestamp, maxHeartNum, invEnable, shiftEnable, orEnable,
	 * bitNumber, inputs, result, solution.
	 */
	public static final Level[] levels = {
		new Level(20150301, 3, new boolean[]{true, false, false}, new boolean[]{true, true, false}, new boolean[]{false, true, false}, 3, new int[]{1, 7, 0}, 6, "0I0L0A1R1O"),
		new Level(20150302, 3, new boolean[]{true, false}, new boolean[]{false, false}, new boolean[]{true, false}, 2, new int[]{1, 3}, 2, "0I0A"),
		new Level(20150303, 3, new boolean[]{false, false}, new boolean[]{true, false}, new boolean[]{true, false}, 3, new int[]{4, 3}, 1, "0L0A"),
		new Level(20150304, 3, new boolean[]{true, true, false}, new boolean[]{true, true, false}, new boolean[]{true, true, true}, 3, new int[]{2, 1, 6}, 4, "0I0AaRaA"),
		new Level(20150305, 5, new boolean[]{false, true}, new boolean[]{true, false}, new boolean[]{false, true}, 4, new int[]{1, 6}, 2, "0L0A"),
		new Level(20150306, 5, new boolean[]{false, true, true}, new boolean[]{false, true, true}, new boolean[]{false, true, true}, 4, new int[]{7, 5, 4}, 10, "0AaRaIaO2R"),
		new Level(20150307, 5, new boolean[]{true, true, false}, new boolean[]{false, true, true}, new boolean[]{true, true, true}, 4, new int[]{11, 13, 14}, 5, "0I0OaLaA2R"),
		new Level(20150308, 5, new boolean[]{true, true, true, false}, new boolean[]{true, true, true, false}, new boolean[]{true, true, false, false}, 4, new int[]{11, 13, 5, 11}, 10, "0I0R0O1R1I1O2L2A"),
		new Level(20150309, 5, new boolean[]{false, false, true}, new boolean[]{false, false, true}, new boolean[]{true, false, true}, 5, new int[]{26, 9, 13}, 13, "0O1A2L2I"),
		new Level(20150310, 5, new boolean[]{true, true, false, true}, new boolean[]{true, true, false, false}, new boolean[]{true, false, true, false}, 5, new int[]{12, 5, 23, 1}, 30, "0A1L1I1AbAcI"),
		new Level(20150311, 7, new boolean[]{true, false, true, true}, new boolean[]{true, false, false, true}, new boolean[]{true, true, false, true}, 5, new int[]{7, 23, 28, 27}, 28, "0R0I0O1A2I2AcI"),
		new Level(20150312, 7, new boolean[]{true, false, false, true, false}, new boolean[]{false, true, true, false, true}, new boolean[]{false, true, true, false, false}, 5, new int[]{20, 29, 22, 3, 7}, 1, "0I0A1L1ObA3A4R"),
		new Level(20150313, 7, new boolean[]{false, true, true, true}, new boolean[]{false, false, true, true}, new boolean[]{false, false, false, true}, 6, new int[]{61, 43, 10, 31}, 59, "0A1I1A2L2AcI"),
		new Level(20150314, 7, new boolean[]{false, true, true, false, true}, new boolean[]{true, false, false, false, true}, new boolean[]{false, false, true, true, false}, 5, new int[]{21, 26, 14, 16, 13}, 4, "0AaIaA2I2A3OdLdI"),
		new Level(20150315, 7, new boolean[]{true, true, true, false, false}, new boolean[]{true, false, true, false, true}, new boolean[]{true, true, true, true, true}, 6, new int[]{13, 6, 12, 52, 45}, 8, "0L0AaIaA2R2AcA4L"),
		new Level(20150316, 7, new boolean[]{true, true, false, true, true}, new boolean[]{false, true, false, false, true}, new boolean[]{true, false, true, true, false}, 6, new int[]{8, 8, 8, 26, 57}, 39, "0O1I1R1AbOcA4I"),
		new Level(20150317, 7, new boolean[]{true, false, false, true, true, true}, new boolean[]{false, false, false, false, true, false}, new boolean[]{false, false, true, false, false, false}, 6, new int[]{29, 23, 48, 49, 7, 34}, 34, "0I0AaA2AcIcAdRdA"),
		new Level(20150318, 7, new boolean[]{false, true, true, true, true, true}, new boolean[]{false, false, true, true, true, true}, new boolean[]{true, true, true, true, false, true}, 6, new int[]{25, 55, 29, 45, 30, 19}, 61, "0AaO2L2OcIcOdIdAeIeL"),
		new Level(20150319, 7, new boolean[]{false, true, false, true, true, false}, new boolean[]{true, false, true, true, true, true}, new boolean[]{false, true, false, true, true, true}, 6, new int[]{41, 47, 3, 45, 27, 1}, 18, "0L0A1I1A2R2AcRcIcA4L4I4O5L")
	};

	/**
	 * Loads a font with a linear filter on its page and the given scale.
	 */
	public static BitmapFont getFont(String file, float scale) {
		// Gdx.files.internal resolves the path among the packaged assets, and the font's page
		// image is loaded along with the font file.
		BitmapFont font = new BitmapFont(Gdx.files.internal(file));
		// A linear filter blends neighbouring texels when glyphs are drawn at a scale other than
		// 1. Scaled text then looks smooth instead of blocky.
		font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// The scale is stored in the font data, so every later draw with this font uses it. For
		// example, a scale of 2 doubles the glyph size and the line height.
		font.getData().setScale(scale);
		return font;
	}

	/**
	 * Plays the sound only while sound effects are on.
	 */
	public static void playSound(Sound sound) {
		// The setting is read on every call, so turning effects off silences the very next sound
		// and nothing needs reloading.
		if (PersistenceUtils.isSoundEffectOn()) {
			sound.play();
		}
	}
}
