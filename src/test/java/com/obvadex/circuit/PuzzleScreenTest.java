/*
 * Drives PuzzleScreen through GameHarness. Each test installs a small Level with useLevel, opens
 * it with puzzle, and makes moves by naming a button array and a row. It then reads each row back
 * as a bit mask, or -1 once the row is gone, together with the screen's dialog index. The tests
 * cover invert, left and right shifts limited to one step from a row's start, and red and green
 * drops that merge one row into the next. They also cover the first-solve reward and unlock, the
 * hearts a restart costs, saving the board on leaving, a failed purchase, and the fail check that
 * opens dialog 6.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvadex.utils.NImageTextButton;
import com.obvadex.utils.ResourceLoader;

import java.util.List;
import java.util.NavigableMap;

import org.junit.Test;

public class PuzzleScreenTest {

	/**
	 * Per-row flags handed to Level: ALL turns an option on for all three rows, NONE turns it off.
	 */
	private static final boolean[] ALL = {true, true, true};
	private static final boolean[] NONE = {false, false, false};

	private final GameHarness harness = GameHarness.loaded();

	@Test
	public void movesInvertShiftWithinOneStepAndDrop() throws InterruptedException {
		// Three 4-bit rows, with row 0 starting at 0b0011.
		GameHarness.useLevel(1, new Level(900001, 3, ALL, ALL, ALL, 4, new int[] {0b0011, 0b0110, 0b1100}, 0b0101, "0A1A"));
		harness.puzzle(1);
		// Invert flips all four bits, so 0b0011 becomes 0b1100.
		harness.move("invertButtons", 0);
		assertEquals(0b1100, harness.row(0));
		// A direct click starts the invert's animation. After 700 ms, longer than the animation,
		// one frame returns the screen to READY with the row back at 0b0011.
		harness.click(GameHarness.<NImageTextButton[]>field(harness.game.getScreen(), "invertButtons")[0]);
		Thread.sleep(700);
		harness.frame();
		assertEquals("a frame late past the animation ends it", "READY", harness.state());
		assertEquals(0b0011, harness.row(0));
		harness.move("invertButtons", 0);
		// After a second invert gives 0b1100 again, a left shift rotates 0b1100 into 0b1001: the
		// top bit falls off and wraps to bit 0.
		harness.move("leftShiftButtons", 0);
		assertEquals("the top bit wraps to bit 0", 0b1001, harness.row(0));
		harness.move("leftShiftButtons", 0);
		assertEquals("one step left of the start at most", 0b1001, harness.row(0));
		// Two right shifts go from one step left of the start to one step right of it: 0b1001,
		// then 0b1100, then 0b0110.
		harness.move("rightShiftButtons", 0);
		harness.move("rightShiftButtons", 0);
		assertEquals(0b0110, harness.row(0));
		harness.move("rightShiftButtons", 0);
		assertEquals("one step right of the start at most", 0b0110, harness.row(0));

		// A red drop removes row 0 and ANDs it into row 1: 0b0110 & 0b0110 = 0b0110.
		harness.move("rushDownRedButtons", 0);
		assertEquals(-1, harness.row(0));
		assertEquals("red drop: green where both are", 0b0110, harness.row(1));
		// The merged value becomes row 1's new start, so a right shift to 0b0011 is allowed.
		harness.move("rightShiftButtons", 1);
		assertEquals("the merged row shifts from 0 again", 0b0011, harness.row(1));
		// A green drop ORs row 1 into row 2: 0b0011 | 0b1100 = 0b1111, which leaves one row.
		harness.move("rushDownGreenButtons", 1);
		assertEquals("green drop: green where either is", 0b1111, harness.row(2));
		assertEquals(1, harness.rows());
	}

	@Test
	public void solvingRewardsTheFirstSolveOnlyAndUnlocksTheNext() {
		// Two 2-bit rows with target 0b10. The red drop gives 0b10 & 0b11 = 0b10, which solves the
		// level at once.
		GameHarness.useLevel(1, new Level(900002, 3, NONE, NONE, NONE, 2, new int[] {0b10, 0b11}, 0b10, "0A"));
		harness.puzzle(1);
		harness.move("rushDownRedButtons", 0);
		assertEquals(7, harness.dialogIndex());
		assertNotNull(harness.button("Next"));
		// With integer division, 2*2/3 is 1, so the reward is max(1, 1) + 1 = 2, added to the
		// starting 20.
		assertEquals("20 + max(1, 2*2/3) + 1", 22, PersistenceUtils.getScore());
		assertTrue(PersistenceUtils.isStageSolved(1));
		// Solving level 1 adds level 2's timestamp to the unlocked stages.
		assertTrue(PersistenceUtils.getUnLockedStageTimestamps().contains(Constants.levels[2].getTimestamp()));
		assertEquals(1, PersistenceUtils.getTotalSolvedStages());
		ResourceLoader loader = harness.game.resourceLoader;
		// The surviving row, key 1, now shows happy faces.
		NavigableMap<Integer, List<NImageTextButton>> rows = GameHarness.field(harness.game.getScreen(), "currentBlocks");
		assertSame("happy faces", loader.redHappyFace, GameHarness.upTexture(rows.get(1).get(0)));
		assertSame(loader.greenHappyFace, GameHarness.upTexture(rows.get(1).get(1)));

		// Restart on a solved level brings back both rows.
		harness.click("Restart");
		assertEquals(2, harness.rows());
		NImageTextButton solvedStamp = GameHarness.field(harness.game.getScreen(), "solvedStamp");
		assertNotNull("solved stages show the stamp", solvedStamp.getStage());
		// Score 22 uses three digit buttons: the hundreds digit is off stage and the other two use
		// texture 2.
		NImageTextButton[] score = GameHarness.field(harness.game.getScreen(), "diamondNumber");
		assertNull("no hundreds digit", score[0].getStage());
		assertSame(loader.diamondNumberTextures[2], GameHarness.upTexture(score[1]));
		assertSame(loader.diamondNumberTextures[2], GameHarness.upTexture(score[2]));
		// Solving the same level again adds no points and no solve count.
		harness.move("rushDownRedButtons", 0);
		assertEquals("no second reward", 22, PersistenceUtils.getScore());
		assertEquals(1, PersistenceUtils.getTotalSolvedStages());

		// Next opens stage 2 and saves it as the current stage.
		harness.click("Next");
		assertEquals(2, (int) GameHarness.<Integer>field(harness.game.getScreen(), "stageIndex"));
		assertEquals(2, PersistenceUtils.getCurrentStageIndex());

		// The last level offers no Next button, and Home returns to the stage list.
		int last = Constants.levels.length - 1;
		GameHarness.useLevel(last, new Level(900003, 3, NONE, NONE, NONE, 2, new int[] {0b10, 0b11}, 0b10, "0A"));
		harness.puzzle(last);
		harness.move("rushDownRedButtons", 0);
		assertNull(harness.button("Next"));
		harness.click("Home");
		assertTrue(harness.game.getScreen() instanceof SelectStageScreen);
	}

	@Test
	public void failingRestartCostsAHeartAndIsFreeOnDesktopWithoutHearts() {
		// Red drop gives 0b01 & 0b10 = 0b00, and with every move disabled the target 0b11 is out
		// of reach.
		GameHarness.useLevel(1, new Level(900004, 2, NONE, NONE, NONE, 2, new int[] {0b01, 0b10}, 0b11, "0O"));
		harness.puzzle(1);
		ResourceLoader loader = harness.game.resourceLoader;
		NImageTextButton heartNumber = GameHarness.field(harness.game.getScreen(), "heartNumber");
		// This level starts with 2 hearts, drawn with heart texture 2.
		assertSame(loader.heartNumberTextures[2], GameHarness.upTexture(heartNumber));
		// Each failed drop followed by Restart costs one heart, going 2, 1, 0, and the heart
		// texture follows the count.
		for (int hearts = 1; hearts >= 0; hearts--) {
			harness.move("rushDownRedButtons", 0);
			assertTrue(harness.shows("There is no way to solve this level now. Restart"));
			harness.click("Restart");
			assertEquals(hearts, PersistenceUtils.getHeart(1));
			assertEquals(2, harness.rows());
			assertSame(loader.heartNumberTextures[hearts], GameHarness.upTexture(heartNumber));
		}
		// With 0 hearts the fail dialog offers an ad instead, and View restarts without changing
		// the count.
		harness.move("rushDownRedButtons", 0);
		assertTrue(harness.shows("no retry available. View Ad to get 5 more retries"));
		harness.click("View");
		assertEquals("restarted for free", 2, harness.rows());
		assertEquals(0, PersistenceUtils.getHeart(1));
	}

	@Test
	public void restartButtonIsFreeOnAnUntouchedBoardElseCostsAHeart() {
		GameHarness.useLevel(1, new Level(900005, 3, ALL, ALL, ALL, 3, new int[] {1, 2, 4}, 7, "0O1O"));
		harness.puzzle(1);
		// Circle button 4 on an untouched board restarts at once, with no dialog.
		harness.click(harness.circleButton(4));
		assertEquals(-1, harness.dialogIndex());
		// Inverting row 1 in 3 bits turns 0b010 into 0b101.
		harness.move("invertButtons", 1);
		harness.click(harness.circleButton(4));
		assertTrue(harness.shows("Restart this level"));
		harness.click("Cancel");
		assertEquals(0b101, harness.row(1));
		harness.click(harness.circleButton(4));
		// OK restarts the level, costs one heart (leaving 2), and resets row 1 to its start value
		// of 2.
		harness.click("OK");
		assertEquals(2, PersistenceUtils.getHeart(1));
		assertEquals(2, harness.row(1));
	}

	@Test
	public void homeSavesAPlayedBoardAndReopeningRestoresIt() {
		// Shifts row 2, inverts row 1, then drops row 0 green into row 1.
		GameHarness.useLevel(1, new Level(900006, 3, ALL, ALL, ALL, 3, new int[] {0b011, 0b110, 0b100}, 0b111, "0O1O"));
		harness.puzzle(1);
		harness.move("leftShiftButtons", 2);
		harness.move("invertButtons", 1);
		harness.move("rushDownGreenButtons", 0);
		int merged = harness.row(1), shifted = harness.row(2);
		// Circle button 2 goes home, and on a played board it first asks to save.
		harness.click(harness.circleButton(2));
		assertTrue(harness.shows("Return to menu page? The game will be saved."));
		harness.click("OK");
		assertTrue(harness.game.getScreen() instanceof SelectStageScreen);
		assertEquals(1, PersistenceUtils.getCurrentStageIndex());

		// Reopening restores the removed row as -1, the merged and shifted rows, and row 2's shift
		// value of -1, so its left limit still holds.
		harness.puzzle(1);
		assertEquals(-1, harness.row(0));
		assertEquals(merged, harness.row(1));
		assertEquals(shifted, harness.row(2));
		assertEquals(-1, GameHarness.<int[]>field(harness.game.getScreen(), "shiftValues")[2]);
		harness.move("leftShiftButtons", 2);
		assertEquals("still at its left limit", shifted, harness.row(2));

		// Level 2 has no played board, so home leaves without a dialog.
		harness.puzzle(2);
		harness.click(harness.circleButton(2));
		assertTrue("an untouched board leaves at once", harness.game.getScreen() instanceof SelectStageScreen);
	}

	@Test
	public void buyFromThePuzzleEndsInRetry() {
		harness.puzzle(1);
		// Circle button 1 is buy; OK starts the purchase.
		harness.click(harness.circleButton(1));
		harness.click("OK");
		// One frame lets the purchase answer arrive before the failure dialog, index 5, is
		// checked.
		harness.frame();
		assertTrue(harness.shows("Failed to pay for Premium User"));
		assertEquals(5, harness.dialogIndex());
		harness.click("Cancel");
		assertEquals(-1, harness.dialogIndex());
	}

	@Test
	public void checkFailAllowsOneShiftOrInvertOfTheLastRow() {
		boolean[] no = {false, false};
		boolean[] yes = {true, true};
		// 3 bits; a red drop of 0b111 onto 0b001 leaves 0b001
		assertFalse("one shift away", fails(no, yes, 0b010));
		assertTrue("shift disabled", fails(no, no, 0b010));
		// 0b110 is 0b001 inverted in 3 bits.
		assertFalse("inverted", fails(yes, no, 0b110));
		// 0b101 is 0b110 rotated left once.
		assertFalse("inverted and shifted", fails(yes, yes, 0b101));
		// 0b111 cannot be reached from 0b001 by one shift, one invert, or both.
		assertTrue("out of reach", fails(yes, yes, 0b111));

		// 4 bits; 0b0001 shifted right is 0b1000, at the right limit
		GameHarness.useLevel(1, new Level(900008, 3, no, yes, no, 4, new int[] {0b1111, 0b0001}, 0b0010, "0A1L"));
		harness.puzzle(1);
		harness.move("rushDownRedButtons", 0);
		// Red drop gives 0b1111 & 0b0001 = 0b0001, and the right shift makes it 0b1000. The check
		// must count the way back through the start to 0b0010 and not report a fail.
		harness.move("rightShiftButtons", 1);
		assertEquals("two left shifts back", -1, harness.dialogIndex());
	}

	/**
	 * Puts two 3-bit rows, 0b111 over 0b001, with the given invert and shift flags, drops row 0
	 * red, and tells whether the fail dialog, index 6, opened.
	 */
	private boolean fails(boolean[] inv, boolean[] shift, int result) {
		GameHarness.useLevel(1, new Level(900007, 3, inv, shift, new boolean[] {false, false}, 3, new int[] {0b111, 0b001}, result, "0A"));
		harness.puzzle(1);
		harness.move("rushDownRedButtons", 0);
		assertEquals(0b001, harness.row(1));
		return harness.dialogIndex() == 6;
	}
}
