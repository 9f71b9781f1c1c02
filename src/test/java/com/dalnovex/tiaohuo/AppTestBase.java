package com.dalnovex.tiaohuo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravetec.lib.R;

import com.dalnovex.tiaohuo.helper.TTSController;
import com.dalnovex.tiaohuo.http.HttpClientUtil;
import com.dalnovex.tiaohuo.http.ImageManager;
import com.dalnovex.tiaohuo.ui.HomeActivity;
import com.dalnovex.tiaohuo.ui.LoginActivity;
import com.dalnovex.tiaohuo.ui.WelcomeActivity;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShopServer;

/** Runs the app in Robolectric against the shop server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ShopServer shop;

	@Before
	public void startShop() throws Exception {
		shop = new ShopServer(0, "stubs/standin/shop.json");
		shop.start();
		// the app's own settings, pointed at the stand-ins
		Configs.host = shop.baseUrl();
		Configs.uic = shop.baseUrl();
		Configs.domain = "127.0.0.1";
		System.setProperty("amap.lat", "30.274");
		System.setProperty("amap.lng", "120.155");
		System.setProperty("amap.province", "浙江省");
		System.setProperty("amap.city", "杭州市");
		System.setProperty("amap.district", "西湖区");
		HttpClientUtil.cookieStore.clear();
		Field loggedIn = BaseActivity.class.getDeclaredField("isLogin");
		loggedIn.setAccessible(true);
		loggedIn.set(null, false);
		// caches that hold the previous test's application
		for (Class<?> type : new Class<?>[] { SplashCache.class, LocationCache.class, TTSController.class, ImageManager.class,
				UmengUpdateAgent.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	@After
	public void stopShop() {
		// requests the app still has queued finish against this test's server, not in the next test. The main
		// looper stays still meanwhile, so no answer is handled and queues another request that would reach
		// a stopped server and answer (a failure toast) in the next test.
		requestsRun();
		shop.stop();
	}

	/** Waits until the requests the app has queued so far have run; their answers wait on the main looper. */
	private static void requestsRun() {
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		try {
			if (!drained.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("timed out");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the requests the app has queued so far have run and their answers are handled. */
	public static void requestsDone() {
		requestsRun();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through LoginActivity as a user does; returns the finished activity. */
	public static LoginActivity login(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_usernameEt)).setText(username);
		((EditText) login.findViewById(R.id.login_passwordEt)).setText(password);
		ShadowToast.reset(); // an earlier screen's toast is not this login's answer
		login.findViewById(R.id.login_loginBtn).performClick();
		waitUntil(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return login;
	}

	/**
	 * Starts the app again, as a later run does: a new process (logged out) opens WelcomeActivity, which opens
	 * Home. Where the test had logged in, Home logs the remembered user in again: the test goes on once
	 * that login has landed, so what it does next runs in the logged-in session.
	 */
	public static ActivityController<HomeActivity> startHome() {
		SplashCache.setFirst();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		boolean loggedIn = welcome.isLogin();
		welcome.setLogin(false);
		Intent[] started = { null };
		waitUntil(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		if (!HomeActivity.class.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		}
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
		if (loggedIn) {
			waitUntil(home.get()::isLogin);
		}
		return home;
	}

	/** Waits for the app's alert (AlertHelper's dialog_alert) to show and returns it. */
	public static Dialog alert() {
		final Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(R.id.txv_message) != null) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the main looper and waits (10 s at most) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Waits for the activity that `from` starts next and brings it up. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (!type.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
