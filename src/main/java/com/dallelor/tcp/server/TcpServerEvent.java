package com.dallelor.tcp.server;

import java.net.Socket;
import java.util.EventObject;

/**
 * Tells a TcpServerListener of a client that connected to the server that is the event's source.
 */
public class TcpServerEvent extends EventObject {
	private final Socket _socket;

	public TcpServerEvent(TcpServer source, Socket socket) {
		super(source);
		_socket = socket;
	}

	public Socket getSocket() {
		return _socket;
	}
}
