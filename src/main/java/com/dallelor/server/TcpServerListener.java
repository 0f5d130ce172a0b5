package com.dallelor.server;

import java.net.Socket;
import java.util.EventObject;

/**
 * Receives the event and the client socket when a client connects.
 */
public interface TcpServerListener
{
	public void ClientConnected(EventObject eo,Socket s);
}
