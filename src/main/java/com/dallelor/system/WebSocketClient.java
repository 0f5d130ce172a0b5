/*
 * Connects a message loop to WebSocket listeners: it subscribes to pipe-open and pipe-close system
 * messages and, once a first listener is added, to messages of the app type. Every incoming
 * message starts with a 6-byte sender block (four IPv4 bytes, then two port bytes), which becomes
 * an "ip:port" key shared by the connection table and the login table. Bytes after that block are
 * parsed as JSON: ping and login are answered here, and other messages reach listeners only when
 * the sender's key has logged in. Replies are posted back to the loop as type APP_ID+1 with the
 * same 6-byte prefix.
 */
package com.dallelor.system;

import com.dallelor.logger.FileLogger;
import com.dallelor.utils.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Json;
import java.util.Vector;

public class WebSocketClient implements MessageLoopListener
{
    /**
     * Type of messages received from clients; outgoing messages use APP_ID+1, so with APP_ID 100
     * replies are posted as type 101.
     */
    private int APP_ID;
	/**
	 * Listeners are called in the order they were added.
	 */
	private Vector _listeners = new Vector();
	/**
	 * Maps the "ip:port" key to a ClientInfo holding the sender bytes and last communication time;
	 * broadcasts iterate over these entries.
	 */
	private final Hashtable _clientConnections = new Hashtable();
	/**
	 * Maps the "ip:port" key to the Integer user id stored by a successful login; in this class,
	 * entries are added only by processLogin.
	 */
	private final Hashtable _loggedInClients = new Hashtable();

	public WebSocketClient(int appId)
	{
		// A pipe opens when a client connects and closes when the client closes its connection
		MessageLoop.addMessagePumpListener(MessageLoop.SM_PIPEOPEN, this);
		MessageLoop.addMessagePumpListener(MessageLoop.SM_PIPECLOSE, this);
		APP_ID = appId;
	}
	
	public static String getClientString(byte[] sender)
	{
		try {
			String ipAddress = (sender[0] & 0xff) + "." + (sender[1] & 0xff) + "." + (sender[2] & 0xff) + "." + (sender[3] & 0xff);
			// Masking with 0xffff keeps the port unsigned, so a short of -1 becomes 65535.
			int port = ArrayUtils.getShort(sender, 4) & 0xffff;
			return ipAddress + ":" + port;
		} catch (Exception ex) {
			FileLogger.error("websocket", "Error getting client string", ex);
			return null;
		}
	}

	public void addWebSocketListener(WebSocketListener listener)
	{
		_listeners.addElement(listener);
		// Registered for the app type with the first listener only, so each message is handled once.
		if (_listeners.size() == 1) {
			MessageLoop.addMessagePumpListener(APP_ID, this);
		}
	}

	/**
	 * Dispatches on msg.type after checking the message; any exception inside is printed and
	 * rethrown, wrapped with the type and payload length.
	 */
	public void processSystemMessage(SystemMsg msg) throws Exception
	{
		try {
			if (msg==null) {
				throw new Exception("WebSocket Client System Message is null");
			}
	
			if (msg.msg==null) {
				throw new Exception("WebSocket Client Message Payload is null");
			}
	
			// All three handled types carry the 6-byte sender prefix, so shorter messages are
			// rejected before any copy.
			if (msg.msg.length<6) {
				throw new Exception("WebSocket Client Message is not long enough");
			}
	
			if (msg.type==MessageLoop.SM_PIPEOPEN) {
	
				byte[] sender = new byte[6];
				ArrayUtils.arraycopy(msg.msg, 0, sender, 0, 6);
				String client = getClientString(sender);
	
				FileLogger.info("websocket", "New Web Socket Client " + client);
	
				ClientInfo ci;
				try {
					ci = new ClientInfo();
					ci.LastCommTime = System.currentTimeMillis();
					ci.SenderInfo = sender;		
				} catch (Exception ex) {
					throw new Exception("Error getting client info for " + client + "  " + _clientConnections.get(client) + ": " + ex.toString());
				}
	
				// If the same key connects again, the existing record and its time are kept.
				if (!_clientConnections.containsKey(client)) {
					_clientConnections.put(client, ci);
				}
	
				// A listener that fails is logged along with the raw bytes in hex, and the loop
				// goes on to the next listener.
				for (int i=0; i < _listeners.size(); i++) {
					WebSocketListener listener;
					try {
						listener = (WebSocketListener)_listeners.elementAt(i);
					} catch (Exception ex) {
						throw new Exception("Error getting listener " + i + " from listeners collection (" + _listeners.size() + "): " + ex.toString());
					}
	
					try {
						if (listener==null) {
							throw new Exception("Listener is null");
						} 
						listener.webSocketConnected(sender);
					} catch (Exception ex) {
						FileLogger.error("websocket", "Error processing websocket messsage in client code", ex);
						FileLogger.debug("websocket", "ERROR: " + StringUtils.bytesToHex(msg.msg));
					}
				}
	
				return;
	
			} else if (msg.type==MessageLoop.SM_PIPECLOSE) {
	
				byte[] sender = new byte[6];
				ArrayUtils.arraycopy(msg.msg, 0, sender, 0, 6);
				String client = getClientString(sender);
				FileLogger.info("websocket", "Web Socket Client Closed Connection " + client);
	
				if (_clientConnections.containsKey(client)) {
					_clientConnections.remove(client);
				}
	
				return;
	
			} else if (msg.type==APP_ID) {
	
				byte[] sender = new byte[6];
				ArrayUtils.arraycopy(msg.msg, 0, sender, 0, 6);
	
				// The payload is everything after the prefix, so a message of exactly 6 bytes
				// gives an empty payload.
				byte[] payload = new byte[msg.msg.length-6];
				ArrayUtils.arraycopy(msg.msg, 6, payload, 0, msg.msg.length-6);
	
				String client = getClientString(sender);
	
				// A sender seen for the first time without a pipe-open still gets a record; a
				// known sender only has its LastCommTime refreshed.
				if (!_clientConnections.containsKey(client)) {
					ClientInfo ci;
					try {
						ci = new ClientInfo();
						ci.LastCommTime = System.currentTimeMillis();
						ci.SenderInfo = sender;		
					} catch (Exception ex) {
						throw new Exception("Error getting client info for " + client + "  " + _clientConnections.get(client) + ": " + ex.toString());
					}
	
					_clientConnections.put(client, ci);
				} else {
					try {
						ClientInfo ci = (ClientInfo)_clientConnections.get(client);
						ci.LastCommTime = System.currentTimeMillis();
					} catch (Exception ex) {
						throw new Exception("Error getting client info for " + client + "  " + _clientConnections.get(client) + ": " + ex.toString());
					}				
				}
	
				// The payload is decoded with the platform default charset.
				String message = new String(payload);
                Json json = null;
                try {
                    json = new Json(message);
                } catch (Exception ex) {
                    // On a JSON parse failure the sender gets an error reply with id 0, so no "Id"
                    // field is sent, and the method returns without throwing.
                    try {
                        sendError(sender, 0, new Exception("Error parsing json: " + message));
                    } catch (Exception ex2) {
                        FileLogger.error("Error sending error response to message pump for parsing json", ex);
                    }
                    System.out.println("Unable to get JSON from message received");
                    return;
                }
				if (json==null) {
					throw new Exception("Null Json message");
				}
	
				System.out.println(client + " -> " + json);
	
				// The "Message" field picks the handling: "ping" is matched case-sensitively,
				// "login" in any case.
				String messageType = (String)json.get("Message");
	
				if (messageType!=null && messageType.equals("ping")) {
					ping(sender);
					return;
				} else if (messageType != null && messageType.equalsIgnoreCase("login")) {
					processLogin(sender, json);
					return;
				} else if (!_loggedInClients.containsKey(client)) {
					// Only clients that logged in reach the listeners.
					sendToWebSocket(sender, new Json("{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}"));
				} else if (_listeners.size()>0) {
					// Every listener receives the same Json instance.
					for (int i=0; i < _listeners.size(); i++) {
						WebSocketListener listener;
						try {
							listener = (WebSocketListener)_listeners.elementAt(i);
						} catch (Exception ex) {
							throw new Exception("Error getting listener " + i + " from listeners collection (" + _listeners.size() + "): " + ex.toString());
						}

						try {
							if (listener==null) {
								throw new Exception("Listener is null");
							} 
							listener.processWebSocketMessage(sender, json);
						} catch (Exception ex) {
							FileLogger.error("websocket", "Error processing websocket messsage in client code", ex);
							FileLogger.debug("websocket", "ERROR: " + StringUtils.bytesToHex(msg.msg));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Error processing websocket message: " + msg.type + "(" + msg.msg.length + "): " + ex.getMessage());
		}
	}

	/**
	 * A null sender broadcasts by calling this method again with each stored sender array; a
	 * non-null sender must supply at least 6 bytes.
	 */
	public void sendToWebSocket(final byte[] sender, Json json) throws Exception
	{
		if (json == null) {
			throw new Exception("Json message is null");
		}
		
		if (sender == null) {
			// no sender: broadcast to every known client
			try {
				Enumeration e =_clientConnections.elements(); 

				while (e.hasMoreElements()) {
					ClientInfo ci = (ClientInfo)e.nextElement();
					if (ci.SenderInfo != null) {
						sendToWebSocket(ci.SenderInfo, json);
					}
				}
			} catch (Exception ex) {
				throw new Exception("Error broadcasting websocket message: " + ex.toString());
			}
		} else {
			try {
				// The JSON text is encoded with the platform default charset.
				byte[] payload = json.toString().getBytes();

				SystemMsg msg = new SystemMsg();
				msg.type = APP_ID+1;
				// The frame is the 6 sender bytes followed by the JSON bytes, so a 20-byte payload
				// gives a 26-byte message.
				msg.msg = new byte[6+payload.length];
				
				ArrayUtils.arraycopy(sender, 0, msg.msg, 0, 6);
				ArrayUtils.arraycopy(payload, 0, msg.msg, 6, payload.length);

				MessageLoop.postMessage(msg);
			} catch (Exception ex) {
				throw new Exception("Error sending websocket message: " + ex.toString());
			}
		}
	}

	/**
	 * Sends {"Error": message}, adding "Id" only when id is non-zero; a null sender broadcasts the
	 * error to all known clients.
	 */
	public void sendError(byte[] sender, int id, Exception ex) throws Exception
	{
		try {
            Json json = new Json();
            json.put("Error", ex.getMessage());
            if (id != 0) {
                json.put("Id",id);
            }
            System.out.println(json);
            sendToWebSocket(sender, json);
		} catch (Exception ex2) {
			throw new Exception("Error sending error to message pump: " + ex2.toString());
		}
	}	
	
	/**
	 * Logged-in clients get ping-resp and all others a 401 error; send failures are logged, not
	 * thrown.
	 */
	private void ping(byte[] sender)
	{
		try {
			String client =  getClientString(sender);
			if (_loggedInClients.containsKey(client)) {
				sendToWebSocket(sender, new Json("{\"Message\":\"ping-resp\"}"));
			} else {
				sendToWebSocket(sender, new Json("{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}"));
			}
		} catch (Exception ex) {
			FileLogger.error("Error replying to ping", ex);
		}
	}	
	
	/**
	 * A value above zero from User.validate counts as success. The closing ping tells the client
	 * whether its key is now authorized, and a key that logged in earlier still gets ping-resp
	 * after a later failed attempt.
	 */
	private void processLogin(byte[] sender, Json json) throws Exception
	{
		String username = (String)json.get("Username");
		String password = (String)json.get("Password");
		int userId = User.validate(username, password);
        System.out.println("user id: " + userId);
		if (userId>0) {
			String client = getClientString(sender);
			// A later successful login from the same key replaces the stored user id.
			_loggedInClients.put(client, new Integer(userId));
			sendToWebSocket(sender, new Json("{\"Message\":\"Authenticated\"}"));
		} else {
			sendToWebSocket(sender, new Json("{\"Message\":\"Error\", \"Text\":\"Login Failed\"}"));
		}
		ping(sender);
	}
}
