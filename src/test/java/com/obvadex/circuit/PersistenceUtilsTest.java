/*
 * Checks how PersistenceUtils keeps player progress in Constants.prefs: values for a new player,
 * the stage lock rules, hearts per level, a saved board, and reading values back after a restart.
 * JUnit 4 builds a new instance for each test, so each test gets a fresh GameHarness, and
 * newPlayerDefaults expects that harness to hold no saved progress. The last test swaps
 * Constants.prefs for a newly fetched Preferences of the same name to act as a new launch, and
 * puts the old object back in finally.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Pixmap;
import com.obvadex.utils.NImageTextButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class PersistenceUtilsTest {

	private final GameHarness harness = GameHarness.start();

	@Test
	public void newPlayerDefaults() {
		assertEquals(20, PersistenceUtils.getScore());
		// A new player's hearts for a level equal that level's maximum from Constants.levels.
		assertEquals(Constants.levels[3].getMaxHeartNum(), PersistenceUtils.getHeart(3));
		// With nothing saved the current stage index is -1, not stage 0.
		assertEquals(-1, PersistenceUtils.getCurrentStageIndex());
		assertTrue(PersistenceUtils.isSoundEffectOn());
	}

	@Test
	public void lockOpensByTutorialSolvesUnlocksOrPremium() {
		// Stage 0 is open from the start, but stage 2 stays locked until stage 1 is solved.
		assertFalse(PersistenceUtils.isStageLocked(0));
		assertTrue(PersistenceUtils.isStageLocked(2));
		PersistenceUtils.saveSolvedStage(1);
		assertFalse("the previous level is solved", PersistenceUtils.isStageLocked(2));
		assertTrue(PersistenceUtils.isStageLocked(3));
		// Stage 4 was never solved, yet stage 5 opens because it is solved itself.
		PersistenceUtils.saveSolvedStage(5);
		assertFalse("solved itself", PersistenceUtils.isStageLocked(5));
		// clearLockStage opens a stage that has no solves at all.
		PersistenceUtils.clearLockStage(7);
		assertFalse("unlocked", PersistenceUtils.isStageLocked(7));
		// Premium opens even the last stage.
		PersistenceUtils.setSuperUser();
		assertFalse(PersistenceUtils.isStageLocked(Constants.levels.length - 1));
	}

	@Test
	public void savedEntriesOfOtherLevelsStay() {
		PersistenceUtils.saveHeart(1, 4);
		// Saving level 2 must not overwrite level 1's entry, and 0 is stored as given.
		PersistenceUtils.saveHeart(2, 0);
		assertEquals(4, PersistenceUtils.getHeart(1));
		assertEquals(0, PersistenceUtils.getHeart(2));
	}

	@Test
	public void boardStateRoundTripsUntilCleared() {
		Texture texture = new Texture(new Pixmap(1, 1, Pixmap.Format.RGBA8888));
		// The TreeMap gives saveState the rows in key order, 1 then 2.
		Map<Integer, List<NImageTextButton>> rows = new TreeMap<Integer, List<NImageTextButton>>();
		rows.put(1, Arrays.asList(block(texture, true), block(texture, false)));
		rows.put(2, Arrays.asList(block(texture, false), block(texture, false)));
		// Stores level 4's board with the shift values {0, 1, -1}.
		PersistenceUtils.saveState(4, rows, new int[] {0, 1, -1});

		List<Integer> shifts = new ArrayList<Integer>();
		Map<Integer, List<Boolean>> restored = PersistenceUtils.restoreState(4, shifts);
		// Only each block's isRed flag comes back, grouped by row key.
		assertEquals("{1=[true, false], 2=[false, false]}", restored.toString());
		assertEquals(Arrays.asList(0, 1, -1), shifts);
		// A level with no saved board gives null.
		assertNull("other levels have no board", PersistenceUtils.restoreState(5, shifts));

		// Saving a null board and null shifts clears level 4's entry, so the restore gives null.
		PersistenceUtils.saveState(4, null, null);
		assertNull(PersistenceUtils.restoreState(4, shifts));
	}

	/**
	 * Builds a block with one texture for both images, marked red or not red by isRed.
	 */
	private static NImageTextButton block(Texture texture, boolean red) {
		NImageTextButton block = new NImageTextButton(texture, texture);
		block.isRed = red;
		return block;
	}

	@Test
	public void progressIsReadBackByTheNextStart() {
		PersistenceUtils.saveScore(37);
		PersistenceUtils.saveSolvedStage(2);
		PersistenceUtils.setSoundEffect(false);
		Preferences current = Constants.prefs;
		// A Preferences fetched again by the same name must see the values written through the old
		// object.
		Constants.prefs = Gdx.app.getPreferences("com.obvadex.circuit");
		try {
			assertEquals(37, PersistenceUtils.getScore());
			assertTrue(PersistenceUtils.isStageSolved(2));
			assertFalse(PersistenceUtils.isSoundEffectOn());
		} finally {
			// Restores the harness's object so that later code keeps using it.
			Constants.prefs = current;
		}
	}
}
