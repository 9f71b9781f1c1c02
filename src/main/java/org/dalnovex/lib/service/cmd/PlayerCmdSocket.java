/*
 * Builds command frames as SocketData objects and appends them to the inherited dataList queue.
 * Each send method creates a fresh frame, stamps commandId from GetSysTime, sets commandName to
 * the command number and type to COMMAND_REQUEST, then adds key/value params in a fixed order. The
 * frame is appended only when dataList is non-null; otherwise it is silently dropped.
 * PlayerCmdService calls these methods and receives replies through the listener set on the
 * inherited base.
 */
package org.dalnovex.lib.service.cmd;

import java.util.ArrayList;
import java.util.Calendar;

public class PlayerCmdSocket extends ClientSocket {

	/**
	 * Three params in order sxtid, starttime, stoptime; values are stored as given, including
	 * null.
	 */
	public void SendCmd134(String sxtID, String startTime, String stopTime) {

		SocketData sData = new SocketData();
		CommandParams cameraParam = new CommandParams();
		CommandParams startTimeParam = new CommandParams();
		CommandParams stopTimeParam = new CommandParams();

		sData.params = new ArrayList<CommandParams>();
		sData.commandId = this.GetSysTime();// 命令ID
		sData.commandName = "134";// 命令名称
		sData.type = "COMMAND_REQUEST";// 包类型
		// 摄像头ID
		cameraParam.key = "sxtid";
		cameraParam.value = sxtID;
		sData.params.add(cameraParam);

		// 开始时间
		startTimeParam.key = "starttime";
		startTimeParam.value = startTime;
		sData.params.add(startTimeParam);

		// 结束时间
		stopTimeParam.key = "stoptime";
		stopTimeParam.value = stopTime;
		sData.params.add(stopTimeParam);

		if (dataList != null) {
			dataList.add(sData);
		}
	}

	/**
	 * Five params in order sxtid, SockIdnum, processid, type, param, each copied from the matching
	 * argument.
	 */
	public void SendCmd138(String sxtID, String SockIdnum, String Processid,
			String Type, String Param) {

		SocketData sData = new SocketData();
		CommandParams cameraParam = new CommandParams();
		CommandParams socketParam = new CommandParams();
		CommandParams processParam = new CommandParams();
		CommandParams operationParam = new CommandParams();
		CommandParams argumentParam = new CommandParams();

		sData.params = new ArrayList<CommandParams>();
		sData.commandId = this.GetSysTime();// 命令ID
		sData.commandName = "138";// 命令名称
		sData.type = "COMMAND_REQUEST";// 包类型
		// 摄像头ID
		cameraParam.key = "sxtid";
		cameraParam.value = sxtID;
		sData.params.add(cameraParam);

		// 套接字
		socketParam.key = "SockIdnum";
		socketParam.value = SockIdnum;
		sData.params.add(socketParam);

		// 进程ID
		processParam.key = "processid";
		processParam.value = Processid;
		sData.params.add(processParam);

		// 操作
		operationParam.key = "type";
		operationParam.value = Type;
		sData.params.add(operationParam);

		// 参数
		argumentParam.key = "param";
		argumentParam.value = Param;
		sData.params.add(argumentParam);

		if (dataList != null) {
			dataList.add(sData);
		}
	}

	/**
	 * memberId is stored under the key "type" and type under "cmdType". The fourth param,
	 * processId, is always the empty string, since no process exists before the request is
	 * answered.
	 */
	public void sendCmd402(String nodeId, int memberId, int type) {

		SocketData sData = new SocketData();
		CommandParams[] cmdParams = new CommandParams[4];
		sData.params = new ArrayList<CommandParams>();
		sData.commandId = this.GetSysTime();// 命令ID
		sData.commandName = "402";// 命令名称
		sData.type = "COMMAND_REQUEST";// 包类型
		for (int i = 0; i < cmdParams.length; i++) {
			cmdParams[i] = new CommandParams();
		}
		cmdParams[0].key = "nodeId";
		cmdParams[0].value = nodeId;
		sData.params.add(cmdParams[0]);

		cmdParams[1].key = "type";
		cmdParams[1].value = String.valueOf(memberId);
		sData.params.add(cmdParams[1]);

		cmdParams[2].key = "cmdType";
		cmdParams[2].value = String.valueOf(type);
		sData.params.add(cmdParams[2]);

		cmdParams[3].key = "processId";
		cmdParams[3].value = "";
		sData.params.add(cmdParams[3]);

		if (dataList != null) {
			dataList.add(sData);
		}
	}

	/**
	 * Six params in order nodeId, source, serverIP, serverPort, cmdType, processId; the ints are
	 * converted with String.valueOf.
	 */
	public void sendCmd405(String nodeId, int source, String ServerIP,
			int ServerPort, int type, String proid) {
		SocketData sData = new SocketData();
		CommandParams[] cmdParams = new CommandParams[6];
		sData.params = new ArrayList<CommandParams>();
		sData.commandId = this.GetSysTime();// 命令ID
		sData.commandName = "405";// 命令名称
		sData.type = "COMMAND_REQUEST";// 包类型
		for (int i = 0; i < cmdParams.length; i++) {
			cmdParams[i] = new CommandParams();
		}
		cmdParams[0].key = "nodeId";
		cmdParams[0].value = nodeId;
		sData.params.add(cmdParams[0]);

		cmdParams[1].key = "source";
		cmdParams[1].value = String.valueOf(source);
		sData.params.add(cmdParams[1]);

		cmdParams[2].key = "serverIP";
		cmdParams[2].value = ServerIP;
		sData.params.add(cmdParams[2]);

		cmdParams[3].key = "serverPort";
		cmdParams[3].value = String.valueOf(ServerPort);
		sData.params.add(cmdParams[3]);

		cmdParams[4].key = "cmdType";
		cmdParams[4].value = String.valueOf(type);
		sData.params.add(cmdParams[4]);

		cmdParams[5].key = "processId";
		cmdParams[5].value = proid;
		sData.params.add(cmdParams[5]);
		if (dataList != null) {
			dataList.add(sData);
		}
	}

	/**
	 * Two params only, nodeId and cmdType, so the frame identifies neither server nor process.
	 */
	public void sendCmd407(String nodeId, int type) {
		SocketData sData = new SocketData();
		CommandParams[] cmdParams = new CommandParams[2];
		sData.params = new ArrayList<CommandParams>();
		sData.commandId = this.GetSysTime();
		sData.commandName = "407";
		sData.type = "COMMAND_REQUEST";
		for (int i = 0; i < cmdParams.length; i++) {
			cmdParams[i] = new CommandParams();
		}
		cmdParams[0].key = "nodeId";
		cmdParams[0].value = nodeId;
		sData.params.add(cmdParams[0]);

		cmdParams[1].key = "cmdType";
		cmdParams[1].value = String.valueOf(type);
		sData.params.add(cmdParams[1]);
		if (dataList != null) {
			dataList.add(sData);
		}
	}

	/**
	 * Concatenates month+1, day, hour, minute and second without zero padding. For example, 5
	 * March 14:07:09 gives "3"+"5"+"14"+"7"+"9" = 351479. The longest value, 31 December 23:59:59,
	 * is 1231235959, which still fits in an int. Frames built within the same second get the same
	 * id.
	 */
	private int GetSysTime() {
		StringBuffer curTime = new StringBuffer();
		Calendar c = Calendar.getInstance();

		int mouth = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);

		curTime.append(mouth + 1);
		curTime.append(date);
		curTime.append(hour);
		curTime.append(minute);
		curTime.append(second);
		System.out.println("curTime====" + curTime.toString());
		return Integer.parseInt(curTime.toString());
	}
}
