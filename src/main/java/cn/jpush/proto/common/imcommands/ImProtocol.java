/*
 * Holds one decoded IM packet as fixed values: the command number, the user id, the server's
 * result and an untyped entity whose class depends on the command. The constructor wraps the raw
 * code and message in a nested Response, which keeps the message as TextBytes built from the given
 * string. toString reads it back through toText() for logging.
 */
package cn.jpush.proto.common.imcommands;

import cn.jpush.im.proto.TextBytes;

/**
 * A decoded IM packet: command, user id, the server's result (code 0 = ok, message) and the
 * command's entity.
 */
public class ImProtocol {
	private final int command;
	private final long userId;
	private final Response response;
	private final Object entity;

	public ImProtocol(int command, long userId, int code, String message, Object entity) {
		this.command = command;
		this.userId = userId;
		this.response = new Response(code, message);
		this.entity = entity;
	}

	public int getCommand() {
		return command;
	}

	public long getUserId() {
		return userId;
	}

	public Response getResponse() {
		return response;
	}

	public Object getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		return "ImProtocol{cmd=" + command + ", uid=" + userId + ", code=" + response.code + ", message=" + response.message.toText()
				+ ", entity=" + entity + "}";
	}

	public static final class Response {
		private final int code;
		private final TextBytes message;

		Response(int code, String message) {
			this.code = code;
			this.message = new TextBytes(message);
		}

		public int getCode() {
			return code;
		}

		public TextBytes getMessage() {
			return message;
		}
	}
}
