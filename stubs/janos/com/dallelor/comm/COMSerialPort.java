/*
 * Stand-in for the controller runtime's COM serial port: a loopback TCP port, named by the system
 * property janos.COM (9602 by default).
 */
package com.dallelor.comm;

public class COMSerialPort extends SerialPort {

	public COMSerialPort() {
		super("janos.COM", 9602);
	}
}
