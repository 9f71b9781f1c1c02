/*
 * Receives broadcast responses for the IM layer and turns each one into background work. A single
 * onReceive call handles one of three intent kinds, checked in order: a request timeout, a
 * push-login time report, or a serialized server response. Responses to the app's own requests are
 * matched by request id to the pending ImRequest in RequestRegistry and dispatched by command code
 * to a task. Most are followed by a continuation that notifies the caller and removes the registry
 * entry. Server-initiated chat syncs and group events are deduplicated through static id lists,
 * and member changes go through the synchronized handleMember methods.
 */
package cn.jpush.im.android.helpers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.util.Logger2;
import cn.jpush.android.util.StringUtils;
import cn.jpush.im.android.AppContextHolder;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.GroupMemberAddedEvent;
import cn.jpush.im.android.api.event.GroupMemberExitEvent;
import cn.jpush.im.android.api.event.GroupMemberRemovedEvent;
import cn.jpush.im.android.bolts.Continuation;
import cn.jpush.im.android.bolts.Task;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.request.GroupMessageRequest;
import cn.jpush.im.android.request.SingleMessageRequest;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.utils.ClientUtils;
import cn.jpush.im.android.utils.JsonConverter;
import cn.jpush.im.android.utils.MessageParser;
import cn.jpush.im.api.BasicCallback;
import cn.jpush.im.proto.MessageProtos;
import cn.jpush.proto.common.commands.ImResponse;
import cn.jpush.proto.common.commands.JResponse;
import cn.jpush.proto.common.commands.ResponseParser;
import cn.jpush.proto.common.imcommands.ImProtocol;
import cn.jpush.proto.common.imcommands.ImRequest;
import cn.jpush.proto.common.imcommands.LoginRequest;
import cn.jpush.proto.common.imcommands.UpdateGroupInfoRequest;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class IMReceiver extends BroadcastReceiver {
	static final String TAG = IMReceiver.class.getSimpleName();
	/**
	 * Holds ids of chat messages already seen and is shared with ChatMsgSyncTask. Being static, it
	 * lasts as long as the class is loaded and is checked on every sync.
	 */
	static List<Long> receivedMsgIds = new ArrayList<Long>();
	/**
	 * Holds ids of group events already dispatched and is used only here to drop repeats.
	 */
	private static List<Long> receivedEventIds = new ArrayList<Long>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // When no app context is held yet, the client is initialised from the receiving context
        // before anything else uses it.
        if (AppContextHolder.appContext == null) {
            Logger2.log();
            JMessageClient.init(context);
        }

        String action = intent.getAction();
        if (action == null) {
            Logger2.log();
            return;
        } else {
            Logger2.log();
            // Only the IM_RESPONSE action is handled. Other actions and a missing action return
            // without doing any work.
            if (action.equals("cn.jpush.im.android.action.IM_RESPONSE") == false) {
                return;
            }
        }

        // 处理超时
        if (intent.getBooleanExtra("im_timeout", false)) {
            int command = intent.getIntExtra("im_cmd", 0);
            long requestId = intent.getLongExtra("rid", 0);

            ImRequest request = RequestRegistry.requests.get(requestId);
            // An id with no registered request, for example one already answered and removed, is
            // ignored.
            if (request == null) {
                Logger2.log();
                return;
            }

            Executor executor = null;
            // A callback chooses its thread through isRunInUIThread. A request without a callback
            // defaults to the UI executor.
            if (request.getCallback() != null) {
                executor = (request.getCallback().isRunInUIThread()) ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR;
            } else {
                executor = Task.UI_THREAD_EXECUTOR;
            }

            switch (command) {
                // Commands 1, 2 and 9 to 12 all report a plain timeout to the request's callback.
                case 1:
                case 2:
                case 9:
                case 10:
                case 11:
                case 12:
                	Task.callAsync(new RequestTimeoutTask(this, request), executor);
                    break;
                case 3:
                	// For a single-chat send, the message is rebuilt from the request content so
                	// it can be marked send_fail and reported by target and message id.
                	SingleMessageRequest singleRequest = (SingleMessageRequest)request;
                    Message singleMsg = MessageParser.parseMessage(singleRequest.getContent(), singleRequest.getMsgId(), MessageDirect.send, -1L);
                    // none once the user has logged out: no conversation holds it, nothing to mark or tell
                    if (singleMsg == null) {
                        break;
                    }
                    Conversation singleCvs = JMessageClient.getConversation(ConversationType.single, singleMsg.getTargetID());
                    // A missing conversation only skips the status update, and the timeout is
                    // still reported to listeners.
                    if (singleCvs != null) {
                        singleCvs.updataMessageStatus(singleMsg, MessageStatus.send_fail);
                    }
                    ClientUtils.notifySendResult(singleMsg.getTargetID(), singleMsg.getId(), 871201, "request timeout");
                    break;
                case 4:
                	// Handled the same way as command 3, but for group conversations.
                	GroupMessageRequest groupRequest = (GroupMessageRequest)request;
                    Message groupMsg = MessageParser.parseMessage(groupRequest.getContent(), groupRequest.getMsgId(), MessageDirect.send, -1L);
                    // none once the user has logged out: no conversation holds it, nothing to mark or tell
                    if (groupMsg == null) {
                        break;
                    }
                    Conversation groupCvs = JMessageClient.getConversation(ConversationType.group, groupMsg.getTargetID());
                    if (groupCvs != null) {
                        groupCvs.updataMessageStatus(groupMsg, MessageStatus.send_fail);
                    }
                    ClientUtils.notifySendResult(groupMsg.getTargetID(), groupMsg.getId(), 871201, "request timeout");
                    break;
                case 8:
                	// Create-group timeouts get their own task because that callback expects a
                	// result with an id.
                	Task.callAsync(new CreateGroupTimeoutTask(this, request), executor);
                    break;
                default:
                    break;
            }

            // The entry is removed for every command, handled or not, so a later response with the
            // same id finds no pending request.
            RequestRegistry.requests.remove(requestId);
            return;
        }

        // A push-login time report is a JSON object whose two times are stored in SessionInfo.
        // Nothing else happens for this intent.
        String eventData = intent.getStringExtra("push_to_im_data");
        if (StringUtils.isEmpty(eventData) == false) {
            Logger2.log();
            LoginTime loginTime = JsonConverter.fromJson(eventData, new TypeToken<LoginTime>(){});
            SessionInfo.setPushLoginLocalTime(loginTime.localTime);
            SessionInfo.setPushLoginServerTime(loginTime.serverTime);
            return;
        }

        // Otherwise the intent is taken to carry a serialized server response to parse.
        byte[] recvData = intent.getByteArrayExtra("im_response");
        StringBuilder log = new StringBuilder().append("recvData:").append(recvData);
        Logger2.log();

        JResponse response = ResponseParser.parse(recvData);
        log = new StringBuilder().append("response:").append(response.toString());
        Logger2.log();

        // A non-zero code ends handling here, and the pending request stays in RequestRegistry.
        if (response.code != 0) {
        	log = new StringBuilder().append("jpush response return error! code = ").append(response.code);
            Logger2.log();
            return;
        }

        final long requestId = response.getHead().getRid();
        // A successful response is treated as an ImResponse, whose protocol carries the command
        // code, the server result and the entity.
        final ImProtocol imProtocol = ((ImResponse) response).getProtocol();
        log = new StringBuilder().append("imProtocol:").append(imProtocol.toString());
        Logger2.log();

        final int commandcode = imProtocol.getCommand();
        Logger2.log();

        // The request may be null. Commands 13 and 14 are handled without a request, and every
        // other command needs one.
        final ImRequest request = RequestRegistry.requests.get(requestId);
        log = new StringBuilder().append("after get request! request = ").append(request);
        Logger2.log();

        // Command 14 is a chat sync and 13 a group event. Both run only while the
        // OnReceiveBroadcast switch is enabled.
        if (commandcode == 14 && ClientUtils.isEnabled("OnReceiveBroadcast")) {
            Task.callAsync(new ChatMsgSyncTask(imProtocol, context));
        } else if (commandcode == 13 && ClientUtils.isEnabled("OnReceiveBroadcast")) {
            // group event
            MessageProtos.EventNotification event = (MessageProtos.EventNotification) imProtocol.getEntity();
            long fromUserid = event.getFromUid();
            if (fromUserid == SessionInfo.getUserId()) {
                Logger2.log();
                // 不处理自己通知自己的命令
            } else {
                long eventid = event.getEventId();
                Logger2.log(TAG, " eventID = " + eventid);
                // The event id is recorded before the task runs, so a repeat that arrives while
                // the first is still processing is also dropped.
                if (receivedEventIds.contains(eventid)) {
                    log = new StringBuilder().append("received a duplicate eventID from server , abort it!eventID = ").append(eventid);
                    Logger2.log();
                } else {
                    receivedEventIds.add(eventid);
                    Task.callAsync(new GroupEventTask(event));
                }
            }
        } else if ((14 == commandcode || 13 == commandcode)
                && ClientUtils.isEnabled("OnReceiveBroadcast") == false) {
            Logger2.log();
        } else if ((request != null) || (commandcode == 14 || commandcode == 13)) {
        	final Executor executor;
        	// The executor is chosen as for timeouts: the callback's thread preference, or else
        	// the UI thread.
        	if (request != null && request.getCallback() != null) {
        		executor = request.getCallback().isRunInUIThread() ? Task.UI_THREAD_EXECUTOR : Task.BACKGROUND_EXECUTOR;
        	} else {
        		executor = Task.UI_THREAD_EXECUTOR;
        	}

            switch (commandcode) {
            case 1: {
                final LoginRequest loginRequest = (LoginRequest) request;
                Logger2.log();
                // Each response task updates local state first. The chained continuation then
                // notifies the caller on the chosen executor and removes the registry entry.
                Task.callAsync(new LoginResponseTask(imProtocol, loginRequest))
                .continueWith(new ResponseCallback(requestId, loginRequest.getCallback(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText()), executor);
                break;
            }
            case 2: {
            	// Command 2 runs SdkStateTask alone, with no callback continuation.
            	Task.callAsync(new SdkStateTask(imProtocol));
                break;
            }
            case 3: {
                log = new StringBuilder().append("[send message got response] start handle rid = ").append(requestId).append(" timestamp = ")
                        .append(System.currentTimeMillis());
                Logger2.log();
                MessageProtos.SingleMsg singleMsgRequest = (MessageProtos.SingleMsg) imProtocol.getEntity();
                MessageProtos.MessageContent singleMsgContent = singleMsgRequest.getContent();
                log = new StringBuilder().append("singleMsgContent:").append(singleMsgContent.getBody());
                Logger2.log();

                // Send results for single and group messages both go through handleSendResponse,
                // which also removes the request.
                handleSendResponse(requestId, ConversationType.single, request, imProtocol);
                break;
            }
            case 4: {
                MessageProtos.GroupMsg groupMsgRequest = (MessageProtos.GroupMsg) imProtocol.getEntity();
                MessageProtos.MessageContent groupMsgContent = groupMsgRequest.getContent();
                log = new StringBuilder().append("groupMsgContent:").append(groupMsgContent.getBody());
                Logger2.log();

                handleSendResponse(requestId, ConversationType.group, request, imProtocol);
                break;
            }
            case 8: {
                final cn.jpush.proto.common.imcommands.CreateGroupRequest createGroupRequest = (cn.jpush.proto.common.imcommands.CreateGroupRequest) request;
                Task.callAsync(new CreateGroupTask(imProtocol, createGroupRequest))
                .continueWith(new CreateGroupContinuation(requestId, imProtocol), executor);
                break;
            }
            case 9: {
                final cn.jpush.proto.common.imcommands.DeleteGroupRequest deleteGroupRequest = (cn.jpush.proto.common.imcommands.DeleteGroupRequest) request;
                Task.callAsync(new DeleteGroupTask(imProtocol, deleteGroupRequest))
                .continueWith(new ResponseCallback(requestId, deleteGroupRequest.getCallback(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText()), executor);
            	break;
            }
            case 10: {
            	final cn.jpush.im.android.request.AddMembersRequest addMembersRequest = (cn.jpush.im.android.request.AddMembersRequest) request;
                Task.callAsync(new AddMembersTask(imProtocol, addMembersRequest))
                .continueWith(new ResponseCallback(requestId, addMembersRequest.getCallback(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText()), executor);
                break;
            }
            case 11: {
            	final cn.jpush.im.android.request.RemoveMembersRequest removeMembersRequest = (cn.jpush.im.android.request.RemoveMembersRequest) request;
                Task.callAsync(new RemoveMembersTask(imProtocol, removeMembersRequest))
                .continueWith(new ResponseCallback(requestId, removeMembersRequest.getCallback(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText()), executor);
                break;
            }
            case 12: {
                final UpdateGroupInfoRequest updateGroupRequest = (UpdateGroupInfoRequest) request;
                Task.callAsync(new UpdateGroupInfoTask(imProtocol, updateGroupRequest))
                .continueWith(new ResponseCallback(requestId, updateGroupRequest.getCallback(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText()), executor);
            	break;
            }
            default: {
                break;
            }
            }
        } else {
            Logger2.log();
        }
        
    }

	/**
	 * Rebuilds the sent message from the original request. It marks the message send_success when
	 * the server code is 0 and send_fail otherwise. A continuation then reports the result by
	 * target and message id and removes the request from RequestRegistry.
	 */
	private static void handleSendResponse(final long requestId, final ConversationType type, final ImRequest request, final ImProtocol imProtocol) {
		Task.callAsync(new Callable<Message>() {
			@Override
			public Message call() throws Exception {
                Message message = null;
				switch (type) {
				case single:
	                SingleMessageRequest singleRequest = (SingleMessageRequest)request;
	                message = MessageParser.parseMessage(singleRequest.getContent(), singleRequest.getMsgId(), MessageDirect.send, -1L);
					break;
				case group:
					GroupMessageRequest groupRequest = (GroupMessageRequest)request;
	                message = MessageParser.parseMessage(groupRequest.getContent(), groupRequest.getMsgId(), MessageDirect.send, -1L);
					break;
				default:
					break;
				}
                // Parsing yields no message for other conversation types, and then no conversation
                // is looked up.
                Conversation conversation = message == null ? null : JMessageClient.getConversation(message.getTargetType(), message.getTargetID());
                // none once the user has logged out (and then no message either): nothing to mark
                if (conversation == null) {
                    return message;
                }

                // 0表示发送成功
                if (imProtocol.getResponse().getCode() == 0) {
                    if (conversation != null && message != null) {
                        conversation.updataMessageStatus(message, MessageStatus.send_success);
                    } else {
                        conversation.updataMessageStatus(message, MessageStatus.send_fail);
                    }
                } else {
                    conversation.updataMessageStatus(message, MessageStatus.send_fail);
                    Logger2.log();
                }
                
                return message;
			}
		}).continueWith(new Continuation<Message, Object>() {
			@Override
			public Object then(Task<Message> task) throws Exception {
                // When there is no message there is nothing to report, but the request is still
                // removed.
                if (task.getResult() != null) {
                    ClientUtils.notifySendResult(task.getResult().getTargetID(), task.getResult().getId(), imProtocol.getResponse().getCode(), imProtocol.getResponse().getMessage().toText());
                }
                RequestRegistry.requests.remove(requestId);
				return null;
			}
		});
	}

    /**
     * When the group's owner is among the leavers, the stored member list is cleared and the exit
     * event carries true. Otherwise only the leavers are removed from the stored list. In both
     * cases the event is posted only if the database update succeeded. All three handlers are
     * static synchronized, so they lock the same class object and one member-list read-and-write
     * finishes before the next starts.
     */
    static synchronized void handleMemberExit(long groupId, List<String> userNames) {
        String owner = GroupInfo.queryOwner(groupId);
        // For example, with owner alice, leavers [alice, bob] clear the list, while leavers [bob]
        // remove only bob.
        if (!TextUtils.isEmpty(owner) && userNames.contains(owner)) {
            // the owner left, so the member list is cleared
            ContentValues cv = new ContentValues();
            cv.put("group_members", "");
            if (GroupInfo.updateValues(groupId, cv)) {
                GroupMemberExitEvent exitEvent = new GroupMemberExitEvent(groupId, userNames, true);
                EventBus.getDefault().post(exitEvent);
            }
        } else {
            List<String> members = GroupInfo.queryMembers(groupId);
            // A group with no stored list is left alone, and no event is posted.
            if (members != null) {
                members.removeAll(userNames);
                ContentValues cv = new ContentValues();
                cv.put("group_members", JsonConverter.toJson(members));
                if (GroupInfo.updateValues(groupId, cv)) {
                    GroupMemberExitEvent exitEvent = new GroupMemberExitEvent(groupId, userNames, false);
                    EventBus.getDefault().post(exitEvent);
                }
            }
        }
    }

    /**
     * Removes the given users from the stored member list and posts GroupMemberRemovedEvent only
     * when the update succeeds. Nothing happens for a group with no stored list.
     */
    static synchronized void handleMemberRemoved(long groupId, List<String> userNames) {
        List<String> members = GroupInfo.queryMembers(groupId);
        if (members != null) {
            members.removeAll(userNames);
            ContentValues cv = new ContentValues();
            cv.put("group_members", JsonConverter.toJson(members));
            if (GroupInfo.updateValues(groupId, cv)) {
                GroupMemberRemovedEvent removedEvent = new GroupMemberRemovedEvent(groupId, userNames);
                EventBus.getDefault().post(removedEvent);
            }
        }
    }

    static synchronized void handleMemberAdded(long groupId, List<String> userNames) {
        String myUserName = SessionInfo.getUserName();
        if (myUserName != null && userNames.contains(myUserName)) {
            // we were added ourselves, so the full member list is fetched
            Logger2.log();
            new GetGroupMembersTask(groupId, null, false).execute();
        }
        // The merge below still runs after the fetch is started. The set removes duplicates, so
        // stored [a] plus added [a, b] is saved as {a, b}.
        List<String> members = GroupInfo.queryMembers(groupId);
        if (members != null) {
            members.addAll(userNames);
            Set<String> memberSet = new HashSet<String>();
            memberSet.addAll(members);
            ContentValues cv = new ContentValues();
            cv.put("group_members", JsonConverter.toJson(memberSet));
            if (GroupInfo.updateValues(groupId, cv)) {
                GroupMemberAddedEvent addedEvent = new GroupMemberAddedEvent(groupId, userNames);
                EventBus.getDefault().post(addedEvent);
            }
        }
    }


    /**
     * Gson target for the push-login time JSON. The SerializedName values are the keys read from
     * the push_to_im_data extra.
     */
    static final class LoginTime {
        @SerializedName(value = "push_login_local_time")
        public long localTime;
        @SerializedName(value = "push_login_server_time")
        public long serverTime;
    }

    /**
     * Continuation that reports a plain result to a BasicCallback. It uses the code and message
     * captured when the response arrived rather than anything from the finished task, then removes
     * the request from RequestRegistry.
     */
    private final static class ResponseCallback implements Continuation<Object, Object> {
        private long requestId;
        private BasicCallback callback;
        private int responseCode;
        private String errorMessage;

        public ResponseCallback(long requestId, BasicCallback callback, int responseCode, String errorMessage) {
            this.requestId = requestId;
            this.callback = callback;
            this.responseCode = responseCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public Object then(Task<Object> task) throws Exception {
            return notifyCallback();
        }
        
        private Void notifyCallback() throws Exception {
        	// A failing callback is caught and printed so the registry entry is still removed.
        	try {
        		if (this.callback != null) {
        			ClientUtils.notifyCallback(this.callback, this.responseCode, this.errorMessage, ClientUtils.ResultKind.PLAIN);
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

            RequestRegistry.requests.remove(this.requestId);
            return null;
        }
    }

    /**
     * Finishes an incoming image or voice message after its download. Status 0 marks it
     * receive_success and any other status marks it receive_fail. In both cases
     * ConversationNotifyTask then announces it.
     */
    static final class MediaDownloadCallback extends DownloadCompletionCallback {
    	private Context context;
    	private Message message;
    	public MediaDownloadCallback(Context context, Message message) {
			super(false);
			this.context = context;
			this.message = message;
		}
    	
		@Override
		public final void onComplete(final int status, final String desc, final File file) {
	        String targetID = message.getTargetID();
	        Conversation conversation = JMessageClient.getConversation(message.getTargetType(), targetID);
	
	        if (status == 0) {
	            conversation.updataMessageStatus(message, MessageStatus.receive_success);
	        } else {
	            conversation.updataMessageStatus(message, MessageStatus.receive_fail);
	        }
	
	        Task.callAsync(new ConversationNotifyTask(conversation, message, this.context));
		}
    	
    }

}
