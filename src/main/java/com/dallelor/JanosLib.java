package com.dallelor;

/**
 * Provides the version of the Janos Library.
 */
public class JanosLib {

	/** Software version of JanosLib, padded with filler characters. */
	private static final String VERSION = "1./*++*/0./****/1./*//*/190";

	/** 
	 * Gets the software version of the JANOS library.
	 * 
	 * @return the version with the filler characters '+', '/' and '*' removed
	 */
	public static String getVersion() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < VERSION.length(); i++) {
			char c = VERSION.charAt(i);
			if ((c != '+') && (c != '/') && (c != '*')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
