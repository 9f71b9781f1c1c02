/*
 * Robolectric tests of system messages: ones saved through ChatHelper and shown in
 * SysMsgActivity's XListView, and one pushed as a JPush broadcast. rows() unwraps the list's
 * header adapter and joins each row's texts with "|", so one string carries title, content and
 * read mark. Tapping a row starts either HomeActivity with a url extra or OrderDetailActivity with
 * fields taken from a trade link, and marks the message read in ChatHelper's store.
 */
package com.dalnovex.tiaohuo.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.OrderDetailActivity;
import com.dalnovex.tiaohuo.ui.chat.activity.SysMsgActivity;
import com.dalnovex.tiaohuo.ui.chat.entity.MsgBean;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.dalnovex.tiaohuo.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The saved system messages and a pushed message. */
public class SysMsgTest extends ImTestBase {

	/**
	 * XListView wraps its adapter with header and footer views, so the wrapped adapter gives the
	 * data rows only, while item positions count the header: position 1 is data row 0.
	 */
	static List<String> rows(XListView list) {
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(String.join("|", texts(adapter.getView(i, null, list))));
		}
		return out;
	}

	@Test
	public void savedMessagesByPageWithReadFlagAndTap() throws Exception {
		// Saves 12 messages; only the 12th has an http link, the others a trade link with id 5 and
		// sn A1.
		for (int i = 1; i <= 12; i++) {
			ChatHelper.saveMsg(MsgBean.parse("{\"id\":\"" + i + "\",\"title\":\"t" + i + "\",\"content\":\"c" + i + "\",\"url\":\""
					+ (i == 12 ? "http://127.0.0.1/wap/a.jhtml" : "dalnovex://trade?id=5&sn=A1") + "\"}"));
		}
		SysMsgActivity screen = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
		XListView list = (XListView) screen.findViewById(R.id.listview);
		// The first page holds 10 rows, newest first.
		assertEquals(10, rows(list).size());
		assertEquals("t12|c12|未读", rows(list).get(0));
		((android.view.View) get(list, "mFooterContent")).performClick();
		assertEquals(12, rows(list).size());
		assertEquals("t1|c1|未读", rows(list).get(11));

		// Position 1 is row 0, message 12, whose http link opens HomeActivity with the url and
		// marks the message read.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://127.0.0.1/wap/a.jhtml", open.getStringExtra("url"));
		assertEquals("t12|c12|已读", rows(list).get(0));
		assertTrue(ChatHelper.find(0).get(0).isRead());
		// One of the 12 is now read, leaving 11 unread.
		assertEquals(11, ChatHelper.findNotReadCount());

		// Position 2 is message 11, whose trade link opens the order with id and sn from its query
		// and msgId 11.
		list.performItemClick(null, 2, 0);
		open = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5", open.getStringExtra("id"));
		assertEquals("A1", open.getStringExtra("sn"));
		assertEquals("11", open.getStringExtra("msgId"));
	}

	@Test
	public void pushedMessageIsSavedAndNotifiedAndItsTapOpensTheOrder() {
		Context app = RuntimeEnvironment.getApplication();
		// The JPush message action with the message JSON in its extra reaches the app's receiver.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE",
				"{\"id\":\"77\",\"title\":\"订单\",\"content\":\"您有新订单\",\"url\":\"dalnovex://trade?id=5&sn=A1\"}"));
		// Runs the queued broadcast handling on the main looper before checking the store.
		shadowOf(Looper.getMainLooper()).idle();
		MsgBean saved = ChatHelper.find(0).get(0);
		assertEquals("77", saved.getId());
		assertEquals("您有新订单", saved.getContent());
		assertEquals(1, ChatHelper.findNotReadCount());
		// The notification id is the message id, 77.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
		assertEquals("您有新订单", n.tickerText.toString());
		assertEquals("android.resource://" + app.getPackageName() + "/raw/dida", n.sound.toString());
		// Tapping the notification must open the order from the message's trade link, with its id,
		// sn and msgId.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(OrderDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("5", tap.getStringExtra("id"));
		assertEquals("A1", tap.getStringExtra("sn"));
		assertEquals("77", tap.getStringExtra("msgId"));
	}
}
