/*
 * Starts IOMonitor on the janos.home files "inputs" and "outputs", each holding a decimal state
 * mask. It checks that a listener sees the changed bits and the new states, even when a listener
 * added before it throws.
 */
package com.dallelor.io;

import com.dallelor.Host;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IOMonitorTest {

	@Test
	void tellsListenersOfChangedInputsAndOutputsPastOneThatFails() throws Exception {
		// Deleting both files makes the monitor start from zero states.
		Files.deleteIfExists(Host.file("inputs"));
		Files.deleteIfExists(Host.file("outputs"));
		BlockingQueue<String> changes = new LinkedBlockingQueue<>();
		IOMonitor.addListener(event -> {
			throw new IllegalStateException("a listener that fails");
		});
		IOMonitor.addListener(event -> changes.add("inputs " + IOMonitor.ChangedInputs + "/" + IOMonitor.InputStates
				+ ", outputs " + IOMonitor.ChangedOutputs + "/" + IOMonitor.OutputStates));
		IOMonitor.start();
		// Gives the monitor time to read the starting state before the first write.
		Thread.sleep(300);

		Host.write("inputs", "5".getBytes());
		assertEquals("inputs 5/5, outputs 0/0", changes.poll(10, TimeUnit.SECONDS));
		Host.write("inputs", "4".getBytes());
		// Going from 5 to 4, only bit 0 changes, so ChangedInputs is 1 and InputStates is 4.
		assertEquals("inputs 1/4, outputs 0/0", changes.poll(10, TimeUnit.SECONDS));
		Host.write("outputs", "2".getBytes());
		// A change to outputs alone reports zero changed inputs while the input states keep their
		// value.
		assertEquals("inputs 0/4, outputs 2/2", changes.poll(10, TimeUnit.SECONDS));
	}
}
