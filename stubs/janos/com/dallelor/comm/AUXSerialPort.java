/*
 * Stand-in for the controller runtime's AUX serial port: a loopback TCP port, named by the system
 * property janos.AUX (9601 by default).
 */
package com.dallelor.comm;

public class AUXSerialPort extends SerialPort {

	public AUXSerialPort() {
		super("janos.AUX", 9601);
	}
}
