/*
 * Tests ChangeSystemActivity, which shows the main and uic server URLs and the cookie domain and
 * applies them at once. A second ShopServer, started from the same stub data, shows by its hit
 * counts that a login after the change goes to the new address. The settings are saved to the
 * userInfo SharedPreferences file, and the default button resets them. The second test shows that
 * EnvironmentManager empties that same file on clear, and also when it is created with a different
 * version.
 */
package com.dalnovex.tiaohuo.ui;

import static com.dalnovex.tiaohuo.ui.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.EnvironmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ShopServer;

/** ChangeSystemActivity (orphan) shows, applies and saves the server settings, or restores the defaults. */
public class ChangeSystemTest extends AppTestBase {

	private static String text(ChangeSystemActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void changeAppliesAndSavesDefaultRestores() throws Exception {
		// The second server serves the same stub data, so logging in works against either one and
		// only the hit counts tell them apart.
		ShopServer other = new ShopServer(0, "stubs/standin/shop.json");
		other.start();
		try {
			ChangeSystemActivity a = Robolectric.buildActivity(ChangeSystemActivity.class).setup().get();
			assertEquals(shop.baseUrl(), text(a, R.id.edt_main));
			assertEquals(shop.baseUrl(), text(a, R.id.edt_uic));
			assertEquals("127.0.0.1", text(a, R.id.edt_domain));
			type(a, R.id.edt_main, other.baseUrl());
			type(a, R.id.edt_uic, other.baseUrl());
			type(a, R.id.edt_domain, "localhost");
			a.findViewById(R.id.btn_change).performClick();
			// Applying updates Configs at once, with no restart.
			assertEquals("localhost", Configs.domain);
			SharedPreferences saved = a.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			assertEquals(other.baseUrl(), saved.getString("main", ""));
			assertEquals(other.baseUrl(), saved.getString("uic", ""));
			assertEquals("localhost", saved.getString("domain", ""));
			// The login reaches the new server once and the first server not at all, so the new
			// settings route the requests.
			assertTrue(login("13800000000", "123456").isFinishing());
			assertEquals(1, (int) other.hits.get("sso/user-login.jhtml"));
			assertFalse(shop.hits.containsKey("sso/user-login.jhtml"));
			a.findViewById(R.id.btn_default).performClick();
			assertEquals("http://127.0.0.1:8080/", Configs.host);
			assertEquals("http://127.0.0.1:8080/", text(a, R.id.edt_uic));
			assertEquals("127.0.0.1", saved.getString("domain", ""));
		} finally {
			// Stops the second server even when an assertion fails, so it does not outlive the
			// test.
			other.stop();
		}
	}

	@Test
	public void clearAndANewVersionEmptyTheSettingsFile() {
		// This is the same file the activity writes its settings to.
		SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		EnvironmentManager settings = new EnvironmentManager();
		EnvironmentManager.update("u", "m", "d");
		// clear removes every entry, including the three that update just wrote.
		settings.clear();
		assertEquals("{}", file.getAll().toString());
		EnvironmentManager.update("u", "m", "d");
		// Only a constructor runs here; an instance whose getVersion reports another version
		// leaves the file empty with no further call.
		new EnvironmentManager() {
			@Override
			protected String getVersion() {
				return "2.0";
			}
		};
		assertEquals("{}", file.getAll().toString());
	}
}
