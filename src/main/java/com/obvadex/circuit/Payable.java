package com.obvadex.circuit;

import com.badlogic.gdx.pay.PurchaseManager;

/**
 * A screen that sells the premium item. InAppShop calls it back on the render thread.
 */
public interface Payable {

	PurchaseManager getPurchaseManager();

	void setSuperUser();

	void payFailed(String message);
}
