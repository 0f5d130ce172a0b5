/*
 * Bridges a serial port and a TCP connection, copying bytes both ways. main sets up logging and
 * calls init, which loads registry settings into the static Config, starts a TCP server unless a
 * host address is set, and starts a daemon thread running serialPortLoop. Serial bytes go to
 * whatever socket the shared socket field holds. Each accepted client gets a daemon thread running
 * ethernetLoop, which copies socket bytes to the serial output stream.
 */
package com.dallelor.custom;

import com.dallelor.JanosLib;
import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.SerialPort;
import com.dallelor.logger.FileLogger;
import com.dallelor.registry.RegistryHelper;
import com.dallelor.system.Application;
import com.dallelor.system.JANOS;
import com.dallelor.tcp.server.TcpServer;
import com.dallelor.tcp.server.TcpServerEvent;
import com.dallelor.tcp.server.TcpServerListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Json;

/**
 * <p>Description: Main entry point for virtual comm port to tcp capability</p>
 */

public class SerialEthernetMain implements TcpServerListener {
	private static SerialEthernetMain INSTANCE = null;

	/**
	 * Filled by loadConfiguration before the server or serial thread starts; holds PortNumber,
	 * HostAddress, MaintainConnection and the nested Serial settings.
	 */
	private static Json Config = new Json();
	private SerialPort serial;
	/**
	 * The current peer connection, or null for none; set by getSocket and clientConnected, cleared
	 * by closeSocket.
	 */
	private Socket socket;
	private InputStream spin;
	private OutputStream spout;

	/**
	 * Application entry point
	 * @param args
	 */
	public static void main(String[] args) {
		try {
					
			Application.setAppName("TCP_to_Serial");

			JANOS.syslog(Application.getAppName() + " v" + AssemblyInfo.getVersion());


			FileLogger.vital("--------------------------------------------------");
			FileLogger.vital(Application.getAppName() + " v" + AssemblyInfo.getVersion());
			FileLogger.vital("Janos Lib v" + JanosLib.getVersion());
			FileLogger.vital("JANOS " + JANOS.getVersion());

			FileLogger.setIncludeThreadName(false);
			FileLogger.setDebugLevel(255);


			INSTANCE = new SerialEthernetMain();
			INSTANCE.init();
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.error("Unable to init", ex);
			// Lets the logger finish queued writes, since System.exit would otherwise end the
			// process before the error reaches the log.
			while (FileLogger.isPendingWrites()) {
				Thread.yield();
			}
			System.exit(-1);
		}
	}

	public void init() throws Exception {
		FileLogger.info("Initializing...");

		try {
			loadConfiguration();
		} catch (Exception ex) {
			throw new Exception("Error getting configuration");
		}

		// Active mode is any HostAddress other than "none" in any letter case; then no server
		// starts and getSocket dials out on first serial data, otherwise the app listens on
		// PortNumber.
		boolean useActiveConnection = Config.get("HostAddress") != null && !((String)Config.get("HostAddress")).equalsIgnoreCase("none");
		if(!useActiveConnection) {
			final int port = Integer.parseInt((String)Config.get("PortNumber"));
			final TcpServer server = new TcpServer("SerialEthernetTcpServer", port);
			server.setTcpServerListener(this);
			server.start();
		}

		Thread thd = new Thread(new Runnable() {
			public void run() {
				try {
					serialPortLoop();
				} catch (Exception ex) {
					FileLogger.error("Error listening to serial port", ex);
				}
			}
		});
		// Daemon, so it cannot keep the JVM alive; the sleep below holds the main thread for
		// Integer.MAX_VALUE ms, about 24.8 days.
		thd.setDaemon(true);
		thd.start();

		Thread.sleep(Integer.MAX_VALUE);
	}

	/**
	 * Each setting is a registry key under AppData/TCP_to_Serial with a default: port 9201, host
	 * "none", no maintained connection, AUX at 9600 baud, 8 data bits, 1 stop bit, parity 0.
	 */
	private void loadConfiguration() {
		FileLogger.info("Load Configuration...");

		FileLogger.info("Get Port Number...");
		int portNumber = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/Port", 9201);
		Config.put("PortNumber", portNumber);

		FileLogger.info("Get Active Host Address...");
		String hostAddress = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/HostAddress", "none");
		Config.put("HostAddress", hostAddress);

		FileLogger.info("Get Maintain Connection Flag...");
		boolean maintainConnection = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/MaintainConnection", false);
		Config.put("MaintainConnection", String.valueOf(maintainConnection));

		Json serialConfig = new Json();
		FileLogger.info("Get Serial Port...");
		String serialPortName = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/SerialPort", "AUX");
		serialConfig.put("PortName", serialPortName);

		FileLogger.info("Get Baud Rate...");
		int baudRate = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/BaudRate", 9600);
		serialConfig.put("BaudRate", baudRate);

		FileLogger.info("Get Data Bits...");
		int dataBits = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/DataBits", 8);
		serialConfig.put("DataBits", dataBits);

		FileLogger.info("Get Stop Bits...");
		int stopBits = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/StopBits", 1);
		serialConfig.put("StopBits", stopBits);

		FileLogger.info("Get Parity...");
		int parity = RegistryHelper.getRegistryKey("AppData/TCP_to_Serial/Parity", 0);
		serialConfig.put("Parity", parity);
		Config.put("Serial", serialConfig);

		FileLogger.info("Configuration: " + Config.toString());
	}

	private void serialPortLoop() throws Exception {
		FileLogger.info("Open serial port...");
		Json serialConfig = (Json)Config.get("Serial");
		// Only the exact names AUX and COM are accepted; any other throws, and the thread logs it
		// and ends.
		if(serialConfig.get("PortName").equals("AUX")) {
			serial = new AUXSerialPort();
		} else if(serialConfig.get("PortName").equals("COM")) {
			serial = new COMSerialPort();
		} else {
			throw new Exception("Invalid Serial Port Name");
		}
		serial.open();

		int baudRate = Integer.parseInt((String)serialConfig.get("BaudRate"));
		int dataBits = Integer.parseInt((String)serialConfig.get("DataBits"));
		int stopBits = Integer.parseInt((String)serialConfig.get("StopBits"));
		int parity = Integer.parseInt((String)serialConfig.get("Parity"));
		serial.setSerialPortParams(baudRate, dataBits, stopBits, parity);
		spin = serial.getInputStream();
		spout = serial.getOutputStream();

		boolean maintainConnection = Boolean.valueOf((String)Config.get("MaintainConnection"));

		FileLogger.info("Listen for serial data...");
		byte[] inbuf = new byte[1024];
		int bytesRead;
		Socket s;
		while (true) {
			// Blocks until serial data arrives, taking at most 1024 bytes a pass; a count of zero
			// or less sends nothing.
			bytesRead = spin.read(inbuf, 0, inbuf.length);
			if (bytesRead > 0) {
				// In passive mode this stays null until a client connects, so serial data read
				// before then is dropped.
				s = getSocket();
				if (s != null) {
					System.out.println("S > E: " + bytesRead);
					try {
						s.getOutputStream().write(inbuf, 0, bytesRead);
					} catch (IOException ex) {
						// The peer has gone: the socket is dropped, and the next chunk gets a new one.
						FileLogger.error("Error writing to ethernet port", ex);
						closeSocket();
					}

					// Without MaintainConnection each chunk closes the socket: active mode
					// reconnects for the next chunk, while a passive client is dropped until it
					// connects again.
					if(!maintainConnection) {
						// Disconnect
						System.out.println("Disconnect from " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
						closeSocket();
					}
				}
			}
		}
	}

	/**
	 * Ends once the field is null; a read blocked on a socket another thread closed throws
	 * instead, and the thread's handler logs it.
	 */
	private void ethernetLoop() throws Exception {
		FileLogger.info("Listen for ethernet data...");

		byte[] inbuf = new byte[1024];
		int bytesRead;
		Socket s;
		// The field is read once a pass, since the serial thread may clear it at any time.
		while ((s = socket)!=null) {
			bytesRead = s.getInputStream().read(inbuf, 0, inbuf.length);
			// Data arriving before serialPortLoop has set the serial streams is dropped.
			if (bytesRead > 0 && spin!=null) {
				System.out.println("E > S: " + bytesRead);
				spout.write(inbuf, 0, bytesRead);
			} else if(bytesRead==-1) closeSocket();
		}
	}

	/**
	 * When the field is null in active mode, tries to connect; a failed connect is logged and
	 * yields null, so that chunk is dropped and the next one tries again.
	 */
	private Socket getSocket() {
		Socket s = socket;
		if(socket==null) {
			boolean useActiveConnection = Config.get("HostAddress") != null && !((String)Config.get("HostAddress")).equalsIgnoreCase("none");
			if(useActiveConnection && s==null) {
				final String hostAddress = (String)Config.get("HostAddress");
				final int port = Integer.parseInt((String)Config.get("PortNumber"));
				try {
					System.out.println("Connect to " + hostAddress + ":" + port);
					s = new Socket(hostAddress, port);
				} catch (IOException ex) {
					FileLogger.error("Error connecting to active host", ex);
				}
			}
		}

		socket = s;

		return socket;
	}

	/**
	 * Close and clear under the lock; a second call finds null and does nothing.
	 */
	private synchronized void closeSocket() {
		if(socket!=null) {
			try {
				socket.close();
			} catch (IOException ex) {
				FileLogger.error("Error closing connection to active host", ex);
			}
			// Cleared even when close fails, so getSocket connects anew next time.
			socket = null;
		}
	}

	// EVENT HANDLERS

	public void clientConnected(TcpServerEvent evt) {
		// A new client replaces the socket the field held, which is closed, so its loop ends.
		closeSocket();
		socket = evt.getSocket();

		final Thread thd = new Thread(new Runnable() {
			public void run() {
				try {
					ethernetLoop();
				} catch (Exception ex) {
					FileLogger.error("Error listening to ethernet port", ex);
				}
			}
		});
		thd.setDaemon(true);
		thd.start();
	}
}
