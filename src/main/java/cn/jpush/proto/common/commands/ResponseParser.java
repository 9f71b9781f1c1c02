/*
 * Parses one UTF-8 JSON frame, reading each field with a default except cmd. A successful login
 * reply (cmd 1, code 0) stores the session key while parsing. The entity is typed by cmd, and
 * everything is wrapped in an ImResponse. Any RuntimeException (bad JSON, a non-object frame,
 * missing cmd) gives JResponse code -1, rid 0.
 */
package cn.jpush.proto.common.commands;

import cn.jpush.im.android.SessionInfo;
import cn.jpush.im.proto.GroupProtos;
import cn.jpush.im.proto.MessageProtos;
import cn.jpush.proto.common.imcommands.ImProtocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;

/**
 * Decodes one frame of the IM connection (UTF-8 JSON):
 * {"rid":long (0 for pushes),"code":int transport status (0 = ok),"cmd":int,"uid":long,
 *  "response":{"code":int,"message":String},"entity":{...} (per command, see MessageProtos and
 *  GroupProtos),"session_key":int (login reply only)}.
 * An unreadable frame gives a JResponse with code -1.
 */
public class ResponseParser {
	private static final Gson gson = new Gson();

	public static JResponse parse(byte[] data) {
		if (data == null) {
			return new JResponse(-1, 0);
		}
		try {
			JsonObject frame = JsonParser.parseString(new String(data, Charset.forName("UTF-8"))).getAsJsonObject();
			long rid = frame.has("rid") ? frame.get("rid").getAsLong() : 0;
			int code = frame.has("code") ? frame.get("code").getAsInt() : 0;
			// No default: a frame without cmd throws here and ends up as the -1 response.
			int cmd = frame.get("cmd").getAsInt();
			long uid = frame.has("uid") ? frame.get("uid").getAsLong() : 0;
			int respCode = 0;
			String message = "";
			if (frame.has("response") && frame.get("response").isJsonObject()) {
				JsonObject resp = frame.getAsJsonObject("response");
				respCode = resp.has("code") ? resp.get("code").getAsInt() : 0;
				// A JSON null message becomes "" just like an absent one.
				message = resp.has("message") && !resp.get("message").isJsonNull() ? resp.get("message").getAsString() : "";
			}
			// Happens before the caller sees the response; failed logins leave the stored key
			// unchanged.
			if (cmd == 1 && respCode == 0 && frame.has("session_key")) {
				SessionInfo.setSessionKey(frame.get("session_key").getAsInt());
			}
			JsonElement e = frame.get("entity");
			Object entity = null;
			if (e != null && e.isJsonObject()) {
				switch (cmd) {
				case 3:
					entity = gson.fromJson(e, MessageProtos.SingleMsg.class);
					break;
				case 4:
					entity = gson.fromJson(e, MessageProtos.GroupMsg.class);
					break;
				case 8:
					entity = gson.fromJson(e, GroupProtos.CreateGroupResponse.class);
					break;
				case 13:
					entity = gson.fromJson(e, MessageProtos.EventNotification.class);
					break;
				case 14:
					entity = gson.fromJson(e, MessageProtos.ChatMsgSync.class);
					break;
				default:
					// Other commands leave entity null even when the frame carries one.
					break;
				}
			}
			return new ImResponse(code, rid, new ImProtocol(cmd, uid, respCode, message, entity));
		} catch (RuntimeException ex) {
			return new JResponse(-1, 0);
		}
	}
}
