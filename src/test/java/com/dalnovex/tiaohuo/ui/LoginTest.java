/*
 * Checks LoginActivity against the shop server through AppTestBase's login helper. A correct login
 * fills UserManager's user and finishes the screen, while a wrong password shows the server's
 * message as a toast. A first login also sets the JPush alias and sends an IM login, which
 * ImLogins catches. A remembered user is shown masked, with a popup of saved accounts to pick or
 * delete, and empty fields are refused before any request is sent. The popup is reached through
 * the activity's private field "window" by reflection.
 */
package com.dalnovex.tiaohuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.AllUser;

import com.dalnovex.tiaohuo.AppTestBase;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.model.User;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void logInFillsTheUser() {
		// The helper returns the activity; it finishing means the login succeeded.
		LoginActivity login = login("13800000000", "123456");
		assertTrue(login.isFinishing());
		User user = UserManager.get();
		assertEquals("张三", user.getName());
		assertEquals(1000.0, user.getBalance(), 0);
		assertEquals("普通会员", user.getMemberRank().getName());
		assertEquals("100000007", user.getTenantId());
		assertTrue(login.isLogin());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity login = login("13800000000", "654321");
		assertFalse(login.isFinishing());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isLogin());
	}

	@Test
	public void firstLoginSetsAliasAndLogsTheNewUserIntoIm() throws Exception {
		// try-with-resources makes ImLogins put back ImTransport's old host and port even when an
		// assertion fails.
		try (ImLogins im = new ImLogins()) {
			login("13800000000", "123456");
			assertEquals("13800000000", JPushInterface.getAlias());
			// next() waits up to 5 s for the cmd 1 frame the app sends.
			JsonObject body = im.next();
			assertEquals("13800000000", body.get("username").getAsString());
			// The IM password is a fixed value, not the account password 123456.
			assertEquals("CHAT_PASSWORD", body.get("password").getAsString());
		}
	}

	@Test
	public void rememberedUserShowsMaskedAndSavedAccountsSelectAndDelete() throws Exception {
		login("13800000000", "123456");
		// A new LoginActivity after a successful login starts with the remembered user.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The middle four digits are masked: 13800000000 becomes 138****0000.
		assertEquals("138****0000", ((TextView) login.findViewById(R.id.login_usernameTv)).getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.login_usernameLl).getVisibility());
		TextView left = (TextView) login.findViewById(R.id.login_leftBtn);
		assertEquals("切换用户", left.getText().toString());
		// Switching user shows the name field and turns the left button into the register button.
		left.performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_usernameLl).getVisibility());
		assertEquals("注册", left.getText().toString());
		EditText name = (EditText) login.findViewById(R.id.login_usernameEt);
		// The name is cleared so the test can see that picking from the list is what fills it.
		name.setText("");
		login.findViewById(R.id.login_downIv).performClick();
		View row = accountRow(login);
		TextView account = (TextView) row.findViewById(R.id.item_listview);
		assertEquals("13800000000", account.getText().toString());
		account.performClick();
		assertEquals("13800000000", name.getText().toString());
		assertFalse(popup(login).isShowing());
		login.findViewById(R.id.login_downIv).performClick();
		// Deleting the only saved account empties AllUser and clears the current username, and the
		// popup closes.
		accountRow(login).findViewById(R.id.item_listview_del).performClick();
		assertTrue(AllUser.getUsers().isEmpty());
		assertEquals(null, UserManager.get().getUsername());
		assertFalse(popup(login).isShowing());
	}

	@Test
	public void emptyFieldsAskBeforeAnyRequest() {
		LoginActivity login = login("", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.login_usernameEt)).setText("13800000000");
		((EditText) login.findViewById(R.id.login_passwordEt)).setText("");
		login.findViewById(R.id.login_loginBtn).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// No sso/auth-get.jhtml hit was recorded, so both checks run before any request.
		assertFalse(shop.hits.containsKey("sso/auth-get.jhtml"));
	}

	private static PopupWindow popup(LoginActivity login) throws Exception {
		// getDeclaredField throws NoSuchFieldException if the activity's field is renamed.
		Field window = LoginActivity.class.getDeclaredField("window");
		window.setAccessible(true);
		return (PopupWindow) window.get(login);
	}

	private static View accountRow(LoginActivity login) throws Exception {
		PopupWindow window = popup(login);
		assertTrue(window.isShowing());
		ListView list = (ListView) window.getContentView();
		// populateItems lays out the rows, so getChildAt(0) returns a view.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		return list.getChildAt(0);
	}
}
