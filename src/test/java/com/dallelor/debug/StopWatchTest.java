/*
 * Captures StopWatch.print output by swapping System.out for a buffer. It checks the header, the
 * numbering and padding of the captures, the limit of ten printed captures, and that reset
 * restarts the list.
 */
package com.dallelor.debug;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StopWatchTest {

	private static String print(StopWatch watch) {
		// The console stream is restored in finally, so a failing print does not leave System.out
		// pointing at the buffer.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			watch.print();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	void printsAtMostTenCapturesSinceTheLastReset() throws Exception {
		StopWatch watch = new StopWatch();
		// The 20 ms sleep guarantees that the first capture is at least 20 ms after construction,
		// as checked at 674.
		Thread.sleep(20);
		for (int i = 1; i <= 11; i++) {
			watch.capture("step " + i);
		}
		// Splitting on \r\n shows each printed line ends that way. One header and ten captures
		// make 11 lines, even though 11 captures were taken.
		String[] lines = print(watch).split("\r\n");
		assertTrue(lines[0].startsWith("Stopwatch started @ "));
		assertEquals(11, lines.length - 1, String.join("\n", lines));
		// After the two-space gap, "step 10" is 7 characters, and 44 spaces follow it before
		// "occured".
		assertTrue(lines[10].matches("10  step 10 {44}occured \\d+ millis since last reset"), lines[10]);
		assertTrue(Integer.parseInt(lines[1].replaceAll(".* occured (\\d+) .*", "$1")) >= 20);

		watch.reset();
		watch.capture("after reset");
		watch.capture("a description longer than the fifty columns of the print-out");
		lines = print(watch).split("\r\n");
		// Numbering restarts at 1 after reset, and the captures taken before it are no longer
		// printed.
		assertTrue(lines[1].startsWith("1  after reset "), lines[1]);
		// A description longer than fifty columns is printed whole, followed by a single space.
		assertTrue(lines[2].startsWith("2  a description longer than the fifty columns of the print-out occured "), lines[2]);
		assertEquals(3, lines.length - 1);
	}
}
