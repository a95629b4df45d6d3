/*
 * Runs a CHAT item, built from a generated export, against an in-process ChatServer and checks
 * sending, delivery marks, storage, attachments, notifications, connection events and the message
 * rules. JUnit gives every test a new server in setUp and closes it in tearDown. startChat builds
 * the app from chatExport for that server's port, taps Start and waits for label 202 to read
 * "open". It can also connect a Peer, a java.net.http WebSocket client that queues incoming frames
 * and answers each MSG_SEND with MSG_RECEIVED. Peer.next drains that queue while idling the app's
 * main looper, and the last tests call MessageStore and Message directly.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.elrorix.chat.Message;
import com.elrorix.chat.MessageCode;
import com.elrorix.chat.MessageStore;
import com.quaberix.flexcoder2.activities.MediaViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChatServer;

/** The CHAT item against the replacement chat server (stubs/server/ChatServer), with a second client "bob". */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Each test gets its own directory: the server's uploads folder and the media files handed to
	 * the pickers are created in it and removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Made anew in setUp; its port goes into the export, the Peer URLs and the attachment URLs
	 * checked by assertUploaded.
	 */
	ChatServer server;
	/**
	 * Set by startChat(true) or by a test itself; assertUploaded and the tests that call bob.next
	 * need it set first, or they fail with a NullPointerException.
	 */
	Peer bob;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the real port is always read back through server.port().
		server = new ChatServer(0, tmp.newFolder("uploads"));
	}

	@After
	public void tearDown() throws Exception {
		// The logout test also closes the server itself before this runs.
		server.close();
	}

	/** A CHAT item (201) talking to "bob", a label (202) showing its events, buttons: Start Chat, Send Chat Coordinate, one per attachment kind. */
	static String chatExport(int port) {
		// Collects the data blocks for the four attachment buttons 205 to 208.
		String attach = "";
		// Order matters: i picks both the button id and the kind, so 205 is IMAGE, 206 VIDEO, 207
		// AUDIO and 208 CONTACT, which openChatAttachmentUploadsAndSends taps in that order. The
		// chat's Url is "localhost:" plus the port with no scheme, "Pbob" is the conversation key
		// for the peer, and each chat event writes its own word into label 202.
		String[] kinds = { "IMAGE", "VIDEO", "AUDIO", "CONTACT" };
		for (int i = 0; i < 4; i++)
			attach += data(205 + i, prop("Text", kinds[i]), event("On Touch", action("Open Chat Attachment", ref("Source", 2, 201, "Value"), text("Attachment Type", kinds[i]))));
		// Chat 201 sits 60 down, below a 50-high row holding label 202 and buttons 203 to 208,
		// each 40 wide.
		return export(pages(page(2, obj(201, "CHAT", 200, 0, 60, 320, 410) + obj(202, "LABEL", 200, 0, 0, 60, 50) + obj(203, "BUTTON", 200, 60, 0, 40, 50)
				+ obj(204, "BUTTON", 200, 100, 0, 40, 50) + obj(205, "BUTTON", 200, 140, 0, 40, 50) + obj(206, "BUTTON", 200, 180, 0, 40, 50)
				+ obj(207, "BUTTON", 200, 220, 0, 40, 50) + obj(208, "BUTTON", 200, 260, 0, 40, 50),
				data(201, prop("Url", "localhost:" + port) + prop("Receiver Id", "Pbob") + prop("Ping Period", "3600"), event("On Open", show("open")), event("On Message", show("message")),
						event("On Close", show("closed")), event("On Error", show("error")), event("On Logout", show("logout")))
						+ data(203, prop("Text", "Start"), event("On Touch", action("Start Chat", ref("Source", 2, 201, "Value"))))
						+ data(204, prop("Text", "Here"), event("On Touch", action("Send Chat Coordinate", ref("Source", 2, 201, "Value"), text("Data", "41.01;28.97"))))
						+ attach)));
	}

	/**
	 * Events are only observable through label 202's Text, so tests poll it for "open", "message",
	 * "closed", "error" or "logout".
	 */
	static String show(String text) {
		return set(202, "Text", text);
	}

	/** Starts the app, taps Start Chat; bob connects when online. */
	AppDriver startChat(boolean bobOnline) throws Exception {
		AppDriver app = AppDriver.start(chatExport(server.port()));
		// Start Chat needs a tap; the wait on "open" makes sure the socket is up before anything
		// is sent or any peer joins.
		app.tap(203);
		app.waitFor(() -> "open".equals(app.property(202, "Text")));
		if (bobOnline)
			bob = new Peer(app, server.port(), "bob");
		return app;
	}

	/** Types into the chat's edit box and taps its send button. */
	static void send(AppDriver app, String text) {
		app.type(201, text);
		// Assumes the send button is the fourth child (index 3) of the chat view; a change to the
		// chat's child order breaks this lookup.
		app.touch(((ViewGroup) app.item(201)).getChildAt(3), 0);
	}

	@Test
	public void startChatSendsAndReceivesWithStatus() throws Exception {
		// The peer stays offline, so the server holds the message and can only acknowledge it.
		AppDriver app = startChat(false);
		send(app, "hello bob");
		app.waitFor(() -> app.texts().contains("hello bob") && app.texts().contains("\u2713")); // acknowledged by the server
		// A single mark is a substring of a double one, so this check is what tells "server
		// received" from "client received".
		assertFalse(app.texts().contains("\u2713\u2713"));
		bob = new Peer(app, server.port(), "bob");
		bob.send("{\"code\":\"UNREAD_LIST\"}"); // kept for bob until he asks
		// Peer.onText answers this frame with MSG_RECEIVED on its own, and that receipt is what
		// produces the double mark awaited below.
		String frame = bob.next("MSG_SEND");
		assertTrue(frame, frame.contains("\"Value\":\"hello bob\"") && frame.contains("\"Type\":\"TXT\""));
		app.waitFor(() -> app.texts().contains("\u2713\u2713")); // received by bob
		// Addressed to "Pnull", the id that the token "null" logs in under in the logout test,
		// with ack_c 7.
		bob.send("{\"code\":\"MSG_SEND\",\"receiver\":\"Pnull\",\"ack_c\":\"7\",\"createDate\":\"2024-01-02T10:00:00\",\"dataMap\":{\"Type\":\"TXT\",\"Value\":\"hi app\"}}");
		// Both the text and label 202 must change, so On Message has fired and not only the list.
		app.waitFor(() -> app.texts().contains("hi app") && "message".equals(app.property(202, "Text")));
		// The app's receipt carries the sender's ack_c back.
		assertTrue(bob.next("MSG_RECEIVED").contains("\"ack_c\":\"7\""));

		// kept in SQLite: a new start shows the conversation again
		AppDriver again = AppDriver.start(chatExport(server.port()));
		// No Start tap here, so both messages must come from the local store, not from the server.
		assertTrue(again.texts(), again.texts().contains("hello bob") && again.texts().contains("hi app"));
	}

	/** A message arriving on the socket's thread is kept at once; the list shows it when the UI thread redraws (a ListView
	 * whose adapter changes on another thread throws). */
	@Test
	public void arrivingMessageChangesTheListOnTheUiThread() throws Exception {
		AppDriver app = startChat(true);
		// The ListView inside chat 201 whose adapter count is checked below.
		android.widget.ListView list = AppDriver.find(app.item(201), android.widget.ListView.class);
		// The live conversation the store fills from the socket's thread.
		java.util.Vector<Message> conversation = MessageStore.getInstance().getConversation("Pbob");
		bob.send("{\"code\":\"MSG_SEND\",\"receiver\":\"Pnull\",\"ack_c\":\"5\",\"createDate\":\"2024-01-02T10:00:00\",\"dataMap\":{\"Type\":\"TXT\",\"Value\":\"hi\"}}");
		// Plain sleep on the test thread, without idling the looper, so nothing posted to the UI
		// thread runs while waiting up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; conversation.isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// The store already holds the message, but the adapter has not been told yet.
		assertEquals(0, list.getAdapter().getCount());
		// Running the main looper delivers the posted change; the count goes from 0 to 1.
		app.idle();
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void sendChatCoordinateSendsALocation() throws Exception {
		AppDriver app = startChat(true);
		// Button 204 sends the fixed "41.01;28.97" as a MAP message.
		app.tap(204);
		String frame = bob.next("MSG_SEND");
		assertTrue(frame, frame.contains("\"Type\":\"MAP\"") && frame.contains("\"Value\":\"41.01;28.97\""));
		// The sender's own list shows the coordinate too.
		app.waitFor(() -> app.texts().contains("41.01;28.97"));
	}

	@Test
	public void openChatAttachmentUploadsAndSends() throws Exception {
		AppDriver app = startChat(true);
		// Reads which activities the app starts for a result and feeds results back.
		ShadowActivity device = shadowOf(app.activity);
		// Granted up front so the pickers, the recorder and the contacts lookup are not stopped by
		// permission checks.
		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);

		// image from the gallery, shown in the viewer, confirmed
		MediaTest.Provider.register(ContactsContract.AUTHORITY).row("/contacts/1", new String[] { "_id", "display_name" }, 1, "Ada")
				.row("/data/phones", new String[] { "data1", "data2" }, "555 0101", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.row("/data/emails", new String[] { "data1" }, "ada@example.com");
		// MediaStore gets a provider with no rows; the contacts provider above supplies the name,
		// phone and email read in the contact step.
		MediaTest.Provider.register(android.provider.MediaStore.AUTHORITY);
		File png = tmp.newFile("pic.png");
		// A real 40x30 PNG, so the image path has a decodable file.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		app.tap(205);
		// Picks the item at index 1 of the source dialog that the IMAGE button opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Returns the PNG's file URI as the picker result.
		device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// After the pick the app opens MediaViewerActivity for a result instead of uploading at
		// once.
		Intent viewer = device.getNextStartedActivityForResult().intent;
		ActivityController<MediaViewerActivity> shown = Robolectric.buildActivity(MediaViewerActivity.class, viewer).setup();
		// Clicking the viewer's first Button confirms the image.
		AppDriver.find(shown.get().getWindow().getDecorView(), android.widget.Button.class).performClick();
		// The viewer's own result code and intent go back to the app, which then uploads.
		device.receiveResult(viewer, shadowOf(shown.get()).getResultCode(), shadowOf(shown.get()).getResultIntent());
		// No expected bytes for the image: only a non-empty upload is required.
		assertUploaded(app, "IMG", null);

		// video from the gallery, audio from the recorder: the picked file is uploaded as it is
		File video = tmp.newFile("clip.mp4");
		Files.write(video.toPath(), "video bytes".getBytes());
		// Video takes the same dialog path as the image, but without the viewer step.
		app.tap(206);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		assertUploaded(app, "VID", "video bytes");

		File audio = tmp.newFile("note.3gp");
		Files.write(audio.toPath(), "audio bytes".getBytes());
		// A resolvable RECORD_SOUND_ACTION lets the AUDIO button launch a recorder in Robolectric;
		// no dialog is shown for audio.
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION),
				new android.content.pm.ResolveInfo());
		app.tap(207);
		device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
		assertUploaded(app, "AUD", "audio bytes");

		// a contact from the contacts app
		app.tap(208);
		// The result is the contact row 1 URI; the app reads that contact's name, phone and email
		// from the provider.
		device.receiveResult(device.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		String frame = bob.next("MSG_SEND");
		// The contact goes out as CON with name, phone and email joined by semicolons.
		assertTrue(frame, frame.contains("\"Type\":\"CON\"") && frame.contains("\"Value\":\"Ada;555 0101;ada@example.com\""));
	}

	void assertUploaded(AppDriver app, String type, String content) throws Exception {
		// Takes the next MSG_SEND; receipts and other frames before it are dropped.
		String frame = bob.next("MSG_SEND");
		assertTrue(frame, frame.contains("\"Type\":\"" + type + "\""));
		// The greedy ".*" keeps the last "Value" in the frame; if there is none, replaceAll
		// returns the whole frame and the startsWith check below fails.
		String url = frame.replaceAll(".*\"Value\":\"([^\"]*)\".*", "$1");
		assertTrue(url, url.startsWith("http://localhost:" + server.port() + "/attachment/"));
		// Fetches the stored upload over HTTP from the server.
		byte[] stored = new URL(url).openStream().readAllBytes();
		assertTrue(stored.length > 0);
		// A null content skips the byte comparison.
		if (content != null)
			assertEquals(content, new String(stored));
		// The sender's list shows the attachment as its URL.
		app.waitFor(() -> app.texts().contains(url));
	}

	@Test
	public void messageInTheBackgroundShowsANotification() throws Exception {
		AppDriver app = startChat(true);
		// Lets ShadowMediaPlayer prepare any source as 500 ms long with no preparation delay, so
		// the app can play a sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the device's notification sound
		// Pausing the activity puts the app in the background, where an arriving message shows a
		// notification.
		app.controller.pause();
		bob.send("{\"code\":\"MSG_SEND\",\"receiver\":\"Pnull\",\"ack_c\":\"1\",\"createDate\":\"2024-01-02T10:00:00\",\"dataMap\":{\"Type\":\"TXT\",\"Value\":\"are you there\"}}");
		NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must appear.
		app.waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals("are you there", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void logoutClosingAndAServerThatIsDownFireTheirEvents() throws Exception {
		AppDriver app = startChat(false);
		// A second socket under the app's own token "null" sends LOGOUT.
		new Peer(app, server.port(), "null").send("{\"code\":\"LOGOUT\"}"); // the same id logs out elsewhere
		app.waitFor(() -> "logout".equals(app.property(202, "Text")));
		// Start Chat works again after a logout and fires On Open.
		app.tap(203);
		app.waitFor(() -> "open".equals(app.property(202, "Text")));
		// Closing the server while connected fires On Close.
		server.close();
		app.waitFor(() -> "closed".equals(app.property(202, "Text")));

		// No tap is made here; the app on the closed server's port reports On Error by itself.
		AppDriver down = AppDriver.start(chatExport(server.port()));
		down.waitFor(() -> "error".equals(down.property(202, "Text")));
	}

	// rules: conversation keys, ack matching, the JSON on the wire

	@Test
	public void conversationKeysAndAckMatching() throws Exception {
		// The app is started, with no export, before MessageStore is used.
		AppDriver.start();
		MessageStore store = MessageStore.getInstance();
		// Outgoing messages set ack_c (1, 2), incoming ones ack_s (9, 10); receivers starting with
		// "G" are groups, "P" people.
		Message toGroup = message(MessageCode.MSG_SEND, null, "G5", "1", null);
		Message toBob = message(MessageCode.MSG_SEND, null, "Pbob", "2", null);
		Message fromBob = message(MessageCode.MSG_SEND, "bob", "Pnull", null, "9");
		Message inGroup = message(MessageCode.MSG_SEND, "eve", "G5", null, "10");
		// true marks a message as sent by this app, false as received.
		store.processMessage(toGroup, true);
		store.processMessage(toBob, true);
		store.processMessage(fromBob, false);
		store.processMessage(inGroup, false);
		// A group conversation is keyed by the receiver "G5" for both directions.
		assertArrayEquals(new Object[] { toGroup, inGroup }, store.getConversation("G5").toArray());
		// A person's conversation is keyed by the receiver for outgoing messages and by "P" plus
		// the sender for incoming ones, so "bob" lands under "Pbob".
		assertArrayEquals(new Object[] { toBob, fromBob }, store.getConversation("Pbob").toArray());
		// A new store reads the messages back from SQLite; both count even though their create
		// dates share a second.
		assertEquals(2, new MessageStore().getConversation("Pbob").size()); // each kept in SQLite, though made in the same second

		// an ACK / MSG_RECEIVED finds the outgoing message by ack_c, past incoming messages that have none
		store.processMessage(message(MessageCode.ACK, null, null, "2", null), false);
		// Only the message with ack_c "2" changes; toGroup, with ack_c "1", stays as it was.
		assertEquals(Message.STATUS_SERVER_RECEIVED, toBob.getStatus());
		assertEquals(Message.STATUS_NOTHING, toGroup.getStatus());
		store.processMessage(message(MessageCode.MSG_RECEIVED, null, null, "2", null), false);
		assertEquals(Message.STATUS_CLIENT_RECEIVED, toBob.getStatus());
		// An ack_c that matches no message changes nothing.
		store.processMessage(message(MessageCode.ACK, null, null, "77", null), false);
		assertEquals(Message.STATUS_NOTHING, toGroup.getStatus());
	}

	/**
	 * Builds a message in memory without sending or storing it.
	 */
	static Message message(MessageCode code, String sender, String receiver, String ackC, String ackS) {
		Message m = new Message();
		m.code = code;
		m.sender = sender;
		m.receiver = receiver;
		m.ack_c = ackC;
		m.ack_s = ackS;
		// The create date is the current time.
		m.generateCreateDate();
		// The value is "v" plus both acks as text; for ackC "2" and ackS null it is "v2null".
		m.setValue("v" + ackC + ackS);
		return m;
	}

	@Test
	public void messageJsonRoundTrip() {
		Message m = message(MessageCode.MSG_SEND, null, "Pbob", "3", null);
		m.setType("TXT");
		// Replaces the "v3null" value from message, which would otherwise trip the "null" check
		// below.
		m.setValue("a \"quoted\" <line>\nand more");
		String json = m.toString();
		// Fields left null, such as sender, are left out of the JSON entirely.
		assertFalse(json, json.contains("null") || json.contains("sender"));
		Message back = new Message(json);
		// build must run before the parsed fields are read.
		back.build();
		assertEquals(MessageCode.MSG_SEND, back.code);
		assertEquals("Pbob", back.receiver);
		assertEquals("3", back.ack_c);
		assertEquals(m.createDate, back.createDate);
		assertEquals("TXT", back.getType());
		// Quotes, angle brackets and the line break survive the round trip unchanged.
		assertEquals("a \"quoted\" <line>\nand more", back.getValue());
	}

	/** A second chat client: a plain WebSocket to the server under its own deviceToken; it sends a receipt for each message. */
	static class Peer implements WebSocket.Listener {
		/**
		 * Filled on the HttpClient's listener thread and drained by next on the test thread.
		 */
		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		/**
		 * Every send is chained after the previous one, because the JDK WebSocket allows only one
		 * pending sendText at a time.
		 */
		CompletableFuture<WebSocket> sending;
		AppDriver app;

		Peer(AppDriver app, int port, String token) {
			this.app = app;
			// The deviceToken gives this client its id; apiKey is the fixed "k".
			sending = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/chat?deviceToken=" + token + "&apiKey=k"), this);
			// Blocks until the handshake is done, so the peer is connected when the constructor
			// returns.
			sending.join();
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			String s = data.toString();
			frames.add(s);
			// Every MSG_SEND is answered with MSG_RECEIVED carrying that frame's ack_s, pulled out
			// by the regex.
			if (s.contains("\"code\":\"MSG_SEND\""))
				send("{\"code\":\"MSG_RECEIVED\",\"ack_s\":\"" + s.replaceAll(".*\"ack_s\":\"([^\"]*)\".*", "$1") + "\"}");
			// Asks for the next frame; without this request the listener receives nothing more.
			w.request(1);
			return null;
		}

		/**
		 * Called both from onText on the listener thread and from the test thread, so the chaining
		 * of sending must not interleave.
		 */
		synchronized void send(String text) {
			sending = sending.thenCompose(w -> w.sendText(text, true));
		}

		/** The next frame with this code; the app runs meanwhile (its uploads and sends finish on the main looper). */
		String next(String code) throws InterruptedException {
			// Tries for up to 10 seconds, idling the app between rounds; the inner loop keeps
			// polling in 50 ms steps until the queue is empty.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; app.idle())
				for (String f; (f = frames.poll(50, TimeUnit.MILLISECONDS)) != null;)
					if (f.contains("\"code\":\"" + code + "\""))
						return f;
			// Thrown after 10 seconds without a matching frame.
			throw new AssertionError("no " + code);
		}
	}

	/** A message forwarded while the socket has closed (here: logged out elsewhere) goes out once the chat connects again. */
	@Test
	public void messageForwardedWhileTheSocketIsClosedIsSentOnReconnect() throws Exception {
		AppDriver app = startChat(true);
		com.quaberix.flexcoder2.items.ChatView chat = (com.quaberix.flexcoder2.items.ChatView) app.item(201);
		// Reads the private field "connection" by reflection; renaming that field breaks this
		// test.
		java.lang.reflect.Field socket = chat.getClass().getDeclaredField("connection");
		socket.setAccessible(true);
		// The socket object as it was before the logout.
		com.koushikdutta.async.http.WebSocket closing = (com.koushikdutta.async.http.WebSocket) socket.get(chat);
		// Logging out from another socket makes the server close the app's connection.
		new Peer(app, server.port(), "null").send("{\"code\":\"LOGOUT\"}");
		// Waits up to 10 seconds for that socket to report closed.
		for (long end = System.currentTimeMillis() + 10000; closing.isOpen() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// An incoming message from "eve" to the app, with ack_s 4.
		Message m = message(MessageCode.MSG_SEND, "eve", "Pnull", null, "4");
		m.setType("TXT");
		m.setValue("pass it on");
		// Forwarding while closed keeps the message until a connection exists.
		chat.forwardMessage(m);
		chat.connect(); // as Start Chat does
		// After reconnecting, the peer receives the forwarded value.
		String frame = bob.next("MSG_SEND");
		assertTrue(frame, frame.contains("\"Value\":\"pass it on\""));
	}
}
