package com.quasara.crowdsense.common;

/**
 * Callbacks that announce when upload or download sampling starts, then report readings in bytes
 * per second.
 */
public interface IBandwidthMonitorListener {
	void onUploadSamplingProgress(double bytesPerSecond);

	void onUploadSamplingStarted();

	void onDownloadSamplingProgress(double bytesPerSecond);

	void onDownloadSamplingStarted();
}
