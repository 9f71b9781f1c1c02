/*
 * Holds one command frame: a numeric id, a command name, a packet type and an ordered key/value
 * parameter list.
 */
package org.dalnovex.lib.service.cmd;

import java.util.ArrayList;

public class SocketData {
	public int commandId;// 命令ID
	public String commandName;// 命令名
	public String type;// 类型
	public ArrayList<CommandParams> params;

	public SocketData() {
		params = new ArrayList<CommandParams>();
	}
}
