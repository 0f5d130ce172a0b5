package com.dallelor.utils;

import com.dallelor.logger.FileLogger;
import com.dallelor.system.JANOS;
import com.dallelor.system.MessageLoop;
import com.dallelor.system.SystemMsg;

import java.util.Hashtable;
import java.util.Json;

public class Watchdog {
	private static Hashtable _registeredThreads = new Hashtable();
	
	public static void register(int feedRate) {
		String uid;
		// The id is stored under the lock that getRandomId checks it under, so no other thread
		// gets the same id. Keyed by the Thread object, so feed() finds this uid only when called
		// from the same thread that registered.
		synchronized(_registeredThreads) {
			uid = getRandomId();
			_registeredThreads.put(Thread.currentThread(), uid);
		}
		
		Json json = new Json();
		json.put("Message", "register");
		json.put("ProcessId", JANOS.getProcessID());
		json.put("ThreadName", Thread.currentThread().getName());
		json.put("UID", uid);
		json.put("FeedRate", feedRate);
		
		SystemMsg msg = new SystemMsg();
    msg.type = 4096;
    msg.msg  = json.toString().getBytes();
		
    MessageLoop.postMessage(msg);
	}
	
	public static void feed() {
		// From a thread that never registered, uid is null.
		String uid = (String)_registeredThreads.get(Thread.currentThread());
		
		Json json = new Json();
		json.put("Message", "feed");
		json.put("UID", uid);
		
		SystemMsg msg = new SystemMsg();
    msg.type = 4096;
    msg.msg  = json.toString().getBytes();
		
    MessageLoop.postMessage(msg);
	}
	
	private static String getRandomId() {		
		// Locked so the check and the return happen without another thread changing the table in
		// between.
		synchronized(_registeredThreads) {
			while (true) {
				// Gives 0 to 65534 in hex. Short values are padded to four digits, for example
				// 0x2a becomes "002a".
				int id = (int)(Math.random() * 65535);
				String idString = Integer.toHexString(id);
				if (idString.length() < 4) {
					idString = "0000" + idString;
					idString = idString.substring(idString.length() - 4);
				}
				
				// Hashtable.contains checks values, which are the uids, not the Thread keys. The
				// id is padded first, as they are.
				boolean exists = _registeredThreads.contains(idString);
				if (!exists) {
					return idString;
				} else {
					FileLogger.error("ID Collision");
				}
			}
		}		
	}
}
