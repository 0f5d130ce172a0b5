/*
 * A process-wide synchronized name/value store, with typed accessors for the application name and
 * numeric ID.
 */
package com.dallelor.system;

import java.util.Hashtable;

public class Application 
{
	private static Hashtable Properties = new Hashtable();
	
	public static synchronized void setProperty(String name,Object value)
	{
		Properties.put(name, value);		
	}
	
	public static synchronized Object getProperty(String name)
	{
		return Properties.get(name);		
	}
	
	public static void setAppName(String name)
	{
		setProperty("AppName", name);
	}
	
	public static String getAppName() throws Exception
	{
		String appName = (String)getProperty("AppName");
		if (appName==null)
			throw new Exception("Applicaiton name not defined.  Use Application.setAppName(String) to define the application name");
		
		return appName;		
	}
	
	public static void setAppID(int id)
	{
		setProperty("AppID", new Integer(id));
	}
	
	public static int getAppID()
	{
		// If setAppID was never called, the value is null and unboxing it throws
		// NullPointerException.
		return ((Integer)getProperty("AppID")).intValue();
	}
}
