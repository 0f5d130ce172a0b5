/*
 * Stand-in for the controller runtime's ArrayUtils: big-endian reads and writes in byte arrays.
 */
package com.dallelor.system;

public class ArrayUtils {

	public static short getShort(byte[] array, int offset) {
		return (short) (((array[offset] & 0xff) << 8) | (array[offset + 1] & 0xff));
	}

	public static void setShort(byte[] array, int offset, short value) {
		array[offset] = (byte) (value >> 8);
		array[offset + 1] = (byte) value;
	}

	public static long getLong(byte[] array, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (array[offset + i] & 0xff);
		}
		return value;
	}

	/** Sets array[from] up to, not including, array[toExclusive] to value. */
	public static void arrayFill(byte[] array, int from, int toExclusive, byte value) {
		java.util.Arrays.fill(array, from, toExclusive, value);
	}

	public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}
}
