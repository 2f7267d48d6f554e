/*
 * Stand-in for the app store's billing, which the desktop does not have. It installs, but every
 * purchase answers unpaid and a restore finds no purchases.
 */
package com.obvadex.desktop;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

public class StoreBillingStandIn implements PurchaseManager {

	private PurchaseObserver observer;

	@Override
	public String storeName() {
		return "StoreBillingStandIn";
	}

	@Override
	public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
		this.observer = observer;
		observer.handleInstall();
	}

	@Override
	public boolean installed() {
		return observer != null;
	}

	@Override
	public void dispose() {
		observer = null;
	}

	@Override
	public void purchase(String identifier) {
		observer.handlePurchaseError(new IllegalStateException("Not paid: no app store on this machine."));
	}

	@Override
	public void purchaseRestore() {
		observer.handleRestore(new Transaction[0]);
	}

	@Override
	public Information getInformation(String identifier) {
		return Information.UNAVAILABLE;
	}
}
