package com.dallelor.externals;

import java.io.IOException;

/**
 * Reading, committing and printing do nothing for a module of this type.
 */
public class UnknownType extends ExternalModuleData
{
	/**
	Reads the device.
	*/
	public void read() throws IOException
	{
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
