package cn.jpush.im.android.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.im.ImTransport;
import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.callback.CreateGroupCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.helpers.IMReceiver;
import cn.jpush.im.android.helpers.RequestRegistry;
import cn.jpush.im.android.request.AddMembersRequest;
import cn.jpush.im.android.request.GroupMessageRequest;
import cn.jpush.im.android.request.RemoveMembersRequest;
import cn.jpush.im.android.request.SingleMessageRequest;
import cn.jpush.im.android.tasks.AbstractTask;
import cn.jpush.im.android.tasks.LogoutTask;
import cn.jpush.im.android.tasks.UpdateUserInfoTask;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.MediaUploader;
import cn.jpush.im.android.utils.MessageParser;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.proto.common.imcommands.CreateGroupRequest;
import cn.jpush.proto.common.imcommands.DeleteGroupRequest;
import cn.jpush.proto.common.imcommands.ImRequest;
import cn.jpush.proto.common.imcommands.LoginRequest;
import cn.jpush.proto.common.imcommands.UpdateGroupInfoRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Public entry of the IM client: session, user profile, conversations, messages and groups.
 * Results of server calls arrive through the callbacks; pushed messages and group changes are
 * posted on {@link EventBus#getDefault()} (MessageEvent, GroupMember*Event).
 */
public class JMessageClient {

	/** Target id of the conversation on screen; its messages are not counted as unread. */
	public static String chattingTarget;

	private static int notificationMode;
	private static IMReceiver receiver;

	/** Keeps the application context and starts listening for IM responses. */
	public static synchronized void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		AppContextHolder.appContext = app;
		ImTransport.init(app);
		if (receiver == null) {
			receiver = new IMReceiver();
			IntentFilter filter = new IntentFilter(ImTransport.ACTION_IM_RESPONSE);
			if (Build.VERSION.SDK_INT >= 33) {
				app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				app.registerReceiver(receiver, filter);
			}
		}
	}

	public static void setNotificationMode(int mode) {
		notificationMode = mode;
	}

	// ---------------------------------------------------------------- session

	/**
	 * Logs in over the IM connection. On success the session is stored, the user's database is
	 * opened and the SDK state is reported to the server before the callback runs.
	 */
	public static void login(String username, String password, final BasicCallback callback) {
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			ClientUtils.dispatch(callback, 871301, "invalid username or password");
			return;
		}
		BasicCallback wrapper = new BasicCallback(callback == null || callback.isRunInUIThread()) {
			@Override
			public void gotResult(int responseCode, String responseMessage) {
				if (responseCode == 0) {
					RequestRegistry.send(new ImRequest(2, null));
				}
				if (callback != null) {
					callback.gotResult(responseCode, responseMessage);
				}
			}
		};
		final LoginRequest request = new LoginRequest(username, password, wrapper);
		// queued behind a pending logout, so that one cannot clear the new session
		AbstractTask.enqueue(new Runnable() {
			public void run() {
				RequestRegistry.send(request);
			}
		});
	}

	/** Ends the session on the server, clears it locally and closes the IM connection. */
	public static void logout() {
		long uid = SessionInfo.getUserId();
		if (uid != 0) {
			new LogoutTask(String.valueOf(uid)).execute();
		}
		chattingTarget = null;
		ImTransport.close();
	}

	// ---------------------------------------------------------------- users

	private static boolean isLogin() {
		return SessionInfo.getUserId() != 0;
	}

	/** Profile of the logged-in user; before it is fetched, one holding just uid and username. */
	public static UserInfo getMyInfo() {
		long uid = SessionInfo.getUserId();
		if (uid == 0) {
			return null;
		}
		UserInfo info = UserInfo.queryInfo(uid);
		if (info == null) {
			info = new UserInfo();
			info.setUserID(uid);
			info.setUserName(SessionInfo.getUserName());
		}
		return info;
	}

	/** Sends one profile field of info to the server and, once accepted, stores it locally. */
	public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
		if (field == null || info == null || !isLogin()) {
			ClientUtils.dispatch(callback, 871300, "invalid parameters or not logged in");
			return;
		}
		String value;
		switch (field) {
		case nickname:
			value = info.getNickname();
			break;
		case birthday:
			value = info.getBirthday() > 0 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(info.getBirthday())) : "";
			break;
		case signature:
			value = info.getSignature();
			break;
		case gender:
			value = info.getGenderString();
			break;
		default:
			value = info.getRegion();
			break;
		}
		new UpdateUserInfoTask(field.toString(), value, null, callback).execute();
	}

	/** Uploads the avatar image, then sets it as the user's avatar; the file stays the local copy. */
	public static void updateUserAvatar(final File avatar, final BasicCallback callback) {
		if (avatar == null || !avatar.isFile() || !isLogin()) {
			ClientUtils.dispatch(callback, 871300, "invalid avatar file or not logged in");
			return;
		}
		new MediaUploader().uploadFile(avatar, new MediaUploader.UploadCallback(false) {
			@Override
			public void gotResult(int status, String desc, String mediaId) {
				if (status == 0) {
					new UpdateUserInfoTask(UserInfo.KEY_AVATAR, mediaId, avatar.getAbsolutePath(), callback).execute();
				} else {
					ClientUtils.dispatch(callback, status, desc);
				}
			}
		});
	}

	// ---------------------------------------------------------------- conversations

	public static Conversation getConversation(ConversationType type, String targetId) {
		return Conversation.query(type, targetId);
	}

	public static List<Conversation> getConversationList() {
		return Conversation.queryAll();
	}

	// ---------------------------------------------------------------- messages

	public static Message createSingleTextMessage(String username, String text) {
		Conversation conv = Conversation.createConversation(ConversationType.single, username);
		return conv == null ? null : conv.createSendMessage(new TextContent(text));
	}

	/**
	 * Sends a stored outgoing message. Media content is uploaded first. The result reaches the
	 * callback set with Message.setOnSendCompleteCallback.
	 */
	public static void sendMessage(final Message message) {
		if (message == null) {
			return;
		}
		Conversation conv = getConversation(message.getTargetType(), message.getTargetID());
		if (conv == null) {
			ClientUtils.notifySendResult(message.getTargetID(), message.getId(), 871300, "conversation not found");
			return;
		}
		conv.updataMessageStatus(message, MessageStatus.send_going);
		if (message.getContent() instanceof MediaContent && !((MediaContent) message.getContent()).isFileUploaded()) {
			new MediaUploader().upload(message, new BasicCallback(false) {
				@Override
				public void gotResult(int responseCode, String responseMessage) {
					if (responseCode == 0) {
						sendRequest(message);
					} else {
						ClientUtils.notifySendResult(message.getTargetID(), message.getId(), responseCode, responseMessage);
					}
				}
			});
		} else {
			sendRequest(message);
		}
	}

	private static void sendRequest(Message message) {
		String json = MessageParser.toJsonString(message);
		if (message.getTargetType() == ConversationType.group) {
			RequestRegistry.send(new GroupMessageRequest(json, message.getId()));
		} else {
			RequestRegistry.send(new SingleMessageRequest(json, message.getId()));
		}
	}

	// ---------------------------------------------------------------- groups

	public static void createGroup(String groupName, String groupDesc, CreateGroupCallback callback) {
		RequestRegistry.send(new CreateGroupRequest(groupName, groupDesc, 200, 0, callback));
	}

	public static void addGroupMembers(long groupId, List<String> usernames, BasicCallback callback) {
		RequestRegistry.send(new AddMembersRequest(groupId, usernames, callback));
	}

	public static void removeGroupMembers(long groupId, List<String> usernames, BasicCallback callback) {
		RequestRegistry.send(new RemoveMembersRequest(groupId, usernames, callback));
	}

	public static void exitGroup(long groupId, BasicCallback callback) {
		RequestRegistry.send(new DeleteGroupRequest(groupId, callback));
	}

	public static void updateGroupName(long groupId, String name, BasicCallback callback) {
		GroupInfo info = GroupInfo.queryInfo(groupId);
		RequestRegistry.send(new UpdateGroupInfoRequest(groupId, name, info == null ? "" : info.getGroupDescription(), callback));
	}

}
