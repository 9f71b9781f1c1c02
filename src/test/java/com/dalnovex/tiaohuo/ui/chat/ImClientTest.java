/*
 * Tests of the JMessage client through its public API and the IM server, with no screens involved.
 * Results of asynchronous calls come back through shared one-slot arrays: code holds the last
 * callback code with -1 meaning none yet, await() waits for it and resets it, and gid holds a
 * created group id. The server is also driven directly with im.handle, acting as another user, and
 * code() reads the reply code, so each test can check both what the client stores and what the
 * server holds.
 */
package com.dalnovex.tiaohuo.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.im.ImTransport;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.common.SdkStateManager;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.request.SingleMessageRequest;
import cn.jpush.im.api.BasicCallback;

import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The IM client's rules through IMReceiver against the IM server stand-in. */
public class ImClientTest extends ImTestBase {
	/**
	 * -1 marks no result yet; every code these tests expect is 0 or a positive number.
	 */
	final int[] code = { -1 };
	final long[] gid = { 0 };
	/**
	 * One callback shared by all calls, writing into the single slot, so each call must be
	 * followed by await() before the next one.
	 */
	final BasicCallback result = new BasicCallback() {
		@Override
		public void gotResult(int c, String m) {
			code[0] = c;
		}
	};

	/**
	 * Resetting to -1 makes the next await() wait for a fresh result instead of returning the
	 * previous one.
	 */
	int await() {
		waitUntil(() -> code[0] != -1);
		int c = code[0];
		code[0] = -1;
		return c;
	}

	/**
	 * The first image message in the single conversation with seller, or null while none has
	 * arrived; callers poll it.
	 */
	static Message image() {
		for (Message m : JMessageClient.getConversation(ConversationType.single, "seller").getAllMessage()) {
			if (m.getContent() instanceof ImageContent) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Builds the body with gid and a usernames array that the group member requests sent to
	 * im.handle carry.
	 */
	JsonObject group(long id, String... names) {
		JsonObject body = new JsonObject();
		body.addProperty("gid", id);
		JsonArray list = new JsonArray();
		for (String n : names) {
			list.add(n);
		}
		body.add("usernames", list);
		return body;
	}

	@Test
	public void wrongImPasswordIsRefusedTheSharedOneAccepted() {
		// A wrong password must come back as code 801004 through the handler's arg1 and leave no
		// session.
		assertEquals(801004, imLogin("YOUR_IM_PASSWORD"));
		assertFalse(ChatHelper.isLogin);
		assertEquals(0, SessionInfo.getUserId());
		assertEquals(0, imLogin(ChatHelper.IM_PASSWORD));
		// After a good login the session user id must be the uid the server gave ME.
		assertEquals(im.user(ME).uid, SessionInfo.getUserId());
		waitUntil(() -> UserInfo.queryInfo(ME) != null);
	}

	@Test
	public void requestTimeoutReachesTheCallbacks() {
		imLogin(ChatHelper.IM_PASSWORD);
		// With silent set the server stops answering, and the short timeout keeps the test quick.
		im.silent = true;
		ImTransport.timeoutMillis = 300;
		JMessageClient.createGroup("g", "", new CreateGroupCallback() {
			@Override
			public void gotResult(int c, String m, long id) {
				code[0] = c;
			}
		});
		// Both group creation and message sending must report timeout code 871201 to their
		// callbacks.
		assertEquals(871201, await());
		Message msg = JMessageClient.createSingleTextMessage("seller", "hi");
		msg.setOnSendCompleteCallback(result);
		JMessageClient.sendMessage(msg);
		assertEquals(871201, await());
		// A timed-out message must be stored with send_fail status.
		assertEquals(MessageStatus.send_fail, JMessageClient.getConversation(ConversationType.single, "seller").getMessage(msg.getId()).getStatus());
	}

	@Test
	public void sendResultsAfterLogoutAreTakenWithoutACrash() throws Exception {
		// Reads RequestRegistry's private requests map; waiting tells whether a
		// SingleMessageRequest for a given message id is still pending.
		Collection<?> requests = ((Map<?, ?>) get(null, RequestRegistry.class, "requests")).values();
		IntPredicate waiting = id -> requests.stream().anyMatch(r -> r instanceof SingleMessageRequest && ((SingleMessageRequest) r).getMsgId() == id);
		// the reply arrives before the logout and is handled after it (the main looper waits)
		imLogin(ChatHelper.IM_PASSWORD);
		Message first = JMessageClient.createSingleTextMessage("seller", "hi");
		JMessageClient.sendMessage(first);
		// Polls up to 500 times at 10 ms for the server to have stored the message, meaning its
		// reply is on its way.
		for (int i = 0; i < 500 && im.conversations.get("single:" + ME + "|seller") == null; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		JMessageClient.logout();
		for (int i = 0; i < 500 && SessionInfo.getUserId() != 0; i++) {
			Thread.sleep(10);
		}
		// The request must leave the registry even though its reply is handled after logout.
		waitUntil(() -> !waiting.test(first.getId()));
		// no reply: the timeout comes after the logout
		imLogin(ChatHelper.IM_PASSWORD);
		im.silent = true;
		// The second send gets no reply, so its 1 s timeout fires only after the logout.
		ImTransport.timeoutMillis = 1000;
		Message second = JMessageClient.createSingleTextMessage("seller", "hi");
		JMessageClient.sendMessage(second);
		JMessageClient.logout();
		waitUntil(() -> !waiting.test(second.getId()));
	}

	@Test
	public void groupRequestsAndEventsUpdateTheStoredGroup() {
		imLogin(ChatHelper.IM_PASSWORD);
		JMessageClient.createGroup("进货群", "", new CreateGroupCallback() {
			@Override
			public void gotResult(int c, String m, long id) {
				gid[0] = id;
			}
		});
		waitUntil(() -> gid[0] != 0);
		long g = gid[0];
		// The creator is the only member of a new group.
		assertEquals(List.of(ME), GroupInfo.queryMembers(g));
		JMessageClient.addGroupMembers(g, List.of("seller"), result);
		assertEquals(0, await());
		assertEquals(2, GroupInfo.queryMembers(g).size());
		// another member adds buyer, unknown to the client: fetched by uid, stored, told
		assertEquals(0, code(im.handle(im.user("seller"), 10, group(g, "buyer"))));
		waitUntil(() -> GroupInfo.queryMembers(g).contains("buyer"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).getNotification(String.valueOf(g).hashCode()) != null);
		assertEquals("buyer 加入了群聊", shadowOf(nm).getNotification(String.valueOf(g).hashCode()).extras.getString("android.text"));
		// The request sent as seller with an empty name list must end with seller dropped from the
		// stored members.
		assertEquals(0, code(im.handle(im.user("seller"), 9, group(g))));
		waitUntil(() -> !GroupInfo.queryMembers(g).contains("seller"));
		JMessageClient.removeGroupMembers(g, List.of("buyer"), result);
		assertEquals(0, await());
		assertEquals(List.of(ME), GroupInfo.queryMembers(g));
		// Removing a user who is not a member fails with code 810007.
		JMessageClient.removeGroupMembers(g, List.of("nobody"), result);
		assertEquals(810007, await());
		// A rename must reach both the client's stored group and the server's.
		JMessageClient.updateGroupName(g, "新群名", result);
		assertEquals(0, await());
		assertEquals("新群名", GroupInfo.queryInfo(g).getGroupName());
		assertEquals("新群名", im.groups.get(g).name);
		// After exiting, the group is gone from the client store and from the server.
		JMessageClient.exitGroup(g, result);
		assertEquals(0, await());
		assertNull(GroupInfo.queryInfo(g));
		assertNull(im.groups.get(g));
	}

	@Test
	public void syncSkipsSeenMessagesFetchesUnknownGroupsAndMediaAndLogoutClears() throws Exception {
		JsonObject create = new JsonObject();
		create.addProperty("name", "批发群");
		create.addProperty("desc", "");
		create.addProperty("level", 200);
		create.addProperty("flag", 0);
		// Sent as seller; the reply's entity carries the new group's id, which the client has not
		// seen.
		long g = im.handle(im.user("seller"), 8, create).getAsJsonObject("entity").get("groupId").getAsLong();
		im.handle(im.user("seller"), 10, group(g, ME));
		// This message is synced at the first login and seen then.
		says("seller", "single", ME, "第一条");
		imLogin(ChatHelper.IM_PASSWORD);
		waitUntil(() -> JMessageClient.getConversation(ConversationType.single, "seller") != null
				&& JMessageClient.getConversation(ConversationType.single, "seller").getLatestText().equals("第一条"));

		long uid = SessionInfo.getUserId();
		// Logout must clear the session id and key, the SDK state, the server's session key and
		// the cached user info.
		JMessageClient.logout();
		ChatHelper.isLogin = false;
		waitUntil(() -> SessionInfo.getUserId() == 0);
		assertEquals(0, SessionInfo.getSessionKey());
		assertFalse(SdkStateManager.isLoggedIn());
		assertNull(im.user(ME).sessionKey);
		assertNull(UserInfo.queryInfo(uid));

		// These three messages are queued while logged out: a text, a group text and an image.
		says("seller", "single", ME, "第二条");
		says("seller", "group", String.valueOf(g), "群消息");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// The image body carries the CRC32 and size computed from the same bytes stored under its
		// media id.
		im.media.put("upyun/image/r1", png);
		CRC32 crc = new CRC32();
		crc.update(png);
		JsonObject image = new JsonObject();
		image.addProperty("media_id", "upyun/image/r1");
		image.addProperty("media_crc32", crc.getValue());
		image.addProperty("format", "png");
		image.addProperty("fsize", png.length);
		assertEquals(0, send("seller", message("seller", "single", ME, "image", image)));
		// the next login's sync sends all four again; the one already seen is skipped, not the rest
		imLogin(ChatHelper.IM_PASSWORD);
		// Three single messages mean the first was not stored a second time while the second text
		// and the image were.
		waitUntil(() -> JMessageClient.getConversation(ConversationType.group, String.valueOf(g)) != null && JMessageClient.getConversation(ConversationType.single, "seller").getAllMessage().size() == 3
				&& image() != null && image().getStatus() == MessageStatus.receive_success);
		// the group was unknown: fetched before the message is told
		waitUntil(() -> JMessageClient.getConversation(ConversationType.group, String.valueOf(g)).getLatestText().equals("群消息") && GroupInfo.queryInfo(g) != null);
		assertEquals("批发群", JMessageClient.getConversation(ConversationType.group, String.valueOf(g)).getDisplayName());
		ImageContent content = (ImageContent) image().getContent();
		// The downloaded file must hold exactly the bytes the server stored.
		assertArrayEquals(png, Files.readAllBytes(new java.io.File(content.getLocalPath()).toPath()));
	}
}
