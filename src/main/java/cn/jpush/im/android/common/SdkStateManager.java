package cn.jpush.im.android.common;

/**
 * Login state of the IM client: LOGGED_IN once the server accepted the SDK state report that
 * follows a login, back to INIT on logout.
 */
public class SdkStateManager {
	public enum State {
		INIT, LOGGED_IN
	}

	private static volatile State state = State.INIT;

	public static void onLoginSuccess() {
		state = State.LOGGED_IN;
	}

	public static void reset() {
		state = State.INIT;
	}

	public static boolean isLoggedIn() {
		return state == State.LOGGED_IN;
	}
}
