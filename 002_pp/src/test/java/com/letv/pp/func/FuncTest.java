/*
 * Checks the device-info query strings Func builds. getSystemInfoParams gives the same text either
 * Base64-encoded or URL-encoded, and getLetvSystemInfoParams returns LetvManager fields or
 * nothing, depending on the ro.letv.ui property.
 */
package com.letv.pp.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.letvmanager.LetvManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class FuncTest {

	@Test
	public void systemInfoParams() throws Exception {
		String plain = new String(Base64.decode(Func.getSystemInfoParams(true), Base64.NO_WRAP));
		assertTrue(plain, plain.startsWith("productmodel=ROBOLECTRIC&productname="));
		assertTrue(plain.endsWith("&letvreleaseversion="));
		// Decoding the URL-encoded form must give back exactly the plain text of the Base64 form.
		assertEquals(plain, URLDecoder.decode(Func.getSystemInfoParams(false), "UTF-8"));
		assertTrue(Func.IsInstallPackage(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getPackageName()));
		assertFalse(Func.IsInstallPackage(RuntimeEnvironment.getApplication(), "com.letv.pp.manager"));
	}

	@Test
	public void letvSystemInfoParamsFollowTheUiVersion() throws Exception {
		ShadowSystemProperties.override("ro.letv.ui", "4");
		// The UiVersion in the output comes from LetvManager, not from the overridden property.
		// The property only decides whether any fields are returned.
		assertEquals("Sn=LT55X60A0001&Model=X60&HwVersion=H1.0.0&ReleaseVersion=V2.1.0&SwVersion=S2.1.0.52"
				+ "&UiVersion=3.0&isDtmb=1&Dimensions=55&Mac=" + LetvManager.getLetvMac() + "&Carrier=2&is4K=0",
				URLDecoder.decode(Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()), "UTF-8"));
		// Both 2 and 3.0 give an empty string, while 4 gave the full text.
		ShadowSystemProperties.override("ro.letv.ui", "2");
		assertEquals("", Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()));
		ShadowSystemProperties.override("ro.letv.ui", "3.0");
		assertEquals("", Func.getLetvSystemInfoParams(RuntimeEnvironment.getApplication()));
	}
}
