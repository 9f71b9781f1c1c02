package com.dalnovex.tiaohuo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.ui.fragment.MineFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Money screens as the member reaches them from the Mine tab. */
public abstract class MoneyTestBase extends AppTestBase {
	protected HomeActivity home;

	/** Logs in, opens the Mine tab and taps one of its rows; returns the screen it opens. */
	protected <T extends Activity> T fromMine(int rowId, Class<T> type) {
		login("13800000000", "123456");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.linear_five).performClick();
		waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag(MineFragment.TAG) != null);
		home.findViewById(rowId).performClick();
		return next(home, type);
	}

	/** Gives `from` the result of the activity it started for a result, as the system does. */
	protected static void returnResult(Activity from, Activity started) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		ShadowActivity child = shadowOf(started);
		shadowOf(from).receiveResult(request.intent, child.getResultCode(), child.getResultIntent());
	}

	/** Brings up the activity `from` started for a result. */
	protected static <T extends Activity> T nextForResult(Activity from, Class<T> type) {
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitUntil(() -> (started[0] = shadowOf(from).peekNextStartedActivityForResult()) != null);
		return Robolectric.buildActivity(type, started[0].intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	protected JsonArray shopList(String key) {
		return shop.data.getAsJsonObject(key).getAsJsonArray("13800000000");
	}

	protected JsonObject shopUser() {
		return shop.users().getAsJsonObject("13800000000");
	}

	protected static void installPayPlugin() {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.unionpay.uppay";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
	}
}
