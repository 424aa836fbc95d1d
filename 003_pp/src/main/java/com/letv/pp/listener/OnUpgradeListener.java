package com.letv.pp.listener;

/**
 * CDE库升级的回调.
 */
public interface OnUpgradeListener {

	// the percent of the library downloaded so far
	void progress(int percent);

	// the upgrade check ended; true when a newer library was installed
	void completed(boolean success);

	// the network type that LeService detected after a change
	void networkChanged(int networkType);
}
