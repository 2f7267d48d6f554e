/*
 * Stand-in for the mobile ad network, which the desktop does not have: every ad counts as shown
 * at once. The screens only start ads when AdHandler.app_category is DEVICE.
 */
package com.obvadex.desktop;

import com.obvadex.circuit.AdHandler;

public class AdNetworkStandIn extends AdHandler {

	@Override
	public void startLaunchAds(int type) {
		if (type == 1) {
			setPlayStarted(true);
			setAdViewed(true);
		} else if (type == 2) {
			setInterAdShownStatus(3);
		}
	}
}
