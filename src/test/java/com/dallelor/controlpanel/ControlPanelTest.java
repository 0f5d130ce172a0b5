/*
 * Drives ControlPanel against files in janos.home/onewire. Each file named by a 16-hex-digit
 * address stands for a device, and its contents are what the device reads back. The last block
 * sent to a panel is read from the same name with ".out" added. The tests check panel discovery,
 * the bytes of every command, the switch monitor with its LED restore, and argument checks. Each
 * test begins with an empty bus.
 */
package com.dallelor.controlpanel;

import com.dallelor.Host;
import com.dallelor.utils.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ControlPanelTest {
	private static final String FIRST = "onewire/00000000000001fa";
	private static final String SECOND = "onewire/00000000000002fa";

	@BeforeEach
	void emptyBus() {
		// listFiles gives null when the folder does not exist yet; that case is treated as an
		// empty bus.
		File[] devices = Host.file("onewire").toFile().listFiles();
		for (File device : devices == null ? new File[0] : devices) {
			device.delete();
		}
	}

	/**
	 * @return the block the panel was sent last, in hex, grouped as: select, state, flash rate,
	 *         flash count, acknowledge, reset, command, parameter, tone frequency, tone count, tone
	 *         length, period, duration
	 */
	private static String sent(String panel) throws Exception {
		// A full block is 40 hex digits, 20 bytes: the widths 4+4+2+2+4+4+2+2+2+2+4+4+4 add up to
		// 40.
		String hex = StringUtils.bytesToHex(Files.readAllBytes(Host.file(panel + ".out")));
		StringBuilder grouped = new StringBuilder();
		int[] widths = { 4, 4, 2, 2, 4, 4, 2, 2, 2, 2, 4, 4, 4 };
		// at moves past each group once it has been appended; the first group is 0 to 4, the
		// second 4 to 8, the third 8 to 10. A file shorter than 20 bytes makes append throw.
		for (int i = 0, at = 0; i < widths.length; at += widths[i++]) {
			grouped.append(i == 0 ? "" : " ").append(hex, at, at + widths[i]);
		}
		return grouped.toString();
	}

	private static void awaitSent(String panel, String block) throws InterruptedException {
		Host.await(block + " sent to " + panel, () -> {
			try {
				// A missing or short .out file throws; returning false makes Host.await try again.
				return sent(panel).equals(block);
			} catch (Exception ex) {
				return false;
			}
		});
	}

	@Test
	void enumeratesThePanelsAndWritesEachCommandBlock() throws Exception {
		Host.write(FIRST, new byte[4]);
		Host.write(SECOND, new byte[4]);
		// An address ending in 28 with an 8-byte block is not taken as a panel, so only the two fa
		// devices are listed.
		Host.write("onewire/0000000000000128", new byte[8]);
		ControlPanel cp = new ControlPanel();
		assertArrayEquals(new long[] { 0x1fa, 0x2fa }, cp.getPanels());
		assertEquals("2fa", cp.getHexAddress(1));

		cp.setLED(14, true);
		// Channel 14 lands on the second panel as 0x0002 in both select and state. Channel 3 below
		// lands on the first panel as 0x0004.
		assertEquals("0002 0002 00 00 0000 0000 00 00 00 00 0000 0000 0000", sent(SECOND));
		cp.flashLED(3, ControlPanel.FLASH_MEDIUM, 5);
		// FLASH_MEDIUM gives the flash-rate byte 02, and 5 becomes the flash-count byte.
		assertEquals("0004 0004 02 05 0000 0000 00 00 00 00 0000 0000 0000", sent(FIRST));

		cp.resetPanels();
		// Panel-wide commands leave select and state at zero, put their code in the command byte,
		// and go to every panel.
		assertEquals("0000 0000 00 00 0000 0000 01 00 00 00 0000 0000 0000", sent(FIRST));
		assertEquals("0000 0000 00 00 0000 0000 01 00 00 00 0000 0000 0000", sent(SECOND));
		cp.setLedBrightness((byte) 7);
		assertEquals("0000 0000 00 00 0000 0000 02 07 00 00 0000 0000 0000", sent(FIRST));
		assertEquals("0000 0000 00 00 0000 0000 02 07 00 00 0000 0000 0000", sent(SECOND));
		cp.setVolume((byte) 3);
		assertEquals("0000 0000 00 00 0000 0000 04 03 00 00 0000 0000 0000", sent(FIRST));
		assertEquals("0000 0000 00 00 0000 0000 04 03 00 00 0000 0000 0000", sent(SECOND));

		cp.playSound((byte) 4);
		assertEquals("0000 0000 00 00 0000 0000 03 04 00 00 0000 0000 0000", sent(FIRST));
		// The argument order differs from the block order. The final 5 is the parameter byte, 9
		// and 2 are the tone frequency and count, and the three shorts are written big-endian:
		// 0x100 becomes 0100.
		cp.soundAlarm((byte) 9, (byte) 2, (short) 0x100, (short) 0x200, (short) 0x300, (byte) 5);
		assertEquals("0000 0000 00 00 0000 0000 05 05 09 02 0100 0200 0300", sent(FIRST));
		cp.silenceAlarm();
		assertEquals("0000 0000 00 00 0000 0000 06 00 00 00 0000 0000 0000", sent(FIRST));
	}

	@Test
	void monitorReportsSwitchesAcknowledgesThemAndRestoresCommandedLeds() throws Exception {
		Host.write(FIRST, new byte[4]);
		Host.write(SECOND, new byte[] { 0, 0, 0, 2 });
		ControlPanel cp = new ControlPanel();
		// These commands set the LED state that the monitor later restores. LED 5 is flashed and
		// then turned off, so it must not come back.
		cp.setLEDs(0x3, 0x3);
		cp.setLED(14, true);
		cp.flashLED(5, ControlPanel.FLASH_SLOW, ControlPanel.FLASH_CONTINUOUS);
		cp.setLED(5, false);
		// Once the second panel's .out is deleted, it can only reappear if the monitor resends
		// that panel's block; the check at 476 relies on this.
		Files.delete(Host.file(SECOND + ".out"));
		List<String> events = new CopyOnWriteArrayList<>();
		cp.addListener(new ControlPanelListener() {
			public boolean switchesPressed(Object panel, int switchMask) {
				events.add("pressed " + switchMask);
				return true;
			}

			public boolean switchPressed(Object panel, int switchCount, int pressCount) {
				events.add("released " + switchCount);
				return true;
			}
		});

		// The expected events read the 4 in this block as the pressed mask and the 3 as the switch
		// count reported on release.
		Host.write(FIRST, new byte[] { 0, 4, 0, 3 });
		cp.monitorSwitches(50);
		Host.await("the press", () -> events.contains("pressed 4"));
		// Because the listener returned true, the press is acknowledged: 0004 goes in the
		// acknowledge group, and select and state are zero.
		awaitSent(FIRST, "0000 0000 00 00 0004 0000 00 00 00 00 0000 0000 0000");

		Host.write(FIRST, new byte[] { 0, 0, 0, 0 });
		Host.await("the release", () -> events.contains("released 3"));
		// The LEDs were restored on both panels before the release was reported; the one turned off stays off.
		assertEquals("0003 0003 00 00 0000 0000 00 00 00 00 0000 0000 0000", sent(FIRST));
		assertEquals("0002 0002 00 00 0000 0000 00 00 00 00 0000 0000 0000", sent(SECOND));
	}

	@Test
	void rejectsCommandsWithoutPanelsAndInvalidArguments() throws Exception {
		ControlPanel none = new ControlPanel();
		// Every command, including the panel-wide ones, fails with the same RuntimeException
		// message when no panel was found.
		for (Executable command : new Executable[] { () -> none.setLED(1, true), () -> none.setLEDs(1, 1),
				() -> none.flashLED(1, 1, 0), () -> none.flashLEDs(1, 1, 0), () -> none.acknowledgeSwitches(0, 1),
				none::resetPanels, () -> none.setLedBrightness((byte) 1), () -> none.setVolume((byte) 1),
				() -> none.playSound((byte) 1), () -> none.soundAlarm((byte) 1, (byte) 1, (short) 1, (short) 1, (short) 1, (byte) 1),
				none::silenceAlarm }) {
			assertEquals("There are no Control Panels Connected", assertThrows(RuntimeException.class, command).getMessage());
		}
		// getHexAddress makes no panel check of its own; with no panels it throws a
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> none.getHexAddress(0));

		Host.write(FIRST, new byte[4]);
		ControlPanel cp = new ControlPanel();
		// Channels 0 and 25 are both rejected, and flash rate 4 is out of range.
		assertEquals("Invalid Channel", assertThrows(IllegalArgumentException.class, () -> cp.setLED(0, true)).getMessage());
		assertEquals("Invalid Channel", assertThrows(IllegalArgumentException.class, () -> cp.flashLED(25, 1, 0)).getMessage());
		assertEquals("Invalid Flash Rate", assertThrows(IllegalArgumentException.class, () -> cp.flashLEDs(1, 4, 0)).getMessage());
	}
}
