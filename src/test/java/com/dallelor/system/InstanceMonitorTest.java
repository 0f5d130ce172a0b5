/*
 * Runs this class's main in child JVMs to check InstanceMonitor across processes. A second process
 * with the same name, in any case, fails; a process with another name starts, and no SM_USER
 * message arrives in the meantime.
 */
package com.dallelor.system;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceMonitorTest {

	/** The application that both processes run: it checks for its name, then keeps running. */
	public static void main(String[] args) throws Exception {
		// "unique" is printed only when the duplicate check returns without throwing.
		InstanceMonitor.checkForDuplicateInstance(args[0]);
		System.out.println("unique");
		// Keeps the process, and so its name, alive for the rest of the test.
		Thread.sleep(60000);
	}

	private static Process start(String appName) throws IOException {
		// The child uses the same Java and class path as the test, so it can load this class and
		// InstanceMonitor.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), InstanceMonitorTest.class.getName(), appName).start();
	}

	private static String firstLine(Process process) throws IOException {
		return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	@Test
	void secondProcessOfTheSameNameThrowsAndOtherNamesAnswerNoMessage() throws Exception {
		Process first = start("Beta");
		Process second = null;
		Process other = null;
		try {
			// Waiting for "unique" makes sure the first process has passed its check before the
			// second one starts.
			assertEquals("unique", firstLine(first));
			// "beta" differs from "Beta" only in case, yet it exits with a non-zero status and the
			// duplicate message on standard error.
			second = start("beta");
			assertNotEquals(0, second.waitFor());
			assertTrue(new String(second.getErrorStream().readAllBytes()).contains("Duplicate Instance Found"));

			other = start("Gamma");
			assertEquals("unique", firstLine(other));
			new PumpPeer();
			AtomicInteger messages = new AtomicInteger();
			// A one-second wait that counts no SM_USER messages shows that starting Gamma sent
			// none.
			MessageLoop.addMessagePumpListener(MessageLoop.SM_USER, msg -> messages.incrementAndGet());
			Thread.sleep(1000);
			assertEquals(0, messages.get());
		} finally {
			// Processes that were started are destroyed even when an assertion fails; the ones
			// never started stay null.
			for (Process process : new Process[] { first, second, other }) {
				if (process != null) {
					process.destroy();
				}
			}
		}
	}
}
