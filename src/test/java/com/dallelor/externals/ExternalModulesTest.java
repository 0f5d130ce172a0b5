/*
 * Puts one file per device in janos.home/onewire, where the last two hex digits of each address
 * give the device type. It checks that ExternalModules lists the devices by type and that reading
 * a module fills its fields from its block. It also checks that commit writes the module's .out
 * file, that printValues shows the values read, and that wrong-length blocks and out-of-range
 * fades are rejected.
 */
package com.dallelor.externals;

import com.dallelor.Host;
import com.dallelor.utils.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalModulesTest {
	/**
	 * The values expected at 751 match these bytes: 0x19 is 25, 0x04d2 is 1234, read as 12.34,
	 * 0x03e8 is 1000, multiplied by 0.002441, and the last byte, 9, is the threshold.
	 */
	private static final byte[] BATTERY = { 1, 0x19, 0, 0x04, (byte) 0xd2, 0x03, (byte) 0xe8, 9 };
	/**
	 * Read as four big-endian 16-bit inputs (0x0001, 0x8000, 3, 4) followed by two outputs
	 * (0x1234, 0xffff), as expected at 744 and 745.
	 */
	private static final byte[] IN_OUT = { 0, 1, (byte) 0x80, 0, 0, 3, 0, 4, 0x12, 0x34, (byte) 0xff, (byte) 0xff };

	@BeforeAll
	static void bus() throws Exception {
		Host.write("onewire/0000000000001126", BATTERY);
		// A big-endian double of 25.0; readModule turns it into 77.0 °F, since 25 × 9/5 + 32 = 77.
		Host.write("onewire/0000000000001228", ByteBuffer.allocate(8).putDouble(25.0).array());
		// The type f9 block is the same 12 bytes, padded with zeros to 16.
		Host.write("onewire/00000000000013f9", Arrays.copyOf(IN_OUT, 16));
		Host.write("onewire/00000000000014fd", IN_OUT);
		Host.write("onewire/00000000000015fe", IN_OUT);
		// Empty blocks are enough for these devices to be listed, by their type or as UnknownType.
		Host.write("onewire/00000000000016fb", new byte[0]);
		Host.write("onewire/00000000000017aa", new byte[0]);
	}

	private static ExternalModuleData device(long address) {
		// get throws if no listed device has the address.
		return Arrays.stream(ExternalModules.getAllDevices()).filter(d -> d.Address == address).findFirst().get();
	}

	private static String written(String address) throws IOException {
		return StringUtils.bytesToHex(Files.readAllBytes(Host.file("onewire/" + address + ".out")));
	}

	@Test
	void listsTheDevicesByTypeAndReadsAndCommitsThem() throws Exception {
		assertTrue(device(0x1126) instanceof Type26);
		assertTrue(device(0x17aa) instanceof UnknownType);
		assertEquals("00000000000017aa", device(0x17aa).AddressString);
		// assertSame shows the per-type lists hold the same objects as getAllDevices, not copies.
		assertSame(device(0x13f9), ExternalModules.get3ChannelLEDModules()[0]);
		assertSame(device(0x14fd), ExternalModules.get10VoltModules()[0]);
		assertSame(device(0x1228), ExternalModules.getTempModules()[0]);
		assertSame(device(0x16fb), ExternalModules.getPower4RoutModules()[0]);

		Type28 temp = (Type28) ExternalModules.readModule(0x1228);
		assertEquals(77.0, temp.TempF);
		TypeFD tenVolt = (TypeFD) ExternalModules.readModule(0x14fd);
		assertArrayEquals(new int[] { 1, 0x8000, 3, 4 }, tenVolt.RawIn);
		assertArrayEquals(new int[] { 0x1234, 0xffff }, tenVolt.RawOut);
		// readModule gives null both for a type 26 device and for an address that is not on the
		// bus, while read on the listed object works.
		assertNull(ExternalModules.readModule(0x1126));
		assertNull(ExternalModules.readModule(0x9928));

		Type26 battery = (Type26) device(0x1126);
		battery.read();
		assertEquals(List.of(25.0, 12.34, 1000 * 0.002441, (byte) 9), List.of(battery.TempC, battery.Voltage, battery.Current, battery.Threshold));
		TypeF9 dimmer = (TypeF9) device(0x13f9);
		dimmer.read();
		assertArrayEquals(new int[] { 1, 0x8000, 3, 4 }, dimmer.RawIn);
		TypeFE milliamp = (TypeFE) device(0x15fe);
		milliamp.read();
		assertArrayEquals(new int[] { 1, 0x8000, 3, 4 }, milliamp.RawIn);

		// Mask 0x5 selects two channels; the committed block is 16 bytes, shown as 32 hex digits.
		dimmer.fadeChannels(0x5, 50, 100);
		dimmer.commit();
		assertEquals("80000000800000000065000000650000", written("00000000000013f9"));
		// Index 1 is the second of the two outputs. The expected 0x7fff is 32767, half of 65535,
		// and the first output is written as 0000.
		tenVolt.setChannel(1, 50);
		tenVolt.commit();
		assertEquals("00007fff", written("00000000000014fd"));
		assertEquals(5.0f, ExternalModules.scaleValue(32760, 0, 10));
	}

	@Test
	void printsTheValuesRead() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			device(0x1126).read();
			device(0x1126).printValues();
			ExternalModules.readModule(0x14fd).printValues();
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("Temp: 25.0, Voltage: 12.34, Current: " + 1000 * 0.002441), out.toString());
		// "In 2" is the second input, 0x8000 = 32768, and "Out 2" the second output, 0xffff =
		// 65535, so printed numbering starts at 1.
		assertTrue(out.toString().contains("In 2: 32768   5.001"), out.toString());
		assertTrue(out.toString().contains("Out 2: 65535   10.002"), out.toString());
	}

	@Test
	void rejectsBlocksOfTheWrongLengthAndFadesOutOfRange() throws Exception {
		for (ExternalModuleData module : new ExternalModuleData[] { new Type26(), new Type28(), new TypeF9(), new TypeFD(), new TypeFE() }) {
			// Adding 0x100000 gives addresses that none of the bus files written before the tests
			// use, so each module reads the 10-byte block written here.
			module.setAddress(0x1228 + 0x100000);
			Host.write("onewire/" + module.AddressString, new byte[10]);
			// Ten bytes is the wrong length for every one of these types, and read reports it as
			// an IOException naming the address.
			assertEquals("Unable to read " + module.AddressString, assertThrows(IOException.class, module::read).getMessage());
		}
		TypeF9 dimmer = new TypeF9();
		// Mask 8, level 101 and time 0xffff are each rejected before any block is written.
		assertThrows(IllegalArgumentException.class, () -> dimmer.fadeChannels(8, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> dimmer.fadeChannels(1, 101, 0));
		assertThrows(IllegalArgumentException.class, () -> dimmer.fadeChannels(1, 0, 0xffff));
	}
}
