package com.dallelor.system;

import com.dallelor.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Json;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WebSocketClientTest {
	private static final int APP_ID = 2000;
	private static final byte[] ALICE = { 10, 0, 0, 5, 0x1f, (byte) 0x90 };
	private static final byte[] BOB = { (byte) 192, (byte) 168, 1, 9, (byte) 0xc3, 0x50 };
	private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private static WebSocketClient client;
	private static PumpPeer webServer;

	@BeforeAll
	static void connect() throws Exception {
		Host.write("users.txt", "guest:guest\nadmin:secret\n".getBytes());
		client = new WebSocketClient(APP_ID);
		client.addWebSocketListener(new WebSocketListener() {
			public void webSocketConnected(byte[] sender) {
				events.add("connected " + WebSocketClient.getClientString(sender));
			}

			public void processWebSocketMessage(byte[] sender, Json message) {
				events.add(WebSocketClient.getClientString(sender) + " " + message.get("Message"));
			}
		});
		client.addWebSocketListener(new WebSocketListener() {
			public void webSocketConnected(byte[] sender) {
			}

			public void processWebSocketMessage(byte[] sender, Json message) {
				events.add("second listener " + message.get("Message"));
			}
		});
		webServer = new PumpPeer();
		webServer.post(128, ALICE);
		assertEquals("connected 10.0.0.5:8080", events.poll(10, TimeUnit.SECONDS));
	}

	private static String request(byte[] sender, String text) throws Exception {
		webServer.post(APP_ID, join(sender, text.getBytes()));
		return reply(sender);
	}

	private static String reply(byte[] sender) throws Exception {
		SystemMsg msg = webServer.take(APP_ID + 1);
		assertArrayEquals(sender, Arrays.copyOf(msg.msg, 6));
		return new String(msg.msg, 6, msg.msg.length - 6);
	}

	@Test
	void passesAppMessagesOfLoggedInClientsOnceToEachListener() throws Exception {
		assertEquals("{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}", request(ALICE, "{\"Message\":\"hello\"}"));
		assertEquals("{\"Message\":\"Authenticated\"}",
				request(ALICE, "{\"Message\":\"login\",\"Username\":\"guest\",\"Password\":\"guest\"}"));
		assertEquals("{\"Message\":\"ping-resp\"}", reply(ALICE));
		webServer.post(APP_ID, join(ALICE, "{\"Message\":\"hello\"}".getBytes()));
		assertEquals("10.0.0.5:8080 hello", events.poll(10, TimeUnit.SECONDS));
		assertEquals("second listener hello", events.poll(10, TimeUnit.SECONDS));
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void answersPingOnlyAfterLogin() throws Exception {
		assertEquals("{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}", request(BOB, "{\"Message\":\"ping\"}"));
		assertEquals("{\"Message\":\"Error\",\"Text\":\"Login Failed\"}",
				request(BOB, "{\"Message\":\"login\",\"Username\":\"admin\",\"Password\":\"wrong\"}"));
		assertEquals("{\"Message\":\"Error\",\"Text\":\"401 Unauthorized\"}", reply(BOB));
		assertEquals("{\"Message\":\"Authenticated\"}",
				request(BOB, "{\"Message\":\"login\",\"Username\":\"admin\",\"Password\":\"secret\"}"));
		assertEquals("{\"Message\":\"ping-resp\"}", reply(BOB));
		assertEquals("{\"Message\":\"ping-resp\"}", request(BOB, "{\"Message\":\"ping\"}"));
	}

	@Test
	void answersTextThatIsNotJsonWithAnError() throws Exception {
		assertEquals("{\"Error\":\"Error parsing json: not json\"}", request(ALICE, "not json"));
	}

	@Test
	void sendsToOneClientOrBroadcastsToTheConnectedOnes() throws Exception {
		client.sendError(ALICE, 7, new Exception("boom"));
		assertEquals("{\"Error\":\"boom\",\"Id\":7}", reply(ALICE));

		webServer.post(128, BOB);
		assertEquals("connected 192.168.1.9:50000", events.poll(10, TimeUnit.SECONDS));
		client.sendToWebSocket(null, new Json("{\"Message\":\"all\"}"));
		Set<String> received = Set.of(Arrays.toString(webServer.take(APP_ID + 1).msg), Arrays.toString(webServer.take(APP_ID + 1).msg));
		byte[] all = "{\"Message\":\"all\"}".getBytes();
		assertEquals(Set.of(Arrays.toString(join(ALICE, all)), Arrays.toString(join(BOB, all))), received);

		long mark = Host.logMark();
		webServer.post(129, BOB);
		Host.awaitLog("Web Socket Client Closed Connection 192.168.1.9:50000", mark);
		client.sendToWebSocket(null, new Json("{\"Message\":\"left\"}"));
		client.sendToWebSocket(ALICE, new Json("{\"Message\":\"last\"}"));
		assertEquals("{\"Message\":\"left\"}", reply(ALICE));
		assertEquals("{\"Message\":\"last\"}", reply(ALICE));
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
}
