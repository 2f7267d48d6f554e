package com.obvadex.circuit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

/**
 * Installs the screen's purchase manager with the premium item, then restores purchases (restore
 * true) or buys the item (restore false). Stores call back from their own threads, so every call
 * to the screen is posted to the render thread.
 */
public class InAppShop implements PurchaseObserver {

	public static final String PREMIUM_ITEM = "premium_user";

	private final Payable screen;
	private final boolean restore;

	public InAppShop(Payable screen, boolean restore) {
		this.screen = screen;
		this.restore = restore;
		PurchaseManagerConfig config = new PurchaseManagerConfig();
		config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(PREMIUM_ITEM));
		screen.getPurchaseManager().install(this, config, true);
	}

	@Override
	public void handleInstall() {
		if (restore) {
			screen.getPurchaseManager().purchaseRestore();
		} else {
			screen.getPurchaseManager().purchase(PREMIUM_ITEM);
		}
	}

	@Override
	public void handleInstallError(Throwable e) {
		failed(e.getMessage());
	}

	@Override
	public void handleRestore(Transaction[] transactions) {
		for (Transaction transaction : transactions) {
			handlePurchase(transaction);
		}
	}

	@Override
	public void handleRestoreError(Throwable e) {
		Gdx.app.debug("Payment", "Restore failed: " + e.getMessage());
	}

	@Override
	public void handlePurchase(Transaction transaction) {
		if (PREMIUM_ITEM.equals(transaction.getIdentifier())) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					screen.setSuperUser();
				}
			});
		}
	}

	@Override
	public void handlePurchaseError(Throwable e) {
		failed(e.getMessage());
	}

	@Override
	public void handlePurchaseCanceled() {
		failed("canceled");
	}

	/**
	 * Only a purchase tells the screen; a failed restore is just logged.
	 */
	private void failed(final String message) {
		if (restore) {
			Gdx.app.debug("Payment", "Restore failed: " + message);
			return;
		}
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				screen.payFailed(message);
			}
		});
	}
}
