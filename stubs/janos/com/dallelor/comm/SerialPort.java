/*
 * Stand-in for the controller runtime's SerialPort. The serial line is a loopback TCP connection:
 * open() listens on 127.0.0.1 at the port named by a system property and waits for the serial peer
 * to connect. Like a serial line, the input never ends: when the peer goes, a read waits for the
 * next peer.
 */
package com.dallelor.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SerialPort {
	private final String _property;
	private final int _defaultPort;
	private ServerSocket _server;
	private Socket _peer;
	private int _baudRate;
	private int _dataBits;
	private int _stopBits;
	private int _parity;

	protected SerialPort(String property, int defaultPort) {
		_property = property;
		_defaultPort = defaultPort;
	}

	public void open() throws IOException {
		int port = Integer.getInteger(_property, _defaultPort);
		_server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		_peer = _server.accept();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		_baudRate = baudRate;
		_dataBits = dataBits;
		_stopBits = stopBits;
		_parity = parity;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				read(b, 0, 1);
				return b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n;
				while ((n = _peer.getInputStream().read(b, off, len)) < 0) {
					_peer.close();
					_peer = _server.accept();
				}
				return n;
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				_peer.getOutputStream().write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				_peer.getOutputStream().write(b, off, len);
			}
		};
	}
}
