/*
 * Handles a batch of incoming chat messages pushed by the server as command 14. Each message id is
 * checked against the shared IMReceiver.receivedMsgIds list so a repeat is dropped. The JSON body
 * is then parsed into a Message and routed by content type. Text and custom messages are marked
 * received and announced through ConversationNotifyTask right away. Image and voice messages first
 * start a media download, and its MediaDownloadCallback does the marking and announcing when the
 * download ends.
 */
package cn.jpush.im.android.helpers;

import android.content.Context;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.Conversation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.Message;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.bolts.Task;
import cn.jpush.im.android.utils.MediaDownloader;
import cn.jpush.im.android.utils.MessageParser;
import cn.jpush.im.proto.MessageProtos;
import cn.jpush.proto.common.imcommands.ImProtocol;

import java.util.concurrent.Callable;

final class ChatMsgSyncTask implements Callable<Object> {
	final ImProtocol imProtocol;
	final Context context;
	ChatMsgSyncTask(ImProtocol imProtocol, Context context) {
		this.imProtocol = imProtocol;
		this.context = context;
	}

	@Override
	public final Object call() throws Exception {
        // receive a chat message
        MessageProtos.ChatMsgSync chatMsgSync = (MessageProtos.ChatMsgSync) imProtocol.getEntity();

        for (MessageProtos.ChatMsg aMsg : chatMsgSync.getChatMsgs()) {
            Logger2.log(IMReceiver.TAG, " messageID = " + aMsg.getMsgId());
            // The id list is static and shared by every sync, so a message the server sends again
            // in a later batch is also skipped.
            if (IMReceiver.receivedMsgIds.contains(aMsg.getMsgId())) {
            	StringBuilder log = new StringBuilder();
            	log.append("received a duplicate msgID from server , abort it!msgID = ").append(aMsg.getMsgId());
                Logger2.log();
                continue;
            }
            // The id is recorded before parsing, so a message whose body fails to parse still
            // counts as seen.
            IMReceiver.receivedMsgIds.add(aMsg.getMsgId());

            final MessageProtos.MessageContent aMsgContent = aMsg.getContent();
            StringBuilder log = new StringBuilder();
            log.append("ChatMsgSync messageContent = ").append(aMsgContent.getBody().toText());
            Logger2.log();

            // The value is widened to long before multiplying, so seconds turn into milliseconds
            // without int wrap-around. For example, 1500000000 becomes 1500000000000, which is
            // beyond the int range.
            final Message message = MessageParser.parseMessage(aMsgContent.getBody().toText(), 0, MessageDirect.receive, ((long) aMsg.getCreateTime()) * 1000);

            // A null parse result skips the message, and its id stays in receivedMsgIds.
            if (message == null) {
                continue;
            }

            switch (message.getContentType()) {
            case custom:
            case text:
            	// Text and custom content needs no download. The message is marked receive_success
            	// and the notification task is queued at once.
            	final Conversation conversation = JMessageClient.getConversation(message.getTargetType(), message.getTargetID());
            	conversation.updataMessageStatus(message, MessageStatus.receive_success);
            	Task.callAsync(new ConversationNotifyTask(conversation, message, context));
            	break;
            case image:
            case voice:
                if (message != null) {
                    // Image and voice bodies are fetched first. The callback marks success or
                    // failure and then queues the same ConversationNotifyTask, so listeners hear
                    // of the message only after the download ends.
                    MediaDownloader mediaDownloader = new MediaDownloader();
                    switch (message.getContentType()) {
                    case image:
                        mediaDownloader.downloadImage(message, new IMReceiver.MediaDownloadCallback(context, message));
                        break;
                    case voice:
                        mediaDownloader.downloadVoice(message, new IMReceiver.MediaDownloadCallback(context, message));
                        break;
                    default:
                        break;
                    }
                }
                break;
            // Location messages are neither marked nor announced here.
            case location:
                break;
            // Any other content type is only logged as an error.
            default:
                log = new StringBuilder();
                log.append("[processCustomMessage] Unhandled content type '").append(message.getContentType().toString()).append("'");
                Logger2.logError();
            }
        }

        return null;
    }

}
