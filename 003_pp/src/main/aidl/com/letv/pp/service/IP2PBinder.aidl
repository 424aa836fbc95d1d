package com.letv.pp.service;

// The interface that CloudService gives apps that bind with action com.letv.pp.service.IP2PBinder.
interface IP2PBinder {
	long getServicePort();
	boolean isOpen();
	boolean linkshellReady();
	String getServiceVersion();
	String getLinkshellUrl(String remotePath);
	String getCacheUrlWithData(String remotePath, String data, String host, String range);
	long getStateTotalDuration(String url);
	long getStateDownloadedDuration(String url);
	double getStateDownloadedPercent(String url);
	long getStateUrgentReceiveSpeed(String url);
	long getStateLastReceiveSpeed(String url);
	int getUpgradePercent();
}
