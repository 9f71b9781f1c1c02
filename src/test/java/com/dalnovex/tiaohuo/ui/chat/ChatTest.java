/*
 * Robolectric tests of the chat screens on top of ImTestBase, which runs an IM server beside the
 * shop server and logs the app in to both. says() queues messages from another user on the IM
 * server, login() signs the app in, and next() picks up the activity a click started. Screens are
 * read through rows(), which turns a ListView adapter's rows into their texts, so assertions work
 * on what the rows would show. ChatHelper.getUnReadMsgCount() is checked against the list and chat
 * screens to follow unread counts.
 */
package com.dalnovex.tiaohuo.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.UserInfo;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.chat.activity.ChatActivity;
import com.dalnovex.tiaohuo.ui.chat.activity.ConversationListActivity;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The conversation list from Mine, the chat from the web "open" action, my IM profile. */
public class ChatTest extends ImTestBase {

	/**
	 * Builds each row afresh with getView(i, null, list), so the texts reflect the adapter's data
	 * at call time, and flattens all rows into one list, so contains checks match text in any row.
	 */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	@Test
	public void mineMessagesListsConversationsAndOpensTheChat() {
		// several messages synced at once: each one counts as unread
		for (int i = 0; i < 20; i++) {
			says("seller", "single", ME, "你好");
		}
		login(ME, "123456");
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication()); // as WelcomeActivity does at start
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.linear_five).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
		// The messages entry in Mine opens the conversation list screen.
		home.findViewById(R.id.menmber_messagesLl).performClick();
		ConversationListActivity convs = next(home, ConversationListActivity.class);
		// The list is the first child of the root view of the fragment placed in R.id.container.
		ListView list = (ListView) ((android.view.ViewGroup) convs.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getChildAt(0);
		waitUntil(() -> rows(list).contains("你好"));
		assertTrue(rows(list).toString(), rows(list).containsAll(List.of("seller", "你好", "20")));
		assertEquals(20, ChatHelper.getUnReadMsgCount());
		// Tapping the first conversation opens the chat, which must bring the unread count to 0.
		list.performItemClick(null, 0, 0);
		ChatActivity chat = next(convs, ChatActivity.class);
		assertTrue(rows((ListView) chat.findViewById(R.id.listview)).contains("你好"));
		assertEquals(0, ChatHelper.getUnReadMsgCount());
	}

	@Test
	public void webOpenStartsTheChatThatSendsAndReceives() {
		login(ME, "123456");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// startChat takes key=value strings; this test checks targetID, which picks the other
		// user, and desc, which arrives percent-encoded and must be shown decoded in txv_desc.
		home.startChat("a=1", "b=2", "c=3", "targetID=seller", "e=5", "f=6", "desc=%E8%BF%9B%E5%8F%A3%E5%A5%B6%E7%B2%89", "descImg=");
		ChatActivity chat = next(home, ChatActivity.class);
		ListView list = (ListView) chat.findViewById(R.id.listview);
		assertEquals("进口奶粉", ((TextView) chat.findViewById(R.id.txv_desc)).getText().toString());
		((EditText) chat.findViewById(R.id.edt_main)).setText("有货吗");
		chat.findViewById(R.id.btn_commit).performClick();
		// The sent status text appears in the row once the server has answered the send.
		waitUntil(() -> rows(list).contains("已发送"));
		// The server keeps conversations under "single:<sender>|<target>", with the first stored
		// body holding the sent text.
		assertTrue(im.conversations.get("single:" + ME + "|seller").get(0).body.contains("有货吗"));
		says("seller", "single", ME, "有货");
		waitUntil(() -> rows(list).contains("有货"));
		// A reply that arrives while its chat is open must not count as unread.
		assertEquals(0, ChatHelper.getUnReadMsgCount());
		// Tapping the goods panel sends one more message, so the server's conversation grows to
		// three.
		chat.findViewById(R.id.linear_goods).performClick();
		waitUntil(() -> im.conversations.get("single:" + ME + "|seller").size() == 3);
	}

	@Test
	public void sendToAnUnknownUserFails() {
		// imLogin returns 0 when the IM login succeeds.
		assertEquals(0, imLogin(ChatHelper.IM_PASSWORD));
		// The chat is started directly with an intent naming a target the IM server does not know.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new android.content.Intent().putExtra("isGroup", false).putExtra("targetID", "nobody")).setup().get();
		((EditText) chat.findViewById(R.id.edt_main)).setText("在吗");
		chat.findViewById(R.id.btn_commit).performClick();
		waitUntil(() -> rows((ListView) chat.findViewById(R.id.listview)).contains("发送失败"));
		// The failure shows both as the row's status and as a toast.
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imLoginPushesMyNicknameAndAvatar() throws Exception {
		// The head image address given to the shop user for ME.
		String head = shop.baseUrl() + "upload/head.png";
		shop.users().getAsJsonObject(ME).addProperty("headImg", head);
		// Putting a bitmap in the disk cache under that address lets the test compare the uploaded
		// avatar with the cached file byte for byte.
		ImageManager.from(RuntimeEnvironment.getApplication()).mDiskCache.put(head, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		File file = ImageManager.from(RuntimeEnvironment.getApplication()).getCacheFile(head);
		login(ME, "123456");
		// The avatar field of my IM profile becomes non-empty once the upload has finished.
		waitUntil(() -> im.user(ME).profile.get("avatar").getAsString().length() > 0);
		assertEquals("张三", im.user(ME).profile.get("nickname").getAsString());
		// im.media maps the stored avatar id to the bytes the client uploaded.
		byte[] stored = im.media.get(im.user(ME).profile.get("avatar").getAsString());
		assertArrayEquals(Files.readAllBytes(file.toPath()), stored);
		// The local user info also picks up the avatar and nickname after the upload.
		waitUntil(() -> UserInfo.queryInfo(SessionInfo.getUserId()).getAvatar() != null);
		assertEquals("张三", UserInfo.queryInfo(SessionInfo.getUserId()).getNickname());
	}

	@Test
	public void leavingMineBeforeTheImLoginLandsStaysOnTheNewTab() {
		login(ME, "123456");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.linear_five).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
		// Waits for the shop requests Mine started, so only the IM login is still to come.
		requestsDone();
		// With isLogin false, the messages tap must start an IM login first instead of opening the
		// list.
		ChatHelper.isLogin = false;
		home.findViewById(R.id.menmber_messagesLl).performClick();
		// Switching to the first tab before that login lands is the case under test.
		home.findViewById(R.id.linear_first).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		waitUntil(() -> ChatHelper.isLogin);
		// Runs everything queued on the main looper, so a late start of the conversation list
		// would have been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
