/*
 * Logs the current user out over HTTP and, on success, clears the local session state. doExecute
 * builds an auth string with Hasher.sign from the session user id and key. It then posts an empty
 * body to the logout URL plus the constructor's userId. It returns that response, the response
 * carried by a ServerException, or null after a NetworkException. doPostExecute acts only on a
 * non-null response that handleErrorCode leaves unhandled and whose code is 200. In that case it
 * clears the user, blanks the session key and resets SDK state.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.UserInfo;
import cn.jpush.im.android.common.SdkStateManager;
import cn.jpush.im.android.common.resp.NetworkException;
import cn.jpush.im.android.common.resp.ResponseWrapper;
import cn.jpush.im.android.common.resp.ServerException;
import cn.jpush.im.android.utils.Hasher;

public class LogoutTask extends AbstractTask {
    
    private String userId;

    public LogoutTask(String userId) {
        super(null, false);
        this.userId = userId;
    }
    
    @Override
    protected ResponseWrapper doExecute() throws Exception {
        String auth = Hasher.sign(String.valueOf(SessionInfo.getUserId()), SessionInfo.getSessionKey());
        
        ResponseWrapper result = null;
        try {
            result = mHttpClient.post(USER_LOGOUT_URL + userId, "", auth);
            new StringBuilder().append("Request success, response : ").append(result.content);
            Logger2.flush();
        } catch (ServerException e) {
            result = e.getResponse();
        } catch (NetworkException e) {
            // no response on network failure
        }
        return result;
    }

    @Override
    protected void doPostExecute(ResponseWrapper response) throws Exception {
        if (response != null) {
            new StringBuilder().append("get response : code = ").append(response.code)
                    .append(" content = ").append(response.content);
            Logger2.flush();

            if (!handleErrorCode(response)) {
                if (response.code == 200) {
                    clearCurrentUser();// 清除全局的用户信息
                    SessionInfo.setSessionKey(""); 
                    SdkStateManager.reset();// 重置客户端状态
                }
            }
        }
    }
    
    /**
     * UserInfo must be removed before the session user id is zeroed, because removal looks up that
     * id.
     */
    public void clearCurrentUser() {
        UserInfo.removeInfo(SessionInfo.getUserId());
        SessionInfo.setUserId(0);
        SessionInfo.setUserName(null);
        SessionInfo.setPassword(null);
    }

    public static final String USER_LOGOUT_URL = "https://sdk.im.example/user/logout/";
}
