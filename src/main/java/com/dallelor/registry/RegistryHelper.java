package com.dallelor.registry;

import com.dallelor.system.JANOS;

/**
 * Reads registry keys as typed values. A key that is not set gives the default.
 */
public class RegistryHelper {

	public static String getRegistryKey(String key, String defaultValue) {
		return JANOS.getRegistryKey(key, defaultValue);
	}

	public static int getRegistryKey(String key, int defaultValue) {
		return Integer.parseInt(getRegistryKey(key, String.valueOf(defaultValue)).trim());
	}

	public static boolean getRegistryKey(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getRegistryKey(key, String.valueOf(defaultValue)).trim());
	}
}
