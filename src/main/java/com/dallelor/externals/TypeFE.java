/*
 * Reads a 12-byte device block at Address into four 16-bit words in RawIn; ValueIn stays unset and
 * commit and printValues do nothing.
 */
package com.dallelor.externals;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class TypeFE extends ExternalModuleData
{
	public int RawIn[] = new int[4];
	public double ValueIn[] = new double[4];

	/**
	Reads the TypeFE module
	*/
	public void read() throws IOException
	{
		byte buffer[];

		buffer = JANOS.readDeviceBlock(Address);
		if (buffer.length != 12)
			throw new IOException("Unable to read " + AddressString);

		LastReadTime = System.currentTimeMillis();
		// The 0xffff mask keeps each word unsigned, so 0xFFFF gives 65535 rather than -1.
		for (int index = 0;index < 4;index++)
			RawIn[index] = ArrayUtils.getShort(buffer, index * 2) & 0xffff;
	}

	/**
	Commits changes to the device
	*/
	public void commit()
	{

	}

	public void printValues()
	{
		
	}
}
