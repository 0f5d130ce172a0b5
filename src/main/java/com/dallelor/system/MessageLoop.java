/*
 * Keeps one MessageLoop, created when the class initializes, whose daemon thread opens a
 * MessagePump and then reads messages from it forever. Each message is posted back to the pump
 * and, if its type lies in the registered range, handed to listeners on new daemon threads.
 * addMessagePumpListener records listeners by type, or globally for type -1, and widens the range.
 * postMessage sends through the singleton's pump.
 */
package com.dallelor.system;

import com.dallelor.logger.FileLogger;

import java.util.Hashtable;
import java.util.Vector;

public class MessageLoop 
{
	public static final int SM_SHUTDOWN = 1;
	public static final int SM_PROBE = 2;
	public static final int SM_GCRUN = 16;
	public static final int SM_REGUPDATE = 64;
	
	public static final int SM_WEBSTARTUP = 96;
	public static final int SM_WEBSHUTDOWN = 97;
	
	public static final int SM_PROTCMDMSG = 112;
	public static final int SM_PROTCMDRESP = 113;
	
	public static final int SM_PIPEOPEN = 128;
	public static final int SM_PIPECLOSE = 129;
	
	public static final int SM_USER = 1024;
	
	private static MessageLoop INSTANCE = null;
	
	private static Hashtable _listenersByType = new Hashtable();
	private static Vector _globalListeners = new Vector();
	
	private MessagePump _messagePump;
		
	private MessageLoop()
	{
	}
	
	/**
	 * Bounds of the types that have listeners. While both are -1, only a message of type -1 passes
	 * the range test.
	 */
	private static int _low = -1; 
	private static int _high = -1;
	/**
	 * Named constants get labels; other types from SM_USER up read "User Defined Type N" (2000
	 * gives "User Defined Type 2000"), and lower ones read "Type N".
	 */
	private static String getTypeString(int type)
	{
		switch(type)
		{
			case SM_PIPECLOSE:
				return "Pipe Closed";
			case SM_PIPEOPEN:
				return "Pipe Opened";
			case SM_PROTCMDMSG:
				return "Protocol Command Message";
			case SM_PROTCMDRESP:
				return "Protocol Command Reesponse";
			case SM_USER:
				return "User Defined Type " + String.valueOf(type);
			case SM_SHUTDOWN:
				return "Shutdown";
			case SM_PROBE:
				return "Probe";				
			case SM_GCRUN:
				return "GC Run";
			case SM_REGUPDATE:
				return "Registry Update";
			case SM_WEBSTARTUP:
				return "Web Server Startup";
			case SM_WEBSHUTDOWN:
				return "Web Server Shutdown";
		}
		
		if (type >= SM_USER)
			return "User Defined Type " + String.valueOf(type);
		else
			return "Type " + String.valueOf(type);
	}
	
	public static void addMessagePumpListener(int type,MessageLoopListener listener)
	{
		FileLogger.debug("Add handler for " + getTypeString(type) + " message for " + getTypeString(type));
		
		try
		{
			// A global listener opens the range to 0..32767. Every message in that range then
			// reaches the global listeners, and later per-type registrations can only widen it
			// further.
			if (type == -1)
			{
				_low = 0;
				_high = Short.MAX_VALUE;
				_globalListeners.addElement(listener);				
			}								
			else
			{
				// Registering types 64 and then 1024 gives a range of 64..1024. A type-96 message
				// passes the range test, but only global listeners get it, since no list exists
				// for 96.
				if (_low == -1 || type < _low)
					_low = type;
				
				if (_high == -1 || type > _high)
					_high = type;
				
				Integer typeKey = new Integer(type); 
				// Each type's list is created on first use and accepts duplicates, so a listener
				// registered twice for a type is called twice.
				if (!_listenersByType.containsKey(typeKey))
					_listenersByType.put(typeKey, new Vector());
				
				Vector v = (Vector)_listenersByType.get(typeKey); 
				v.addElement(listener);				
			}						
		}
		catch(Exception ex)
		{
			FileLogger.error("Error adding message pump listener: " + ex.toString());
		}
	}
	
	private void start()
	{
		FileLogger.info("Initialize Message Pump");
		
		// The pump is assigned before the thread starts and before the class finishes
		// initializing, so postMessage finds it set.
		_messagePump = new MessagePump();
		Thread thd = new Thread(new Runnable()
		{
			public void run()
			{
				_messagePump.open();
				
				FileLogger.vital("Message pump ready");
					
				while(true)
				{
					try 
					{	
						SystemMsg msg = _messagePump.getMessage();
						
						//post message for others connected to message pump
						_messagePump.postMessage(msg);
						
						//check if we process this type of message
						if (msg.type >= _low && msg.type <= _high)
						{
							System.out.println(getTypeString(msg.type) + " message received");
							
							Integer typeKey = new Integer(msg.type);
							if (_listenersByType.containsKey(typeKey))
							{
								// One new thread per message runs a type's listeners in
								// registration order. The global group runs on a separate thread
								// at the same time, and threads for later messages can overlap
								// earlier ones. A listener that throws is logged and the rest
								// still run.
								Thread thd = new Thread(new Runnable()
								{
									public void run()
									{
										Vector v = (Vector)_listenersByType.get(typeKey); 

										for (int i=0;i<v.size();i++)
										{
											try
											{
												MessageLoopListener listener = (MessageLoopListener)v.elementAt(i);
												listener.processSystemMessage(msg);
											}
											catch(Exception ex)
											{
												FileLogger.error("Error processing message: " + ex.toString());
											}											
										}										
									}									
								});
								
								// Daemon threads do not keep the JVM alive.
								thd.setDaemon(true);
								thd.start();
							}
							
							if (_globalListeners.size() > 0)
							{
								Thread thd = new Thread(new Runnable()
								{
									public void run()
									{
										for (int i=0;i<_globalListeners.size();i++)
										{
											try
											{
												MessageLoopListener listener = (MessageLoopListener)_globalListeners.elementAt(i);
												listener.processSystemMessage(msg);
											}
											catch(Exception ex)
											{
												FileLogger.error("Error processing message: " + ex.toString());
											}
										}
									}									
								});

								thd.setDaemon(true);
								thd.start();							
							}
						}
					}
					catch(Exception ex)
					{
						// Errors are logged and the loop keeps reading.
						FileLogger.error("Error processing message pump: " + ex.toString());							
					}										
				}

			}
		});
		
		thd.setDaemon(true);
		thd.setName("MessageLoop");
		thd.start();	
	}
	
	public static void postMessage(SystemMsg msg)
	{
		try
		{
			// Failures are logged here and never reach the caller.
			INSTANCE._messagePump.postMessage(msg);
		}
		catch(Exception ex)
		{
			FileLogger.error("Error posting message: " + ex.toString());
		}				
	}
	
	/**
	 * This runs on the first use of the class, so even the first addMessagePumpListener call
	 * creates the instance and starts the pump thread.
	 */
	static
	{
		if (INSTANCE == null)
		{
			INSTANCE = new MessageLoop();
			INSTANCE.start();
		}		
	}
}
