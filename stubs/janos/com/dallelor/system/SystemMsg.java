/*
 * Stand-in for the controller runtime's SystemMsg: one message of the message pump.
 */
package com.dallelor.system;

public class SystemMsg {
	public int type;
	public byte[] msg;
}
