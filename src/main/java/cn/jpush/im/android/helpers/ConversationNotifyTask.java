/*
 * Announces a newly received message. It refreshes the conversation's unread count and latest
 * message, then posts a MessageEvent on the EventBus. It also adds the message to the in-memory
 * UnreadCache unless its target is the one currently being chatted with. For a group whose info is
 * not stored locally, the same posting is done inside the GetGroupInfoTask callback instead of
 * directly.
 */
package cn.jpush.im.android.helpers;

import android.content.Context;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.common.UnreadCache;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;

import java.util.concurrent.Callable;

final class ConversationNotifyTask implements Callable<Object> {
	final Conversation conversation;
	final Message message;
	final Context context;
	ConversationNotifyTask(Conversation conversation, Message message, Context context) {
		this.conversation = conversation;
		this.message = message;
		this.context = context;
	}

	@Override
	public Object call() throws Exception {
		conversation.updateUnreadCntAndMsg();
        if (conversation.getType() == ConversationType.group) {
            // -1 only fills the variable. A non-numeric target id returns before it is ever used.
            long groupId = -1L;
            try {
                groupId = Long.parseLong(conversation.getTargetId());
            } catch (NumberFormatException e) {
                Logger2.logError(IMReceiver.TAG, "JMessage catch a number formate exception,,maybe your conversation's target_id is 'String' while conversation_type is 'group'.");
                // A group conversation whose target id is not a number posts no event and adds
                // nothing to the unread cache.
                return null;
            }
            // The local lookup decides the path: with stored info the event is posted directly
            // below, and without it the fetch runs first.
            if (GroupInfo.queryInfo(groupId) == null) { //本地不存在此groupInfo，要先从服务器获取
            	new GetGroupInfoTask(groupId, new GetGroupInfoCallback() {
        			
        			@Override
        			public void gotResult(int responseCode, String responseMessage,
        					GroupInfo groupInfo) {
        				 	// responseCode and groupInfo are not read here. The body repeats the
        				 	// direct path below however the fetch ended.
        				 	MessageEvent messageEvent = new MessageEvent(conversation.getType(), conversation.getTargetId(), message.getId());
        		            EventBus.getDefault().post(messageEvent);
        		            // 将未读数更新到内存
        		            if (!message.getTargetID().equals(JMessageClient.chattingTarget)) {
        		                int sessionKey = SessionInfo.getSessionKey();
        		                UnreadCache.getInstance(context).addMessage(sessionKey, message);
        		            }
        			}
        		}, false).execute();
                // Returning here leaves the posting to the callback, so the event is posted once,
                // not twice.
                return null;
            }
        }
        MessageEvent messageEvent = new MessageEvent(conversation.getType(), conversation.getTargetId(), message.getId());
        EventBus.getDefault().post(messageEvent);
        // 将未读数更新到内存
        if (!message.getTargetID().equals(JMessageClient.chattingTarget)) {
            int sessionKey = SessionInfo.getSessionKey();
            UnreadCache.getInstance(context).addMessage(sessionKey, message);
        }
        
        return null;
	}
}
