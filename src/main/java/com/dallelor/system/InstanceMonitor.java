package com.dallelor.system;

import com.dallelor.logger.FileLogger;

public class InstanceMonitor implements MessageLoopListener
{	
	private static String _appName;
	
	 private static Object ResponseLock = new Object();
	 private static boolean DuplicateFound = false;
	 /** Set while this instance waits for the answer to its own probe. */
	 private static volatile boolean Checking = false;

	 private InstanceMonitor(String appName)
	 {
		_appName = appName;	
		MessageLoop.addMessagePumpListener(MessageLoop.SM_USER, this);
	}
	 
	 /**
	  * Check to see if another instance of the specified application is running
	  * @param appName name of the application to search for duplicates
	 * @throws Exception if duplicated instance found
	  */
	 public static void checkForDuplicateInstance(String appName) throws Exception
	 {		
		 // Registration in MessageLoop keeps this instance alive, so it also answers later probes
		 // from other instances.
		 new InstanceMonitor(appName);
		 
		 FileLogger.info("Checking for duplicate instance");
		 
		 SystemMsg msg = new SystemMsg();
		 msg.type = MessageLoop.SM_USER;
		 msg.msg = _appName.getBytes();
		 Checking = true;
		 MessageLoop.postMessage(msg);
		 
		 //wait for response or 2 seconds
		 synchronized(ResponseLock)
		 {
			 try 
			 {
				// Returns early only when a matching name arrives. Otherwise it returns after 2000
				// ms with no duplicate reported.
				ResponseLock.wait(2000);
			} 
			 catch (InterruptedException ex) 
			{
				ex.printStackTrace();
			}
		 }
		 Checking = false;
		 
		 //if duplicate found, then error
		 if (DuplicateFound)
			 throw new Exception("Duplicate Instance Found");		 
	 }

	public void processSystemMessage(SystemMsg msg) throws Exception 
	{		
		String appName = new String(msg.msg);
		
		// The name comparison ignores case.
		if (appName.equalsIgnoreCase(_appName))
		{
			synchronized(ResponseLock)
			{
				DuplicateFound = true;
				ResponseLock.notifyAll();
			}
		
			//reply to message, if one of our instances then it will set the DuplicateFound flag
			// Only our own name is answered, and not while our own check waits, so an answer is
			// never answered again.
			if (!Checking) {
				msg = new SystemMsg();
				msg.type = MessageLoop.SM_USER;
				msg.msg = _appName.getBytes();
				MessageLoop.postMessage(msg);
			}
		}
	}	
}
