/*
 * Checks the fixed version strings of the library and the program, and that Application keeps a
 * name, an ID and arbitrary properties.
 */
package com.dallelor;

import com.dallelor.custom.AssemblyInfo;
import com.dallelor.system.Application;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionsTest {

	@Test
	void giveTheLibraryAndProgramVersions() {
		assertEquals("1.0.1.190", JanosLib.getVersion());
		assertEquals("5.1.0.37", AssemblyInfo.getVersion());
	}

	@Test
	void applicationKeepsItsNameIdAndProperties() throws Exception {
		Object name = Application.getProperty("AppName");
		try {
			Application.setAppName("Tester");
			Application.setAppID(1500);
			Application.setProperty("Color", "green");
			assertEquals("Tester", Application.getAppName());
			assertEquals(1500, Application.getAppID());
			assertEquals("green", Application.getProperty("Color"));
		} finally {
			// Restores the AppName property so that later tests, and the log file named after it,
			// use the earlier name; JanosLib is used when none was set.
			Application.setProperty("AppName", name == null ? "JanosLib" : name);
		}
	}
}
