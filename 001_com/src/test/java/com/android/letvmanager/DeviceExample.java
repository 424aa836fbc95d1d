/*
 * Walks through LetvManager as an app would, printing results instead of asserting them. The
 * static getters need no instance, while the report-log calls go through an instance built on the
 * Robolectric test application.
 */
package com.android.letvmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's part: reads the device's info, then reports one message through the operations log. */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {

	@Test
	public void run() {
		System.out.println("sn=" + LetvManager.getLetvSn() + " model=" + LetvManager.getLetvModel()
				+ " hw=" + LetvManager.getLetvHwVersion() + " sw=" + LetvManager.getLetvSwVersion()
				+ " release=" + LetvManager.getLetvReleaseVersion() + " ui=" + LetvManager.getLetvUiVersion());
		System.out.println("dtmb=" + LetvManager.isLetvDtmb() + " 4k=" + LetvManager.isLetv4K() + " dimensions="
				+ LetvManager.getLetvDimensions() + " devicekey=" + LetvManager.getLetvDeviceKey() + " carrier="
				+ LetvManager.getLetvCarrier() + " zone=" + LetvManager.getLetvZone() + " mac=" + LetvManager.getLetvMac());
		System.out.println("general param: " + LetvManager.getGeneralParam());
		LetvManager manager = new LetvManager(RuntimeEnvironment.getApplication());
		System.out.println("report log on: " + manager.startReportLog() + ", running: " + manager.isRunReportLog());
		// onReportLog accepts messages only while the log is on, so this call must stay between
		// startReportLog and stopReportLog. The text needs a non-empty msgtype followed by & and
		// further fields.
		System.out.println("reported: " + manager.onReportLog("msgtype=boot&model=" + LetvManager.getLetvModel()));
		System.out.println("report log off: " + manager.stopReportLog() + ", running: " + manager.isRunReportLog());
	}
}
