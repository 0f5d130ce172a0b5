package com.dallelor.utils;

import com.dallelor.system.JANOS;

/**
 * This is used to verify the version number of JANOS.
 * 
 */
public class RequiredVersion {

	/**
	 * Compares the installed JANOS version with the required one, part by part
	 * from the major number down, and returns at the first part where the
	 * installed version is newer
	 * 
	 * @param requiredVers
	 *            - int[6] of values in the full JANOS version
	 *            - Major.Minor.Minor_Minor -lM.m where
	 *                Type = 0,1,2(a,b,rc)
	 * @throws Exception - Throws an exception if the installed version is older than the required one
	 */
	public static void validate(int[] requiredVers) throws Exception {
		int[] vers = JANOS.getVersionNum();

		// The first differing part decides, so both arrays need at least six entries. Equal on all
		// six returns normally. Example: installed 1.2.0 against required 1.1.9 returns at index
		// 1.
		for (int i = 0; i < 6; i++) {
			System.out.println(vers[i] + "  " + requiredVers[i]);
			if (vers[i] > requiredVers[i]) {
				return;
			} else if (vers[i] < requiredVers[i]) {
				String requiredVersion = "v" + requiredVers[0] + "."
						+ requiredVers[1] + "." + requiredVers[2];

				// A type outside 0 to 2 leaves the message as just vMajor.Minor.Minor.
				switch (requiredVers[3]) {
				case 0:
					requiredVersion += "-a" + requiredVers[4] + "."
							+ requiredVers[5];
					break;

				case 1:
					requiredVersion += "-b" + requiredVers[4] + "."
							+ requiredVers[5];
					break;

				case 2:
					requiredVersion += "-rc" + requiredVers[4] + "."
							+ requiredVers[5];
					break;					
				}
				
				throw new Exception ("Required JANOS Version not present."
						+ "  Requires " + requiredVersion);
			}
		}
	}

}
