package com.dalnovex.tiaohuo.ui.chat;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.im.ImTransport;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.common.SdkStateManager;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.tasks.ImHttpClient;
import cn.jpush.im.android.utils.UserInfoCache;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.TiaohuoApplication;
import com.dalnovex.tiaohuo.ui.chat.tools.ChatHelper;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.im.ImServer;

/** Starts the IM server stand-in beside the shop one and points the IM client at it. */
public abstract class ImTestBase extends AppTestBase {
	protected static final String ME = "13800000000";
	protected ImServer im;

	@Before
	public void startIm() throws Exception {
		im = new ImServer(ChatHelper.IM_PASSWORD, ME, "seller", "buyer");
		im.start();
		ImTransport.close();
		ImTransport.host = "127.0.0.1";
		ImTransport.port = im.tcpPort();
		ImTransport.timeoutMillis = 5000;
		ImHttpClient.baseUrl = im.baseUrl();
		com.qiniu.android.jpush.storage.c.uploadUrl = im.baseUrl() + "/media";
		com.upyun.jpush.api.c.uploadUrl = im.baseUrl() + "/media";
		// one process runs one application; here each test has its own, so the IM client's
		// statics are set back and the application's IM start is run again
		ChatHelper.isLogin = false;
		set(ChatHelper.class, "dbHelper", null);
		SessionInfo.setUserId(0);
		SessionInfo.setUserName(null);
		SessionInfo.setSessionKey(0);
		SdkStateManager.reset();
		JMessageClient.chattingTarget = null;
		((List<?>) get(EventBus.getDefault(), "subscriptions")).clear();
		((Map<?, ?>) get(null, UserInfoCache.class, "nameToIdCache")).clear();
		set(JMessageClient.class, "receiver", null);
		Method init = TiaohuoApplication.class.getDeclaredMethod("initIM");
		init.setAccessible(true);
		init.invoke(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopIm() {
		ImTransport.close();
		im.stop();
		// later tests find no IM session
		ChatHelper.isLogin = false;
		SessionInfo.setUserId(0);
		ImTransport.timeoutMillis = 5000;
	}

	/** Logs in to the IM server as the app's ChatHelper does; returns the handler's what. */
	protected static int imLogin(String password) {
		final int[] what = { 1, 0 };
		ChatHelper.login(ME, password, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				what[0] = msg.what;
				what[1] = msg.arg1;
			}
		});
		waitUntil(() -> what[0] != 1 && (what[0] != 0 || SdkStateManager.isLoggedIn()));
		return what[0] == 0 ? 0 : what[1];
	}

	/** A message as the IM client writes it, from a user who is not the app's. */
	protected static JsonObject message(String from, String type, String target, String msgType, JsonObject body) {
		JsonObject m = new JsonObject();
		m.addProperty("version", 1);
		m.addProperty("target_type", type);
		m.addProperty("target_id", target);
		m.addProperty("target_name", target);
		m.addProperty("from_type", "user");
		m.addProperty("from_id", from);
		m.addProperty("from_name", from);
		m.addProperty("create_time", 0);
		m.addProperty("msg_type", msgType);
		m.add("msg_body", body);
		return m;
	}

	/** The other user sends a text through the IM server; returns the server's reply code. */
	protected int says(String from, String type, String target, String text) {
		JsonObject body = new JsonObject();
		body.addProperty("text", text);
		return send(from, message(from, type, target, "text", body));
	}

	protected int send(String from, JsonObject message) {
		JsonObject req = new JsonObject();
		req.addProperty("content", message.toString());
		return code(im.handle(im.user(from), message.get("target_type").getAsString().equals("group") ? 4 : 3, req));
	}

	protected static int code(JsonObject reply) {
		return reply.getAsJsonObject("response").get("code").getAsInt();
	}

	static Object get(Object target, String name) throws Exception {
		return get(target, target.getClass(), name);
	}

	static Object get(Object target, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
