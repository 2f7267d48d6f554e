/*
 * Drives whole games without a window through GameHarness. The tests check the tutorial demo,
 * buying a level's demo with score or a video, that every level's stored solution reaches the
 * completion dialog, and how ads behave under DEVICE compared with DESKTOP. Each test starts a
 * fresh harness, which clears the preferences and resets the category to DESKTOP. The tests treat
 * dialogIndex 7 as the completion dialog and 8 as a tutorial step.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvadex.desktop.AdNetworkStandIn;
import com.obvadex.desktop.StoreBillingStandIn;
import com.obvadex.utils.NImageTextButton;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DemoAndAdsTest {

	private GameHarness harness;

	/**
	 * Reads the screen's private playButton by reflection. A null stage means the button is not on
	 * screen.
	 */
	private NImageTextButton play() {
		return GameHarness.field(harness.game.getScreen(), "playButton");
	}

	@Test
	public void tutorialPlaysEveryMoveToCompleteByOk() {
		harness = GameHarness.loaded();
		harness.click("Menu");
		harness.click("DEMO");
		Set<String> texts = new HashSet<String>();
		// The cap of 10 steps makes a tutorial that never completes fail the assertions below
		// instead of looping forever.
		for (int step = 0; step < 10 && harness.dialogIndex() != 7; step++) {
			harness.waitFor("a tutorial step", () -> harness.dialogIndex() == 8 || harness.dialogIndex() == 7);
			if (harness.dialogIndex() == 7) break;
			// A Set keeps each description once however many steps show it, so a size of 5 means
			// every move was explained.
			for (String text : Constants.buttonDescriptions) {
				if (harness.shows(text.substring(0, 12))) texts.add(text);
			}
			harness.click("OK");
			harness.settle();
		}
		assertEquals(5, texts.size());
		assertTrue(harness.shows("Complete!"));
		assertTrue(PersistenceUtils.isStageSolved(0));
		harness.click("Next");
		assertEquals(1, (int) GameHarness.<Integer>field(harness.game.getScreen(), "stageIndex"));
	}

	@Test
	public void bulbBuysTheDemoWithScoreOrOffersAVideo() {
		harness = GameHarness.loaded();
		harness.puzzle(1);
		assertNull(play().getStage());
		// Circle button 3 is the one the assertions below call the bulb.
		harness.click(harness.circleButton(3));
		assertTrue(harness.shows("Do you want to enable demo solution?"));
		harness.click("OK");
		assertEquals(0, PersistenceUtils.getScore());
		assertTrue(PersistenceUtils.isStageDemoEnabled(1));
		assertNotNull(play().getStage());
		assertNull("the bulb is gone", harness.circleButton(3).getStage());

		harness.click(play());
		assertTrue(GameHarness.<Boolean>field(harness.game.getScreen(), "isDemo"));
		harness.click(GameHarness.<NImageTextButton>field(harness.game.getScreen(), "stopButton"));
		assertFalse("stop ends the demo", GameHarness.<Boolean>field(harness.game.getScreen(), "isDemo"));

		harness.puzzle(2);
		harness.click(harness.circleButton(3));
		assertTrue(harness.shows("Not enough scores for demo solution. View video"));
		harness.click("View");
		// Three frames give any posted ad callback time to run. Under DESKTOP no video plays, so
		// the demo stays locked.
		harness.frames(3);
		assertFalse("no ads on desktop", PersistenceUtils.isStageDemoEnabled(2));
		assertNull(play().getStage());
	}

	@Test
	public void everyLevelsDemoEndsInTheCompletionDialog() {
		harness = GameHarness.loaded();
		for (int level = 1; level < Constants.levels.length; level++) {
			// The score is reset on every pass so each level's demo can be bought. The loop then
			// allows one click per move, plus one more. For "0I0A", that is 2 moves and up to 3
			// clicks.
			PersistenceUtils.saveScore(20);
			harness.puzzle(level);
			harness.click(harness.circleButton(3));
			harness.click("OK");
			int steps = Constants.levels[level].getSolution().length() / 2;
			for (int step = 0; step <= steps && harness.dialogIndex() != 7; step++) {
				harness.settle();
				harness.click(play());
				harness.settle();
			}
			assertEquals("level " + level + " solved by its demo", 7, harness.dialogIndex());
			assertNotNull(harness.button(level < Constants.levels.length - 1 ? "Next" : "Home"));
		}
	}

	/**
	 * Counts each request by type, 1 as a video and anything else as an interstitial, then passes
	 * it on unchanged.
	 */
	private static class CountingAds extends AdNetworkStandIn {
		int videos, interstitials;

		@Override
		public void startLaunchAds(int type) {
			if (type == 1) videos++;
			else interstitials++;
			super.startLaunchAds(type);
		}
	}

	@Test
	public void onDeviceAdsUnlockTheDemoRefillHeartsAndShowOnceAtSixteenSolved() {
		CountingAds ads = new CountingAds();
		harness = GameHarness.loaded(ads, new StoreBillingStandIn());
		// Sixteen solved stages is the count the test name ties to the interstitial. The first
		// puzzle opens under DESKTOP, so no ad is started yet.
		PersistenceUtils.saveTotalSolvedStages(16);
		harness.puzzle(3);
		assertEquals("desktop skips ads", 0, ads.interstitials);

		// The static category stays DEVICE until the next harness start resets it.
		AdHandler.app_category = AdHandler.TestCategory.DEVICE;
		PersistenceUtils.saveScore(0);
		harness.puzzle(1);
		assertEquals("an interstitial at 16 solved", 1, ads.interstitials);
		harness.frame();
		assertFalse(GameHarness.<Boolean>field(harness.game.getScreen(), "startInterAd"));
		harness.puzzle(1);
		assertEquals("once per stage", 1, ads.interstitials);

		harness.click(harness.circleButton(3));
		harness.click("View");
		harness.frame();
		assertEquals(1, ads.videos);
		assertTrue(PersistenceUtils.isStageDemoEnabled(1));
		assertNotNull(play().getStage());

		// useLevel puts back the original level 2 at the next start. The hearts are set to 0
		// before the red drop, and the video afterwards must refill them to 5 and rebuild both
		// rows.
		GameHarness.useLevel(2, new Level(900008, 2, new boolean[2], new boolean[2], new boolean[2], 2, new int[] {1, 2}, 3, "0O"));
		PersistenceUtils.saveHeart(2, 0);
		harness.puzzle(2);
		harness.move("rushDownRedButtons", 0);
		harness.click("View");
		harness.frame();
		assertEquals(5, PersistenceUtils.getHeart(2));
		assertEquals("restarted", 2, harness.rows());
	}
}
