/*
 * Applies a successful login response with code 0. The user id from the protocol and the username
 * and password from the original request are saved in SessionInfo. The per-user database is then
 * prepared, and the user's own info is refreshed from the server. On an error code nothing is
 * stored. The ResponseCallback chained by IMReceiver reports the result afterwards.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.proto.common.imcommands.ImProtocol;
import cn.jpush.proto.common.imcommands.LoginRequest;

import java.util.concurrent.Callable;

final class LoginResponseTask implements Callable<Object> {
	final ImProtocol imProtocol;
	final LoginRequest loginRequest;
	LoginResponseTask(ImProtocol imProtocol, LoginRequest loginRequest) {
		this.imProtocol = imProtocol;
		this.loginRequest = loginRequest;
	}

	@Override
	public final Object call() throws Exception {
        Logger2.log();

        int errCode = imProtocol.getResponse().getCode();
        Logger2.log();
        // update user's info
        if (errCode == 0) {
            String username = loginRequest.getUsername();
            String password = loginRequest.getPassword();

            StringBuilder log = new StringBuilder();
            log.append("login: userName = ").append(username).append(" password = ").append(password).append(" userID = ")
            .append(imProtocol.getUserId());
            Logger2.log();

            // The stored user id is what IMReceiver later compares with each group event's sender
            // to skip events sent by this user.
            SessionInfo.setUserId(imProtocol.getUserId());
            SessionInfo.setUserName(username);
            SessionInfo.setPassword(password);
            DatabaseHelper.initForUser(imProtocol.getUserId());

            //update myself user Info
            new GetUserInfoTask(imProtocol.getUserId(), null, true, false).execute();
        } else {
            Logger2.log();
        }
        return null;
    }
}
