/*
 * Tests the home screen through GameHarness: the intro loads assets and shows only Menu, Quick
 * Start chooses which stage to open, and the sound toggle is saved and carried over to the stage
 * screen.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;

import org.junit.Test;

public class HomeScreenTest {

	@Test
	public void introLoadsAssetsThenShowsMenuOnly() {
		GameHarness harness = GameHarness.start();
		assertTrue(harness.game.getScreen() instanceof HomeScreen);
		assertNull(harness.button("Menu"));
		harness.waitFor("Menu", () -> harness.button("Menu") != null);
		// While the intro runs, Menu is present but Quick Start is not.
		assertNull(harness.button("Quick Start"));
		harness.waitFor("the end of the intro",
				() -> (Integer) GameHarness.field(harness.game.getScreen(), "state") == 8);
		HomeScreen home = (HomeScreen) harness.game.getScreen();
		// Hiding and showing the screen again restarts the load, so Menu disappears until loading
		// finishes once more.
		home.hide();
		home.show();
		home.resize(576, 768);
		assertNull("shown again, the load starts over", harness.button("Menu"));
		harness.waitFor("Menu once shown again", () -> harness.button("Menu") != null);

		harness.click("Menu");
		assertTrue(harness.game.getScreen() instanceof SelectStageScreen);
	}

	@Test
	public void quickStartOpensCurrentStageOrTheNextOpenOne() {
		// Stage 3 is unsolved here, so Quick Start opens it as it is.
		assertEquals(3, quickStart(3, false, false));
		// current solved: the next one opens, being unlocked by that solve
		assertEquals(4, quickStart(3, true, false));
		// current and next solved: the current one again
		assertEquals(3, quickStart(3, true, true));
		// the last level has no next
		int last = Constants.levels.length - 1;
		assertEquals(last, quickStart(last, true, false));
	}

	/**
	 * Saves the current stage and which stages are solved, then rebuilds the home screen so it
	 * reads them. It returns the stage index of the screen that Quick Start opens.
	 */
	private int quickStart(int current, boolean currentSolved, boolean nextSolved) {
		GameHarness harness = GameHarness.start();
		PersistenceUtils.saveCurrentStageIndex(current);
		if (currentSolved) PersistenceUtils.saveSolvedStage(current);
		if (nextSolved) PersistenceUtils.saveSolvedStage(current + 1);
		harness.game.showHomeScreen();
		harness.waitFor("Quick Start", () -> harness.button("Quick Start") != null);
		assertNotNull(harness.button("Menu"));
		harness.click("Quick Start");
		return GameHarness.<Integer>field(harness.game.getScreen(), "stageIndex");
	}

	@Test
	public void soundToggleIsRememberedOnHomeAndStageScreens() {
		GameHarness harness = GameHarness.loaded();
		ImageTextButton sound = GameHarness.field(harness.game.getScreen(), "soundButton");
		harness.click(sound);
		assertFalse(PersistenceUtils.isSoundEffectOn());
		assertTrue(sound.isChecked());

		harness.click("Menu");
		// Index 0 of the stage screen's circle buttons is the sound toggle. It is read by
		// reflection to check the checked state that the home screen saved.
		ImageTextButton stageSound = GameHarness.<ImageTextButton[]>field(harness.game.getScreen(), "circleFunctionButtons")[0];
		assertTrue("the stage screen shows sound off", stageSound.isChecked());
		harness.click(stageSound);
		assertTrue(PersistenceUtils.isSoundEffectOn());
		assertFalse(stageSound.isChecked());
	}
}
