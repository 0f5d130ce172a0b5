/*
 * Plain holder of a byte array and a long value.
 */
package com.dallelor.system;

class ClientInfo 
{
	public byte[] SenderInfo;
	public long LastCommTime;	
}
