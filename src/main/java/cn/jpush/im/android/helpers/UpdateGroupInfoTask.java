/*
 * Writes a group's new name and description to local storage once the server confirms the update
 * with code 0. Other codes leave storage untouched. The values come from the original request, not
 * from the response. IMReceiver chains a ResponseCallback after it.
 */
package cn.jpush.im.android.helpers;

import android.content.ContentValues;

import cn.jpush.android.util.Logger2;
import cn.jpush.im.android.api.GroupInfo;
import cn.jpush.proto.common.imcommands.ImProtocol;
import cn.jpush.proto.common.imcommands.UpdateGroupInfoRequest;

import java.util.concurrent.Callable;

final class UpdateGroupInfoTask implements Callable {
	final ImProtocol imProtocol;
	final UpdateGroupInfoRequest updateGroupRequest;
	UpdateGroupInfoTask(ImProtocol imProtocol, UpdateGroupInfoRequest updateGroupRequest) {
		this.imProtocol = imProtocol;
		this.updateGroupRequest = updateGroupRequest;
	}

	@Override
	public final Object call() throws Exception {
		if(imProtocol.getResponse().getCode() == 0) {
            final long groupID = updateGroupRequest.getGroupId();
            final String newName = updateGroupRequest.getGroupName();
            final String newDesc = updateGroupRequest.getGroupDescription();

            final ContentValues cv = new ContentValues();
            // Both columns go into one ContentValues, so name and description are written together
            // in a single update call.
            cv.put("group_name", newName);
            cv.put("group_desc", newDesc);
            GroupInfo.updateValues(groupID, cv);
        } else {
        	Logger2.log();
        }

		return null;
	}
}
