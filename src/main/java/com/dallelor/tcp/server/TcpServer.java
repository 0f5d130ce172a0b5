package com.dallelor.tcp.server;

import com.dallelor.logger.FileLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts clients on a TCP port on its own daemon thread and hands each one to the listener.
 */
public class TcpServer implements Runnable {
	private final String _name;
	private final int _port;
	private TcpServerListener _listener;
	private ServerSocket _serverSocket;

	public TcpServer(String name, int port) {
		_name = name;
		_port = port;
	}

	public void setTcpServerListener(TcpServerListener listener) {
		_listener = listener;
	}

	/**
	 * Binds the port, so that a port in use fails here, then starts accepting clients.
	 */
	public void start() throws IOException {
		_serverSocket = new ServerSocket(_port);
		Thread thd = new Thread(this, _name);
		thd.setDaemon(true);
		thd.start();
		FileLogger.info(_name + " listening on port " + _port);
	}

	public void run() {
		try {
			while (true) {
				Socket socket = _serverSocket.accept();
				FileLogger.info(_name + " client connected from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
				if (_listener != null) {
					_listener.clientConnected(new TcpServerEvent(this, socket));
				}
			}
		} catch (IOException ex) {
			FileLogger.error(_name + " stopped accepting clients", ex);
		}
	}
}
