// Stand-in for the video-ad SDK (the ad service can't be had here): an ad is available while
// "available" is on, and a play call plays the ad to its end at once.
package com.md.videosdkshell;

import com.md.listener.OnPlayListenner;
import com.md.listener.OnReadyListenner;

public class VideoSdk {
	public static boolean available = true;

	public static void setDebugModel(boolean on) {
	}

	public static void inReady(OnReadyListenner listener) {
		if (available) {
			listener.onIsReady();
		} else {
			listener.onNotReady("no ad available");
		}
	}

	public static boolean isCanPlay() {
		return available;
	}

	public static void playStimulateVideo(boolean screen, OnPlayListenner listener) {
		play("rewarded", screen, listener);
	}

	public static void playInterstitialVideo(boolean screen, OnPlayListenner listener) {
		play("interstitial", screen, listener);
	}

	private static void play(String kind, boolean screen, OnPlayListenner listener) {
		System.out.println("VideoSdk stand-in plays " + kind + " video, screen " + screen);
		listener.onPlayFinish();
		listener.onVideoDetailClose();
	}
}
