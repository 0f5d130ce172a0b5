/*
 * Registers one message listener by type and one for all types, then checks what a PumpPeer's
 * posts deliver to each. It also checks that a message posted with MessageLoop.postMessage reaches
 * the peer.
 */
package com.dallelor.system;

import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MessageLoopTest {

	@Test
	void dispatchesByTypeAndToGlobalListenersAndPostsToOtherProcesses() throws Exception {
		BlockingQueue<String> typed = new LinkedBlockingQueue<>();
		BlockingQueue<String> all = new LinkedBlockingQueue<>();
		MessageLoop.addMessagePumpListener(5000, msg -> typed.add(msg.type + ":" + new String(msg.msg)));
		// Type -1 receives every message, so only the two types posted here are kept; messages of
		// other types are not collected.
		MessageLoop.addMessagePumpListener(-1, msg -> {
			if (msg.type == 5000 || msg.type == 5001) {
				all.add(msg.type + ":" + new String(msg.msg));
			}
		});
		PumpPeer peer = new PumpPeer();

		peer.post(5000, "first".getBytes());
		assertEquals("5000:first", typed.poll(10, TimeUnit.SECONDS));
		assertEquals("5000:first", all.poll(10, TimeUnit.SECONDS));
		peer.post(5001, "second".getBytes());
		assertEquals("5001:second", all.poll(10, TimeUnit.SECONDS));
		// The type-5000 listener gets nothing for 5001 within 200 ms.
		assertNull(typed.poll(200, TimeUnit.MILLISECONDS));

		SystemMsg msg = new SystemMsg();
		msg.type = 5002;
		msg.msg = "out".getBytes();
		MessageLoop.postMessage(msg);
		// take(5002) returns the message sent out by postMessage, with its bytes unchanged.
		assertEquals("out", new String(peer.take(5002).msg));
	}
}
