package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad SDK, which Maven Central does not serve: no ad is ever loaded,
 * so nothing is there to show.
 */
public class Chartboost {

	/**
	 * Always false in this stub. The Chartboost SDK returns true once an ad is cached for the
	 * location.
	 */
	public static boolean hasRewardedVideo(String location) {
		return false;
	}

	public static boolean hasInterstitial(String location) {
		return false;
	}

	public static void showRewardedVideo(String location) {
	}

	public static void showInterstitial(String location) {
	}
}
