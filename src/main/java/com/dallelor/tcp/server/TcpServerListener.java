package com.dallelor.tcp.server;

/**
 * Receives the event, which holds the client socket, when a client connects.
 */
public interface TcpServerListener
{
	public void clientConnected(TcpServerEvent evt);
}
