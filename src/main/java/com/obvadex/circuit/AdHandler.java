package com.obvadex.circuit;

/**
 * The ad service that the platform hands to SimplePuzzle. The screens start ads through
 * startLaunchAds and poll the flags below, which the platform's ad callbacks set from their own
 * threads.
 */
public abstract class AdHandler {

	public enum TestCategory {
		DESKTOP, DEVICE
	}

	/** DESKTOP skips every ad. */
	public static TestCategory app_category = TestCategory.DESKTOP;

	private volatile boolean adViewed;
	private volatile boolean playStarted;
	private volatile boolean loadFailed;
	/** 0 nothing yet, 2 failed, 3 shown and closed. */
	private volatile int interAdShownStatus;

	/**
	 * 1 starts a rewarded video, 2 an interstitial.
	 */
	public abstract void startLaunchAds(int type);

	public boolean isAdViewed() {
		return adViewed;
	}

	public void setAdViewed(boolean adViewed) {
		this.adViewed = adViewed;
	}

	public boolean isPlayStarted() {
		return playStarted;
	}

	public void setPlayStarted(boolean playStarted) {
		this.playStarted = playStarted;
	}

	public boolean isLoadFailed() {
		return loadFailed;
	}

	public void setLoadFailed(boolean loadFailed) {
		this.loadFailed = loadFailed;
	}

	public int getInterAdShownStatus() {
		return interAdShownStatus;
	}

	public void setInterAdShownStatus(int interAdShownStatus) {
		this.interAdShownStatus = interAdShownStatus;
	}
}
