/*
 * Pins the lookup tables of RawDefine and ACamera: product groups and their modes with their
 * names, the file paths built on the temp folder, and the names of the lens constants. Each table
 * is also checked just past its end, where the lookups answer null rather than throwing.
 */
package com.talvatia.lite.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupsTest {

	@Test
	public void productModesPerGroup() {
		assertArrayEquals(new int[]{0, 1, 2}, RawDefine.ProductGroup.toArray());
		assertEquals("hair2", RawDefine.ProductGroup.toString(RawDefine.ProductGroup.HAIR2));
		// There are three groups, 0 to 2, so group 3 has no name.
		assertNull(RawDefine.ProductGroup.toString(3));

		assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, RawDefine.ProductMode.toArray(RawDefine.ProductGroup.SKIN));
		assertEquals(4, RawDefine.ProductMode.toArray(RawDefine.ProductGroup.HAIR3).length);
		// An unknown group gives a null mode array, not an empty one.
		assertNull(RawDefine.ProductMode.toArray(9));

		assertEquals("moisture", RawDefine.ProductMode.toString(RawDefine.ProductGroup.SKIN, RawDefine.ProductMode.Skin.MOISTURE));
		assertEquals("sensitivity", RawDefine.ProductMode.toString(RawDefine.ProductGroup.SKIN, RawDefine.ProductMode.Skin.SENSITIVITY));
		assertEquals("hairporestatus", RawDefine.ProductMode.toString(RawDefine.ProductGroup.HAIR2, 6));
		assertEquals("hairthickness", RawDefine.ProductMode.toString(RawDefine.ProductGroup.HAIR3, 2));
		assertEquals("hairlossstatus", RawDefine.ProductMode.toString(RawDefine.ProductGroup.HAIR3, 0));
		assertEquals("cuticlestatus", RawDefine.ProductMode.toString(RawDefine.ProductGroup.HAIR3, 3));
		// HAIR3 has four modes, 0 to 3, so mode 4 has no name.
		assertNull(RawDefine.ProductMode.toString(RawDefine.ProductGroup.HAIR3, 4));
		assertNull(RawDefine.ProductMode.toString(5, 0));
	}

	@Test
	public void fileHelpersShareTheTempFolder() {
		// Only the end of TEMP_DIR is pinned; each file helper below appends the name, a suffix
		// such as _diag or _3d, and .png to it.
		assertTrue(RawDefine.TEMP_DIR.endsWith("/VendorLab/BebeScan/temp/"));
		assertEquals(RawDefine.TEMP_DIR + "abc.png", RawDefine.getOrgFile("abc"));
		assertEquals(RawDefine.TEMP_DIR + "abc_diag.png", RawDefine.getDiagFile("abc"));
		assertEquals(RawDefine.TEMP_DIR + "abc_3d.png", RawDefine.get3DFile("abc"));
		assertEquals(RawDefine.ROOT_DIR + "content_data/temp/", RawDefine.CONTENTS_TEMP_DIR);
	}

	@Test
	public void lensConstantsMapToLensTypes() {
		assertEquals("SKIN", ACamera.getLenzAdcString(ACamera.LENZ_SKIN));
		assertEquals("S1", ACamera.getLenzAdcString(ACamera.LENZ_EAR));
		assertEquals("TEMP", ACamera.getLenzAdcString(ACamera.LENZ_TEMP));
		assertEquals("NONE", ACamera.getLenzAdcString(ACamera.LENZ_OPEN));
		// The values just above and below the four lens constants give null.
		assertNull(ACamera.getLenzAdcString(4));
		assertNull(ACamera.getLenzAdcString(-1));
	}
}
