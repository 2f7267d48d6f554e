package com.obvadex.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.obvadex.circuit.AdHandler;
import com.obvadex.circuit.SimplePuzzle;

/**
 * Starts the game in a 576x768 window. The first argument, when given, names the
 * AdHandler.TestCategory: DESKTOP (the default) skips ads, DEVICE shows them through the ad
 * stand-in.
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		if (args.length > 0) {
			AdHandler.app_category = AdHandler.TestCategory.valueOf(args[0]);
		}
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("SimplePuzzle");
		config.setWindowedMode(576, 768);
		new Lwjgl3Application(new SimplePuzzle(new AdNetworkStandIn(), new StoreBillingStandIn()), config);
	}
}
