/*
 * Finds subscribers by reflection at register time. Each public, non-static, one-argument method
 * named onEvent, or onEvent plus MainThread, BackgroundThread or Async, becomes a Subscription.
 * post takes a snapshot of the matching subscriptions under the lock and then dispatches outside
 * it, so handlers run without holding the bus lock. Just before each call, invoke checks again
 * that the subscription is still registered.
 */
package cn.jpush.im.android.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Publish/subscribe bus for IM events. A subscriber registers itself and declares public
 * one-argument methods named by the thread they run on:
 * onEvent(X) on the posting thread, onEventMainThread(X) on the main thread,
 * onEventBackgroundThread(X) off the main thread, onEventAsync(X) always on a pool thread.
 * An event goes to every method whose parameter type accepts it.
 */
public class EventBus {
	private static final EventBus defaultInstance = new EventBus();

	private static final class Subscription {
		final Object subscriber;
		final Method method;
		final Class<?> eventType;
		final String mode;

		Subscription(Object subscriber, Method method, Class<?> eventType, String mode) {
			this.subscriber = subscriber;
			this.method = method;
			this.eventType = eventType;
			this.mode = mode;
		}
	}

	private final List<Subscription> subscriptions = new ArrayList<Subscription>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private Handler mainHandler;

	public static EventBus getDefault() {
		return defaultInstance;
	}

	public synchronized void register(Object subscriber) {
		// A subscriber that already has any subscription is skipped, so registering twice does not
		// double deliveries. A subscriber with no matching methods is never recorded and is
		// scanned again on the next call.
		if (isRegistered(subscriber)) {
			return;
		}
		// getMethods also lists inherited public methods, so handlers declared in a superclass are
		// picked up.
		for (Method m : subscriber.getClass().getMethods()) {
			String name = m.getName();
			if (!name.startsWith("onEvent") || m.getParameterTypes().length != 1 || Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			String mode = name.substring("onEvent".length());
			// Other suffixes, such as onEventFoo, are ignored; mode keeps the bare suffix, and an
			// empty mode means the posting thread.
			if (mode.length() == 0 || mode.equals("MainThread") || mode.equals("BackgroundThread") || mode.equals("Async")) {
				subscriptions.add(new Subscription(subscriber, m, m.getParameterTypes()[0], mode));
			}
		}
	}

	public synchronized boolean isRegistered(Object subscriber) {
		for (Subscription s : subscriptions) {
			if (s.subscriber == subscriber) {
				return true;
			}
		}
		return false;
	}

	public synchronized void unregister(Object subscriber) {
		// Walks backwards so that a removal does not shift entries that have not been visited yet.
		for (int i = subscriptions.size() - 1; i >= 0; i--) {
			if (subscriptions.get(i).subscriber == subscriber) {
				subscriptions.remove(i);
			}
		}
	}

	public void post(final Object event) {
		List<Subscription> targets = new ArrayList<Subscription>();
		synchronized (this) {
			for (Subscription s : subscriptions) {
				// isInstance also matches subtypes, so a handler taking Object gets every event,
				// while a null event matches nothing.
				if (s.eventType.isInstance(event)) {
					targets.add(s);
				}
			}
		}
		boolean onMain = Looper.myLooper() == Looper.getMainLooper();
		for (final Subscription s : targets) {
			Runnable call = new Runnable() {
				public void run() {
					invoke(s, event);
				}
			};
			// MainThread posted from a background thread goes to the main looper. Async always
			// goes to the pool, and so does BackgroundThread when posted from the main thread.
			// Every other case runs at once on the posting thread.
			if (s.mode.equals("MainThread") && !onMain) {
				mainHandler().post(call);
			} else if (s.mode.equals("Async") || (s.mode.equals("BackgroundThread") && onMain)) {
				pool.execute(call);
			} else {
				call.run();
			}
		}
	}

	private synchronized Handler mainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	private void invoke(Subscription s, Object event) {
		synchronized (this) {
			// Subscription does not override equals, so contains matches this exact object; after
			// an unregister and a new register, a call that is still queued for the old object is
			// dropped.
			if (!subscriptions.contains(s)) {
				return; // unregistered meanwhile
			}
		}
		try {
			s.method.invoke(s.subscriber, event);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
