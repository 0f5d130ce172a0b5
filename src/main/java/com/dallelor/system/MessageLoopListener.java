package com.dallelor.system;

/**
 * Callback that MessageLoop invokes per message; MessageLoop logs anything thrown.
 */
public interface MessageLoopListener 
{
	void processSystemMessage(SystemMsg msg) throws Exception;
}
