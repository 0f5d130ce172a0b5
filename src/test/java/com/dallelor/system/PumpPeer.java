package com.dallelor.system;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/** Another process on the message pump: a pump of its own, read on a thread of its own. */
public class PumpPeer {
	private final MessagePump _pump = new MessagePump();
	private final BlockingQueue<SystemMsg> _received = new LinkedBlockingQueue<>();

	/** Opens the pump and returns once this process's MessageLoop hears it. */
	public PumpPeer() throws Exception {
		_pump.open();
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					_received.add(_pump.getMessage());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		CountDownLatch heard = new CountDownLatch(1);
		MessageLoop.addMessagePumpListener(30000, msg -> heard.countDown());
		do {
			post(30000, new byte[0]);
		} while (!heard.await(100, TimeUnit.MILLISECONDS));
	}

	public void post(int type, byte[] data) throws Exception {
		SystemMsg msg = new SystemMsg();
		msg.type = type;
		msg.msg = data;
		_pump.postMessage(msg);
	}

	/** @return the next message of the type, passing over any other */
	public SystemMsg take(int type) throws InterruptedException {
		while (true) {
			SystemMsg msg = _received.poll(10, TimeUnit.SECONDS);
			assertNotNull(msg, "no message of type " + type);
			if (msg.type == type) {
				return msg;
			}
		}
	}
}
