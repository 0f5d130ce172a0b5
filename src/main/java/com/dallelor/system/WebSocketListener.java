package com.dallelor.system;

import java.util.Json;

public interface WebSocketListener
{
	/* Called when a new web socket client connects */
	public void webSocketConnected(byte[] sender) throws Exception;

	/* Called for each JSON message received from a web socket client */
	public void processWebSocketMessage(byte[] sender, Json message) throws Exception;
}
