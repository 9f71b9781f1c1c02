/*
 * Login request: an ImRequest with command 1 that writes the username and password into the JSON
 * body. The base class's toFrame then wraps that body with rid, cmd and uid.
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Command 1: body {"username","password"}. */
public class LoginRequest extends ImRequest {
	private final String username;
	private final String password;

	public LoginRequest(String username, String password, BasicCallback callback) {
		super(1, callback);
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected void fillBody(JsonObject body) {
		body.addProperty("username", username);
		body.addProperty("password", password);
	}
}
