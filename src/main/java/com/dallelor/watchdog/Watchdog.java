/*
 * Runs as a standalone monitor: main registers an instance for type 4096 system messages, then
 * scans a static table of ThreadInfo keyed by UID once a second. The message callbacks add entries
 * on "register" and push back deadlines on "feed". The scan kills and relaunches the process of
 * any entry past its deadline, then drops that entry.
 */
package com.dallelor.watchdog;

import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.system.MessageLoop;
import com.dallelor.system.MessageLoopListener;
import com.dallelor.system.SystemMsg;
import com.dallelor.utils.ThreadInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

/**
 * Monitors the registered threads and restarts the process of any thread
 * that was not fed in time
 *
 */
public class Watchdog implements MessageLoopListener {
	private static Hashtable _registeredThreads = new Hashtable();

	private Watchdog() {
		// Applications post "register" and "feed" as type 4096 with com.dallelor.utils.Watchdog.
		MessageLoop.addMessagePumpListener(4096, this);
	}

	 public static void main(String[] args) {
		 new Watchdog();
		 try {
			 // Late UIDs are collected here and removed only after the enumeration finishes; the
			 // vector is emptied after each pass.
			 Vector removedItems = new Vector();
			 while (true) {
			 	 if (!_registeredThreads.isEmpty()) {
		        Enumeration e = _registeredThreads.keys();
		        while (e.hasMoreElements()) {
		            // Get an object from the enumeration.
		            String key = (String)e.nextElement();
		            ThreadInfo thdInfo = (ThreadInfo)_registeredThreads.get(key);
		           
		            // NextFeedTime is the last feed time plus FeedRate; with FeedRate 5000 fed at
		            // 1000 ms, the entry is late once the clock passes 6000.
		            if (System.currentTimeMillis() > thdInfo.NextFeedTime){
		            	FileLogger.error(thdInfo + " is late!");

		            	removedItems.addElement(thdInfo.UID);
		            	
		            	FileLogger.info("Kill process " + thdInfo.ProcessId + ": " + thdInfo.ProcessName);
	              JANOS.execute("kill " + thdInfo.ProcessId, null, null, null, null, true);
	              
	              // Waits ten seconds between the kill and the restart, and the whole scan waits
	              // with it.
	              Thread.sleep(10000);
	              System.out.println(JANOS.getProcessName(thdInfo.ProcessId));
	              
	              FileLogger.info("Start process " + thdInfo.ProcessName);
	              // ProcessName was trimmed by ThreadInfo to the jar path or command string, so
	              // this relaunches that.
	              JANOS.execute("java " + thdInfo.ProcessName, null, null, null, null, false);
		            }
		        }
		        if (!removedItems.isEmpty()) {
		        	for (int i = 0; i < removedItems.size(); i++) {
		        		FileLogger.info("remove " + removedItems.elementAt(i));
		        		_registeredThreads.remove(removedItems.elementAt(i));
		        	}
		        	removedItems.removeAllElements();
		        }
		      }
  			Thread.sleep(1000);
				
			}
		 } catch (Exception ex) {
			 FileLogger.error("Error is monitoring watchdog threads", ex);
		 }
	}
	
	public void processSystemMessage(SystemMsg msg) throws Exception {
		Json json = new Json(new String(msg.msg));
		if ("register".equals(json.get("Message"))) {
			registerThread(json);
		} else if ("feed".equals(json.get("Message"))) {
			feedWatchdog(json);
		}
	}

	private void registerThread(Json json) {
		ThreadInfo thdInfo = new ThreadInfo(json);
		_registeredThreads.put(thdInfo.UID, thdInfo);
	}
	
	private void feedWatchdog(Json json){
		String uid = (String)json.get("UID");
		
		// A feed for an unknown or already removed UID is ignored, so a restarted process must
		// register again.
		if (_registeredThreads.containsKey(uid)) {
			ThreadInfo thdInfo = (ThreadInfo)_registeredThreads.get(uid);
			thdInfo.feedIt();
		}
	}
}
