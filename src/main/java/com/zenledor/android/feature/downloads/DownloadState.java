package com.zenledor.android.feature.downloads;

public enum DownloadState {
	NEW,
	QUEUED,
	RUNNING,
	PAUSED,
	DONE,
	FAILED;

	/** True while the download is queued or running. */
	public boolean isActive() {
		// NEW, PAUSED, DONE and FAILED all count as inactive.
		return this == QUEUED || this == RUNNING;
	}
}
