/*
 * Checks that MD5Util.getMD5 returns the well-known MD5 digests of the empty input, "abc" and "a"
 * as 32 lower-case hex digits.
 */
package com.evdatra.centaurus.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

	@Test
	public void md5IsLowerCaseHexOf32Digits() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.getMD5(new byte[0]));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5("abc".getBytes()));
		// leading zero bytes keep their two digits
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getMD5("a".getBytes()));
	}
}
