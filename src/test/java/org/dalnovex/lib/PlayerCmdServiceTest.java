/*
 * Runs PlayerCmdService against CameraServer's command port. setUp registers an online camera, an
 * offline one and an online one without voice, plus three recordings for c1. It then binds the
 * service so the ServiceConnection captures it and installs a main-looper Handler that copies
 * every message into a list. Finally it starts the command thread and waits until the server sees
 * the client. Each test sends commands and uses next to take the first new message and check its
 * what field. tearDown stops the command thread before the server.
 */
package org.dalnovex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalnovex.lib.service.cmd.CmdMessage;
import org.dalnovex.lib.service.cmd.PlayerCmdService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.CameraServer;

/** The bound PlayerCmdService over ClientSocket/PlayerCmdSocket; replies become Handler messages. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCmdServiceTest {
	private final CameraServer server = new CameraServer();
	private final List<Message> messages = new CopyOnWriteArrayList<Message>();
	private PlayerCmdService service;

	@Before
	public void setUp() throws Exception {
		server.addCamera("shop1", "c1", "Door", true);
		server.addCamera("shop1", "c2", "Back", false);
		server.addCamera("shop1", "c3", "Till", true).voice = false;
		// The two recordings on 2024-05-01 last 1000 and 2500, and the third falls on 2 May.
		server.addRecording("c1", "2024-05-01 08:00:00", "2024-05-01 09:00:00", 1000);
		server.addRecording("c1", "2024-05-01 12:00:00", "2024-05-01 13:00:00", 2500);
		server.addRecording("c1", "2024-05-02 08:00:00", "2024-05-02 09:00:00", 7000);
		server.start();

		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(PlayerCmdService.class).create().get().onBind(new Intent());
		// Robolectric's bindService connects only to a binder registered for the component, so the
		// service's own onBind result is registered first.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerCmdService.class), binder);
		app.bindService(new Intent(app, PlayerCmdService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder b) {
				service = ((PlayerCmdService.CmdServiceBinder) b).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback arrives asynchronously, so service stays null until it runs.
		Waits.until("bound", () -> service != null);
		service.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Looper recycles a message after handleMessage returns, so a copy is kept.
				messages.add(Message.obtain(msg));
			}
		});
		service.startCmdThread(CameraServer.HOST, server.cmdPort());
		// the client drops commands queued before it is connected
		Waits.until("connected", () -> server.commandClients() > 0);
		Waits.pause(100);
	}

	@After
	public void tearDown() {
		service.stopCmdThread();
		server.stop();
	}

	private Message next(int what) {
		// Only messages that arrive after this call count, and the first of them must have the
		// expected what.
		int from = messages.size();
		Waits.until("message " + what, () -> messages.size() > from);
		Message m = messages.get(from);
		assertEquals(what, m.what);
		return m;
	}

	@Test
	public void playbackRequestAndControl() {
		service.startPlayback("c1", "2024-05-01 00:00:00", "2024-05-01 23:59:59");
		Message ok = next(CmdMessage.PLAYBACK_REQUEST_OK);
		assertEquals(1, ok.arg1);
		Bundle b = (Bundle) ok.obj;
		// Only the two 1 May files fall in the range: 1000 + 2500 = 3500.
		assertEquals(2, b.getInt("fileNum"));
		assertEquals(3500, b.getInt("nAllCurrentFileLen"));
		assertEquals("c1", b.getString("sxtId"));
		assertEquals(server.streamPort(), b.getInt("serverPort"));

		// The sockIdNum and processId from the OK reply name the playback session being
		// controlled.
		service.operationPlayback("c1", b.getString("sockIdNum"), b.getString("processId"), "1", "0");
		next(CmdMessage.PLAYBACK_RECV_STOP);
	}

	@Test
	public void playbackRefusals() {
		service.startPlayback("c1", "2023-01-01 00:00:00", "2023-01-02 00:00:00");
		// No recording in range gives NO_FILE, the offline c2 gives NOT_ONLINE, and an unknown id
		// is refused by the server.
		next(CmdMessage.PLAYBACK_NO_FILE);
		service.startPlayback("c2", "2024-05-01 00:00:00", "2024-05-01 23:59:59");
		next(CmdMessage.PLAYBACK_NOT_ONLINE);
		service.startPlayback("nope", "2024-05-01 00:00:00", "2024-05-01 23:59:59");
		next(CmdMessage.PLAYBACK_SEVER_REFUSE);
	}

	@Test
	public void voiceIntercom() {
		service.startVoiceSend("c1");
		Message ok = next(CmdMessage.VOICE_REQUEST_SUCCESS);
		assertEquals(1, ok.arg1);
		// arg1 marks the direction: 1 for send and 2 for receive, the same number inVoice takes.
		assertTrue(server.inVoice("c1", 1));
		service.startVoiceSend("c1");
		// A second send while one is open is answered as busy.
		assertEquals(1, next(CmdMessage.VOICE_IS_BUSY).arg1);
		// the 404 address and process id end the session with 405
		Bundle b = (Bundle) ok.obj;
		service.stopVoiceSend("c1", b.getString("serverIpSend"), b.getInt("serverPortSend"), b.getString("processIdSend"));
		Waits.until("405 ends the session", () -> !server.inVoice("c1", 1));

		service.startVoiceSend("c1");
		next(CmdMessage.VOICE_REQUEST_SUCCESS);
		// A hang-up from the device side reaches the app as RECV_STOP for the send direction.
		assertTrue(server.hangUp("c1", 1));
		assertEquals(1, next(CmdMessage.VOICE_RECV_STOP).arg1);

		service.startVoiceRecv("c1");
		assertEquals(2, next(CmdMessage.VOICE_REQUEST_SUCCESS).arg1);
		service.stopRecv("c1");
		Waits.until("407 ends the session", () -> !server.inVoice("c1", 2));
	}

	@Test
	public void voiceUnsupportedAndOffline() {
		service.startVoiceSend("c3");
		// c3 was added with voice off, so it gives NOT_SUPPORT; the offline c2 gives NOT_ACCEPT
		// and opens no session.
		assertEquals(1, next(CmdMessage.VOICE_NOT_SUPPORT).arg1);
		service.startVoiceRecv("c2");
		assertEquals(2, next(CmdMessage.VOICE_NOT_ACCEPT).arg1);
		assertFalse(server.inVoice("c2", 2));
	}

	@Test
	public void serverClosingTheConnectionIsFollowedByAReconnect() throws Exception {
		server.endCommandClients();
		// After the server drops the client, the service connects again; the pause gives it time
		// to be ready before the next command.
		Waits.until("reconnected", () -> server.commandClients() > 0);
		Waits.pause(100);
		service.startPlayback("c1", "2024-05-01 00:00:00", "2024-05-01 23:59:59");
		assertEquals(1, next(CmdMessage.PLAYBACK_REQUEST_OK).arg1);
	}

	@Test
	public void heartbeatReachesTheDevice() {
		// The wait is given its own 8000 ms limit for the heartbeat to appear among the server's
		// commands.
		Waits.until("heartbeat", 8000, () -> server.commands().contains("9999"));
	}
}
