// Stand-in for the video-ad SDK's play listener (the ad service can't be had here).
package com.md.listener;

public interface OnPlayListenner {
	void onPlayFinish();

	void onPlayFail(String reason);

	void onDownloadAction();

	void onVideoDetailClose();
}
