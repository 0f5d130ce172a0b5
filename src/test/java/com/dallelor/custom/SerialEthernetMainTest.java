/*
 * Runs SerialEthernetMain.main on a daemon thread. Its settings are written as registry keys under
 * AppData/TCP_to_Serial, and janos.AUX points the serial port at a local TCP port where the test
 * plays the far end of the line. The tests cover server mode, where the program listens on Port,
 * and active mode, where it connects to HostAddress and Port. They check chunks in both
 * directions, how connections are held or replaced, and a bad serial port name. Progress is
 * followed through log lines written after a mark.
 */
package com.dallelor.custom;

import com.dallelor.Host;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerialEthernetMainTest {

	/**
	 * Binding port 0 lets the system pick a free port, which is closed again at once; it is only
	 * likely to stay free until the program binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sets the registry, starts the program as main does, and returns the log mark of its start. */
	private static long start(int serialPort, String... settings) throws Exception {
		StringBuilder registry = new StringBuilder();
		for (String setting : settings) {
			registry.append("AppData/TCP_to_Serial/").append(setting).append('\n');
		}
		// The registry file is written before main starts, so the program sees these settings when
		// it first reads them.
		Host.write("registry.properties", registry.toString().getBytes());
		System.setProperty("janos.AUX", String.valueOf(serialPort));
		// Taking the mark before the start means awaitLog only looks at this run's lines, not
		// those of earlier tests.
		long mark = Host.logMark();
		Thread program = new Thread(() -> SerialEthernetMain.main(new String[0]));
		program.setDaemon(true);
		program.start();
		return mark;
	}

	/** Connects as the peer of the serial line, once the program listens on it. */
	private static Socket serialPeer(int port, long mark) throws Exception {
		// Retries the connection every 50 ms, for about 100 tries, until the program listens.
		// After connecting it also waits until the program has logged that it listens for serial
		// data.
		for (int i = 0; ; i++) {
			try {
				Socket serial = new Socket("127.0.0.1", port);
				Host.awaitLog("Listen for serial data...", mark);
				return serial;
			} catch (java.net.ConnectException ex) {
				if (i > 100) {
					throw ex;
				}
				Thread.sleep(50);
			}
		}
	}

	private static String read(Socket socket, int length) throws Exception {
		// readNBytes blocks until length bytes arrive or the stream ends, so a short reply shows
		// up as a failed comparison.
		return new String(socket.getInputStream().readNBytes(length));
	}

	@Test
	void serverModeBridgesTheClientAndTheSerialPort() throws Exception {
		int port = freePort(), serialPort = freePort();
		long mark = start(serialPort, "Port=" + port, "MaintainConnection=true", "BaudRate=19200");
		try (Socket serial = serialPeer(serialPort, mark); Socket client = new Socket("127.0.0.1", port)) {
			Host.awaitLog("Listen for ethernet data...", mark);
			client.getOutputStream().write("to serial".getBytes());
			assertEquals("to serial", read(serial, 9));
			serial.getOutputStream().write("to client".getBytes());
			assertEquals("to client", read(client, 9));
			// A second chunk from the serial side reaches the same client, which shows
			// MaintainConnection keeps the client open.
			serial.getOutputStream().write("again".getBytes());
			assertEquals("again", read(client, 5));
		}
	}

	@Test
	void serverModeClosesTheHeldClientWhenAnotherConnects() throws Exception {
		int port = freePort(), serialPort = freePort();
		long mark = start(serialPort, "Port=" + port, "MaintainConnection=true");
		try (Socket serial = serialPeer(serialPort, mark); Socket first = new Socket("127.0.0.1", port)) {
			Host.awaitLog("Listen for ethernet data...", mark);
			try (Socket second = new Socket("127.0.0.1", port)) {
				// The timeout bounds the wait. A read of -1 means the program closed the first
				// client when the second one connected.
				first.setSoTimeout(10000);
				assertEquals(-1, first.getInputStream().read());
				second.getOutputStream().write("from second".getBytes());
				assertEquals("from second", read(serial, 11));
				serial.getOutputStream().write("to second".getBytes());
				assertEquals("to second", read(second, 9));
			}
		}
	}

	@Test
	void activeModeConnectsAgainAfterTheHostClosedTheConnection() throws Exception {
		int serialPort = freePort();
		try (ServerSocket host = new ServerSocket(0)) {
			long mark = start(serialPort, "HostAddress=127.0.0.1", "Port=" + host.getLocalPort(), "MaintainConnection=true");
			try (Socket serial = serialPeer(serialPort, mark)) {
				serial.getOutputStream().write("first".getBytes());
				// Closing the host's end of this connection makes the program open a new one for
				// later chunks.
				try (Socket connection = host.accept()) {
					assertEquals("first", read(connection, 5));
				}
				// The chunks after the close fail on the old connection until one goes out on a new one.
				host.setSoTimeout(200);
				for (int i = 0; ; i++) {
					serial.getOutputStream().write("again".getBytes());
					try (Socket connection = host.accept()) {
						assertEquals("again", read(connection, 5));
						break;
					} catch (SocketTimeoutException ex) {
						assertTrue(i < 20, "no new connection");
					}
				}
			}
		}
	}

	@Test
	void activeModeSendsEachSerialChunkOnANewConnection() throws Exception {
		int serialPort = freePort();
		try (ServerSocket host = new ServerSocket(0)) {
			// Without MaintainConnection, each serial chunk goes out on its own connection.
			long mark = start(serialPort, "HostAddress=127.0.0.1", "Port=" + host.getLocalPort());
			try (Socket serial = serialPeer(serialPort, mark)) {
				for (String chunk : new String[] { "first", "second" }) {
					serial.getOutputStream().write(chunk.getBytes());
					try (Socket connection = host.accept()) {
						InputStream in = connection.getInputStream();
						assertEquals(chunk, new String(in.readNBytes(chunk.length())));
						// End of stream right after the chunk shows the program closed that
						// connection once it was sent.
						assertEquals(-1, in.read());
					}
				}
			}
		}
	}

	@Test
	void otherSerialPortNameEndsOnlyTheSerialThread() throws Exception {
		int port = freePort();
		// COM3 is not accepted as the serial port name; the program logs the error while its TCP
		// side keeps running.
		long mark = start(freePort(), "Port=" + port, "SerialPort=COM3");
		Host.awaitLog("Invalid Serial Port Name", mark);
		// Connecting still succeeds after the serial error, so the listener on Port was not
		// stopped.
		new Socket("127.0.0.1", port).close();
	}
}
