package cn.jpush.proto.common.imcommands;

import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/**
 * A request sent over the IM connection. On the wire it is one JSON frame
 * {"rid":long,"cmd":int,"uid":long,"body":{...}}; subclasses fill the body.
 * Command 2 (report SDK state after login) has an empty body.
 */
public class ImRequest {
	private final int command;
	private final BasicCallback callback;
	private long rid;

	public ImRequest(int command, BasicCallback callback) {
		this.command = command;
		this.callback = callback;
	}

	public int getCommand() {
		return command;
	}

	public BasicCallback getCallback() {
		return callback;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	protected void fillBody(JsonObject body) {
	}

	public String toFrame(long uid) {
		JsonObject frame = new JsonObject();
		frame.addProperty("rid", rid);
		frame.addProperty("cmd", command);
		frame.addProperty("uid", uid);
		JsonObject body = new JsonObject();
		fillBody(body);
		frame.add("body", body);
		return frame.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{rid=" + rid + ", cmd=" + command + "}";
	}
}
