/*
 * Stand-in for the controller runtime's MessagePump. Every open pump with the same janos.home, in
 * this process or another, shares one pump: each open pump lists its loopback UDP port as a file in
 * the folder pump/, and a message posted on one pump goes as a datagram to every other listed pump.
 * A message that getMessage handed out and that is posted back on the same pump has reached
 * everyone, and goes no further.
 */
package com.dallelor.system;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class MessagePump {
	private final Path _folder = JANOS.file("pump");
	private final DatagramSocket _socket;
	private final Set<SystemMsg> _handedOut = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	public MessagePump() {
		try {
			_socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (SocketException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void open() {
		try {
			Files.createDirectories(_folder);
			File listing = _folder.resolve(String.valueOf(_socket.getLocalPort())).toFile();
			listing.createNewFile();
			listing.deleteOnExit();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/** Blocks until a message arrives. */
	public SystemMsg getMessage() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		_socket.receive(packet);
		ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
		SystemMsg msg = new SystemMsg();
		msg.type = data.getInt();
		msg.msg = new byte[data.remaining()];
		data.get(msg.msg);
		_handedOut.add(msg);
		return msg;
	}

	public void postMessage(SystemMsg msg) throws IOException {
		if (_handedOut.remove(msg)) {
			return;
		}
		byte[] data = ByteBuffer.allocate(4 + msg.msg.length).putInt(msg.type).put(msg.msg).array();
		File[] pumps = _folder.toFile().listFiles();
		for (File pump : pumps == null ? new File[0] : pumps) {
			int port = Integer.parseInt(pump.getName());
			if (port != _socket.getLocalPort()) {
				_socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
			}
		}
	}
}
