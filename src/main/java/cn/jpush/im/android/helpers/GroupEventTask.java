/*
 * Applies a group membership event pushed by the server. Member uids are turned into usernames
 * through UserInfoCache. The event type then picks the IMReceiver handler that updates the stored
 * member list and posts the matching event.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.utils.UserInfoCache;
import cn.jpush.im.proto.MessageProtos;

import java.util.List;
import java.util.concurrent.Callable;

final class GroupEventTask implements Callable {
	final MessageProtos.EventNotification event;
	GroupEventTask(MessageProtos.EventNotification event) {
		this.event = event;
	}

	@Override
	public final Object call() throws Exception {
		final List<String> userNames = UserInfoCache.getUserNames(event.getMemberUids());
		StringBuilder log = new StringBuilder();
		log.append("on event received ! userNames = ").append(userNames).append(" type = ").append(event.getEventType());
		Logger2.log();

		// Type 9 is handled as members leaving, 10 as members added and 11 as members removed.
		// Every other type is ignored.
		switch(event.getEventType()) {
		case 9:
			IMReceiver.handleMemberExit(event.getGroupId(), userNames);
			break;
		case 10:
			IMReceiver.handleMemberAdded(event.getGroupId(), userNames);
			break;
		case 11:
			IMReceiver.handleMemberRemoved(event.getGroupId(), userNames);
			break;
		default:
			break;
		}
		return null;
	}
}
