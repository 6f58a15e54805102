// Stand-in for the video-ad SDK's ready listener (the ad service can't be had here).
package com.md.listener;

public interface OnReadyListenner {
	void onIsReady();

	void onNotReady(String reason);
}
