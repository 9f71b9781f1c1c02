/*
 * Checks the update prompt shown when HomeActivity starts and when the Mine tab's check-update row
 * is tapped, with the offered version and its log set through the umeng.update.version and
 * umeng.update.log system properties. noOffer clears both after each test so no later test sees an
 * offer.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AppTestBase;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Update check on Home start and from the Mine tab, against the update stand-in's setting. */
public class UpdateCheckTest extends AppTestBase {

	@After
	public void noOffer() {
		System.clearProperty("umeng.update.version");
		System.clearProperty("umeng.update.log");
	}

	private static void waitForDialog(String version) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title carries the offered version, which tells each check's dialog apart.
		assertEquals(version, shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
	}

	@Test
	public void homeOffersANewVersionAndMineChecksAgain() {
		// a fresh process: no listener, auto popup on
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		System.setProperty("umeng.update.version", "2.0");
		System.setProperty("umeng.update.log", "修复若干问题");
		HomeActivity home = startHome().get();
		waitForDialog("2.0");
		assertEquals("修复若干问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MineTest.openMine(home);
		System.setProperty("umeng.update.version", "1.0"); // the installed version
		home.findViewById(R.id.menmber_check_update).performClick();
		// An offered version equal to the installed one gives a toast instead of a dialog.
		waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("umeng.update.version", "2.1");
		home.findViewById(R.id.menmber_check_update).performClick();
		waitForDialog("2.1");
		// At least two dialogs: the offer at start-up and the one from the manual check.
		assertTrue(ShadowAlertDialog.getShownDialogs().size() >= 2);
	}
}
