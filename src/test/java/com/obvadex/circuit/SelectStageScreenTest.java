/*
 * Tests SelectStageScreen, reached by clicking Menu through a GameHarness that each test builds
 * itself, so one test can supply its own ad and store objects. It checks level labels, paging of
 * the level list, the textures for solved, open and locked levels, the item height, the
 * locked-level dialog, and buying Premium with a store that fails and with one that succeeds. The
 * helpers read the screen's fields by name through GameHarness.field, and a level counts as listed
 * when its button is on a Stage.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.obvadex.desktop.AdNetworkStandIn;
import com.obvadex.utils.NImageTextButton;
import com.obvadex.utils.NavigateActorList;
import com.obvadex.utils.ResourceLoader;

import org.junit.Test;

public class SelectStageScreenTest {

	/**
	 * Set inside each test, not at declaration, so the last test can pass its own store.
	 */
	private GameHarness harness;

	private SelectStageScreen open() {
		harness.click("Menu");
		return (SelectStageScreen) harness.game.getScreen();
	}

	private NImageTextButton[] levelButtons() {
		return GameHarness.field(harness.game.getScreen(), "levelButtons");
	}

	private NImageTextButton[] circleButtons() {
		return GameHarness.field(harness.game.getScreen(), "circleFunctionButtons");
	}

	private boolean onList(int level) {
		return levelButtons()[level].getStage() != null;
	}

	@Test
	public void listShowsStylesPagesAndOpensOnTheCurrentPage() {
		harness = GameHarness.loaded();
		PersistenceUtils.saveSolvedStage(0);
		PersistenceUtils.saveSolvedStage(1);
		// Current stage 9 makes the list open on the page with levels 8 to 15.
		PersistenceUtils.saveCurrentStageIndex(9);
		open();
		NImageTextButton[] levels = levelButtons();
		assertEquals("DEMO", levels[0].getText().toString());
		assertEquals("  Lv.16 [6X6]", levels[16].getText().toString());
		// A page holds eight levels: 0 to 7, then 8 to 15, then 16 to the last.
		assertTrue(onList(8) && onList(15) && !onList(7) && !onList(16));
		NImageTextButton[] arrows = GameHarness.field(harness.game.getScreen(), "levelNavigateButtons");
		harness.click(arrows[1]);
		assertTrue(onList(16) && onList(Constants.levels.length - 1) && !onList(15));
		// A forward click on the last page keeps that page.
		harness.click(arrows[1]);
		assertTrue("no page past the last", onList(16));
		// Two back clicks reach the first page.
		harness.click(arrows[0]);
		harness.click(arrows[0]);
		assertTrue(onList(0) && onList(7) && !onList(8));
		ResourceLoader loader = harness.game.resourceLoader;
		// Up texture index 1 marks solved, 0 open and 2 locked. Level 2 is open because level 1 is
		// solved, while level 3 stays locked.
		assertSame("solved", loader.levelButtonUpTexture[1], GameHarness.upTexture(levels[1]));
		assertSame("open", loader.levelButtonUpTexture[0], GameHarness.upTexture(levels[2]));
		assertSame("locked", loader.levelButtonUpTexture[2], GameHarness.upTexture(levels[3]));

		NavigateActorList list = GameHarness.field(harness.game.getScreen(), "levelList");
		// 400 * 0.8 / 10 is 32, and a percentage of 0.5 gives 16.
		list.setItemHeightPercentage(0.5f);
		list.setup();
		assertEquals("half of a 400 * 0.8 / 10 row", 16f, levels[0].getHeight(), 0.01f);
	}

	@Test
	public void lockedLevelShowsDialogAndOpenLevelStarts() {
		harness = GameHarness.loaded();
		SelectStageScreen screen = open();
		// Level 2 is locked for a new player, so the screen stays and shows the locked dialog.
		harness.click(levelButtons()[2]);
		assertSame(screen, harness.game.getScreen());
		assertTrue(harness.shows("Oops! This level is locked"));
		harness.click("Cancel");
		// Cancel and OK both close the dialog and clear readyToShowDialog.
		assertFalse(screen.getReadyToShowDialog().get());
		harness.click(levelButtons()[2]);
		harness.click("OK");
		assertFalse(screen.getReadyToShowDialog().get());

		// Once level 1 is solved, the same button opens PuzzleScreen on stage 2.
		PersistenceUtils.saveSolvedStage(1);
		harness.click(levelButtons()[2]);
		assertTrue(harness.game.getScreen() instanceof PuzzleScreen);
		assertEquals(2, (int) GameHarness.<Integer>field(harness.game.getScreen(), "stageIndex"));
	}

	@Test
	public void buyWithTheBillingStandInEndsInRetry() {
		harness = GameHarness.loaded();
		SelectStageScreen screen = open();
		harness.frame();
		harness.click(circleButtons()[1]);
		assertTrue(harness.shows("Premium User") && harness.shows("Go to the App Store"));
		// Reaches the dialog's textTable by field name, where the first child is the body Label.
		Label text = (Label) GameHarness.<Table>field(GameHarness.field(screen, "dialog"), "textTable").getChildren().first();
		assertTrue("one break a line", text.getText().toString().startsWith("> Ads free.\n> Unlock all levels.\n"));
		harness.click("OK");
		// One frame lets the store's purchase error reach the screen.
		harness.frame();
		assertTrue(harness.shows("Failed to pay for Premium User"));
		// Retry repeats the purchase, which fails again.
		harness.click("Retry");
		harness.frame();
		assertTrue("the retry fails again", harness.shows("Failed to pay for Premium User"));
		harness.click("Cancel");
		assertFalse(screen.getReadyToShowDialog().get());
		// The failed purchases leave the player without premium.
		assertFalse(PersistenceUtils.isSuperUser());
	}

	@Test
	public void boughtPremiumRemovesBuyAndOpensEveryLevel() {
		// A purchase through TestStore succeeds, and the store counts how many restores it
		// receives.
		InAppShopTest.TestStore store = new InAppShopTest.TestStore();
		harness = GameHarness.loaded(new AdNetworkStandIn(), store);
		open();
		harness.frame();
		// Entering the screen asks the store to restore once.
		assertEquals("restored on entering", 1, store.restores);
		NImageTextButton buy = circleButtons()[1];
		assertNotNull(buy.getStage());
		harness.click(buy);
		harness.click("OK");
		harness.frame();
		assertTrue(PersistenceUtils.isSuperUser());
		// Once the purchase succeeds, the buy button leaves the stage and no level keeps the
		// locked texture.
		assertNull(buy.getStage());
		ResourceLoader loader = harness.game.resourceLoader;
		for (NImageTextButton level : levelButtons()) {
			assertNotSame(loader.levelButtonUpTexture[2], GameHarness.upTexture(level));
		}
		NImageTextButton[] arrows = GameHarness.field(harness.game.getScreen(), "levelNavigateButtons");
		// Two forward clicks reach the page that holds the last level's button.
		harness.click(arrows[1]);
		harness.click(arrows[1]);
		harness.click(levelButtons()[Constants.levels.length - 1]);
		// Premium opens the last level even though no level was solved.
		assertEquals(Constants.levels.length - 1, (int) GameHarness.<Integer>field(harness.game.getScreen(), "stageIndex"));
	}
}
