package com.dallelor.utils;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RequiredVersionTest {

	private static String failure(int... required) {
		return assertThrows(Exception.class, () -> RequiredVersion.validate(required)).getMessage();
	}

	@Test
	void acceptsTheInstalledVersionOrOlderAndNamesANewerOne() throws Exception {
		int[] installed = JANOS.getVersionNum();
		RequiredVersion.validate(installed.clone());
		RequiredVersion.validate(new int[] { installed[0], installed[1] - 1, 9, 2, 9, 9 });

		int major = installed[0] + 1;
		assertEquals("Required JANOS Version not present.  Requires v" + major + ".0.3-a1.2", failure(major, 0, 3, 0, 1, 2));
		assertEquals("Required JANOS Version not present.  Requires v" + major + ".0.3-b1.2", failure(major, 0, 3, 1, 1, 2));
		installed[5]++;
		assertEquals("Required JANOS Version not present.  Requires v" + installed[0] + "." + installed[1] + "."
				+ installed[2] + "-rc" + installed[4] + "." + installed[5], failure(installed));
	}
}
