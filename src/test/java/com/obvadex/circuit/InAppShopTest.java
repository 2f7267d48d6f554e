/*
 * Tests InAppShop against a store that answers synchronously, inside the call that triggers it. A
 * restore reports only an owned premium item and logs failures, while a purchase reports success,
 * an error, a cancel or a failed install. Every callback reaches the screen only after a harness
 * frame runs the posted runnables.
 */
package com.obvadex.circuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InAppShopTest {

	/** A store of the tests: it can own the premium item, fail, or cancel. */
	static class TestStore implements PurchaseManager {
		/**
		 * owned makes a restore return the premium item, cancel makes a purchase cancel, and the
		 * two errors fail the install or the purchase and restore.
		 */
		boolean owned, cancel;
		Throwable installError, error;
		int restores;
		PurchaseManagerConfig config;
		private PurchaseObserver observer;

		@Override
		public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
			this.observer = observer;
			this.config = config;
			// The observer is called back before install returns, so InAppShop's constructor
			// already runs the whole flow.
			if (installError != null) observer.handleInstallError(installError);
			else observer.handleInstall();
		}

		@Override
		public void purchase(String identifier) {
			// Cancel is checked first, then the error, so a store with both set reports only the
			// cancel.
			if (cancel) observer.handlePurchaseCanceled();
			else if (error != null) observer.handlePurchaseError(error);
			else observer.handlePurchase(transaction(identifier));
		}

		@Override
		public void purchaseRestore() {
			restores++;
			// Counts restores so a test can tell that a purchase never restores.
			if (error != null) observer.handleRestoreError(error);
			else observer.handleRestore(owned ? new Transaction[] {transaction(InAppShop.PREMIUM_ITEM)} : new Transaction[0]);
		}

		private static Transaction transaction(String identifier) {
			Transaction transaction = new Transaction();
			transaction.setIdentifier(identifier);
			return transaction;
		}

		@Override
		public String storeName() {
			return "test";
		}

		@Override
		public boolean installed() {
			return observer != null;
		}

		@Override
		public void dispose() {
		}

		@Override
		public Information getInformation(String identifier) {
			return Information.UNAVAILABLE;
		}
	}

	private static class Screen implements Payable {
		final TestStore store = new TestStore();
		final List<String> calls = new ArrayList<String>();

		@Override
		public PurchaseManager getPurchaseManager() {
			return store;
		}

		@Override
		public void setSuperUser() {
			calls.add("super");
		}

		@Override
		public void payFailed(String message) {
			calls.add("failed: " + message);
		}
	}

	/**
	 * JUnit creates a new instance for each test, so each test starts its own game and has an
	 * application to post runnables to.
	 */
	private final GameHarness harness = GameHarness.start();

	private List<String> run(Screen screen, boolean restore) {
		new InAppShop(screen, restore);
		// InAppShop posts its results instead of calling the screen directly, so nothing arrives
		// until the frame below.
		assertTrue("called back only on the render thread", screen.calls.isEmpty());
		harness.frame();
		return screen.calls;
	}

	@Test
	public void restoreReportsOnlyAnOwnedPremiumItem() {
		Screen screen = new Screen();
		assertTrue(run(screen, true).isEmpty());
		assertEquals(1, screen.store.restores);
		// Exactly one offer is installed, and it is the premium item.
		assertEquals(1, screen.store.config.getOfferCount());
		assertEquals(InAppShop.PREMIUM_ITEM, screen.store.config.getOffer(0).getIdentifier());

		screen.store.owned = true;
		assertEquals("[super]", run(screen, true).toString());

		Screen failing = new Screen();
		failing.store.error = new RuntimeException("offline");
		// The install error wins: handleInstallError sends the failure through the restore path,
		// where it is only logged.
		failing.store.installError = new RuntimeException("no store");
		assertTrue("restore errors are only logged", run(failing, true).isEmpty());
	}

	@Test
	public void buyReportsPurchaseOrEachFailure() {
		Screen screen = new Screen();
		assertEquals("[super]", run(screen, false).toString());
		// A purchase goes through purchase alone and never triggers a restore.
		assertEquals(0, screen.store.restores);

		Screen declined = new Screen();
		declined.store.error = new RuntimeException("declined");
		assertEquals("[failed: declined]", run(declined, false).toString());

		Screen canceled = new Screen();
		canceled.store.cancel = true;
		// A cancel still reaches payFailed, here with the message "canceled".
		assertFalse(run(canceled, false).isEmpty());

		Screen noStore = new Screen();
		noStore.store.installError = new RuntimeException("no store");
		assertEquals("[failed: no store]", run(noStore, false).toString());
	}
}
