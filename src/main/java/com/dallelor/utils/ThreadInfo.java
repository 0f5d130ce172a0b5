package com.dallelor.utils;

import com.dallelor.system.JANOS;

import java.util.Json;

/**
 * This class maintains the info about the threads being monitored by our system
 *
 */
public class ThreadInfo {
	private Json _json;
	
	public int ProcessId;
	public int FeedRate;
	public String ProcessName;
	public String ThreadName;
	public String UID;
	
	public long NextFeedTime;
	
	/**
	 * Parses out the info from the Json message
	 * @param json
	 */
	public ThreadInfo(Json json) {
		_json = json;
		
		// Get the info from the Json
		ProcessId = Integer.parseInt((String)json.get("ProcessId"));
		ProcessName = JANOS.getProcessName(ProcessId);
		
		// Manipulate the Java Host process strings down to the jar file or just the command line string
		if (ProcessName.startsWith("Run")){
			// Drops "Run" and the one character after it.
			ProcessName = ProcessName.substring(4);
		} else if (ProcessName.startsWith("Command")){
			// Keeps the text after the first "/" at or past index 10. With no such slash, indexOf
			// gives -1 and the whole string is kept.
			ProcessName = ProcessName.substring(ProcessName.indexOf("/", 10) + 1);
		}
		
		// Chop off any of the extra options to this command line; a name without a jar stays whole
		if (ProcessName.indexOf(".jar") >= 0) {
			ProcessName = ProcessName.substring(0, ProcessName.indexOf(".jar") + 4);
		}
		
		_json.put("PocessName", ProcessName);

		ThreadName = (String)json.get("ThreadName");
		FeedRate = Integer.parseInt((String)json.get("FeedRate"));
		UID = (String)json.get("UID");
		
		System.out.println(this + " has been registered");
		feedIt();
	}
	
	/**
	 * Updates the timer for when this thread will be timed out
	 */
	public void feedIt() {
		// The deadline is in milliseconds: now + FeedRate.
		NextFeedTime = System.currentTimeMillis() + FeedRate;
		System.out.println(UID + " has been fed (" + NextFeedTime + ")");
	}
	
	public String toString() {
		return _json.toString();
	}
}
