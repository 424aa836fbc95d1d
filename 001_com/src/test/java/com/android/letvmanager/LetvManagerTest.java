/*
 * Checks LetvManager against the values held on the device side: the static getters, the parsing
 * of carrier, zone and boolean keys, the report-log gate and message format, input calls recorded
 * as events, and RcManager's property and upgrade calls. Device state outlives a test, so the
 * carrier and zone changes are set back. List checks compare only the entries added after a size
 * taken first.
 */
package com.android.letvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LetvManagerTest {

	@Test
	public void deviceInfoComesFromTheDevice() {
		assertEquals("LT55X60A0001", LetvManager.getLetvSn());
		assertEquals("X60", LetvManager.getLetvModel());
		assertEquals("S2.1.0.52", LetvManager.getLetvSwVersion());
		assertEquals("55", LetvManager.getLetvDimensions());
		assertEquals("0a1b2c3d4e5f", LetvManager.getLetvDeviceKey());
		assertTrue(LetvManager.isLetvDtmb());
		assertFalse(LetvManager.isLetv4K());
		assertEquals(LetvManager.TV_TYPE_CNTV, LetvManager.getLetvCarrier());
		assertTrue(LetvManager.getGeneralParam().startsWith("sn=LT55X60A0001&version=S2.1.0.52&versionName=V2.1.0&model=X60&ui=3.0&hwVersion=H1.0.0&mac="));
	}

	@Test
	public void carrierZoneAndBooleanRules() {
		// Each pair is raw carrier text and its expected code. Embedded spaces, a trailing newline
		// and letter case are expected to make no difference, and NULL gives -1.
		String[][] carriers = { { " W A S U\n", "1" }, { "CIBN", "3" }, { "NULL", "-1" }, { "cntv", "0" } };
		for (String[] c : carriers) {
			assertTrue(LetvManager.setDevice("carrier", c[0]));
			assertEquals(c[0], Integer.parseInt(c[1]), LetvManager.getLetvCarrier());
		}
		LetvManager.setDevice("carrier", "CNTV");
		LetvManager.setDevice("zone", "us");
		assertEquals(LetvManager.ZONE_US, LetvManager.getLetvZone());
		// An unknown zone falls back to ZONE_CN.
		LetvManager.setDevice("zone", "XX");
		assertEquals(LetvManager.ZONE_CN, LetvManager.getLetvZone());
		LetvManager.setDevice("zone", "CN");

		assertTrue(LetvManager.setBooleanDevice("flag", true));
		assertEquals("true", LetvManager.getDevice("flag"));
		assertTrue(LetvManager.getBooleanDevice("flag"));
		LetvManager.setBooleanDevice("flag", false);
		assertFalse(LetvManager.getBooleanDevice("flag"));
		// The boolean reading is not numeric: a stored "0" still reads as true, while an absent
		// key reads as false.
		LetvManager.setDevice("flag", "0");
		assertTrue(LetvManager.getBooleanDevice("flag"));
		assertNull(LetvManager.getDevice("absent"));
		assertFalse(LetvManager.getBooleanDevice("absent"));
	}

	@Test
	public void reportLogTakesMessagesOnlyWhileOn() {
		LetvManager manager = new LetvManager(RuntimeEnvironment.getApplication());
		assertTrue(manager.startReportLog());
		assertTrue(manager.isRunReportLog());
		int before = Device.reports().size();
		// The device records type|second|third, with NULL for a missing part. The single-string
		// form puts everything after the first & into the third slot, so msgtype=play&a=1&b=2
		// arrives as play|NULL|a=1&b=2.
		assertTrue(manager.onReportLog("msgtype=play&a=1&b=2"));
		assertTrue(manager.onReportLog("play", null));
		assertTrue(manager.onReportLog("play", "g=1", "p=2"));
		// These five are refused and never reach the device: a null message, nothing after the &,
		// an empty type, a key other than msgtype, and a null type in the two-argument form.
		assertFalse(manager.onReportLog(null));
		assertFalse(manager.onReportLog("msgtype=play&"));
		assertFalse(manager.onReportLog("msgtype=&a=1"));
		assertFalse(manager.onReportLog("msgkind=play&a=1"));
		assertFalse(manager.onReportLog(null, "p"));
		List<String> reports = Device.reports();
		assertEquals(Arrays.asList("play|NULL|a=1&b=2", "play|NULL|NULL", "play|g=1|p=2"),
				reports.subList(before, reports.size()));

		assertTrue(manager.stopReportLog());
		assertFalse(manager.isRunReportLog());
		assertFalse(manager.onReportLog("play", "g", "p"));
	}

	@Test
	public void inputReachesTheDevice() {
		LetvManager manager = new LetvManager(RuntimeEnvironment.getApplication());
		int before = Device.events().size();
		assertTrue(manager.mouseMove(10, 20));
		assertTrue(manager.mouseMoveTimes(5, 6, 3));
		// Both wheel calls land in one mouseWheel event, 1 for up and -1 for down.
		assertTrue(manager.mouseWheelUp());
		assertTrue(manager.mouseWheelDown());
		assertTrue(manager.mouseLeftClick());
		assertTrue(manager.mouseRightClick());
		assertTrue(manager.mouseMiddleClick());
		assertTrue(manager.keyInput(66));
		assertTrue(manager.installMisc("/data/misc.zip"));
		List<String> events = Device.events();
		assertEquals(Arrays.asList("mouseMove(10,20)", "mouseMoveTimes(5,6,3)", "mouseWheel(1)", "mouseWheel(-1)",
				"mouseLeftClick()", "mouseRightClick()", "mouseMiddleClick()", "keyInput(66)",
				"installMisc(/data/misc.zip)"), events.subList(before, events.size()));
	}

	@Test
	public void rcManagerReadsAndWritesTheDevice() throws Exception {
		assertEquals("2026-12-16 08:00:00", RcManager.getTime());
		assertEquals("RC1.2.3", RcManager.getVersion());
		// The value is the text after '=', kept as is with its leading space; text without '=' is
		// refused.
		assertTrue(RcManager.setProperty("volume= 7"));
		assertEquals(" 7", RcManager.getProperty("volume"));
		assertFalse(RcManager.setProperty("volume"));
		File image = File.createTempFile("upgrade", ".zip");
		// startUpgrade is expected to succeed for an existing image and to fail once the file is
		// deleted.
		assertTrue(RcManager.startUpgrade(image.getPath()));
		image.delete();
		assertFalse(RcManager.startUpgrade(image.getPath()));
	}
}
