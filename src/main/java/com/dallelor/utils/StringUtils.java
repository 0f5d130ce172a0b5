package com.dallelor.utils;

import java.util.HexFormat;

public class StringUtils {

	/** @return two lower-case hex digits a byte, with no separator */
	public static String bytesToHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
