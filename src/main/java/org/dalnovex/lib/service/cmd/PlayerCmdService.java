/*
 * Bound Android service that owns one PlayerCmdSocket, turns playback and voice-intercom calls
 * into queued command frames, and turns reply frames back into Handler messages. A client binds,
 * gets the instance through CmdServiceBinder.getService(), calls setHandler, then calls
 * startCmdThread to attach cmdListener and open the connection. After that the command methods
 * only queue frames on the socket created in onCreate. Replies reach cmdListener.onRecv, which
 * dispatches on the command number, reads parameters by position and posts CmdMessage codes. In
 * the voice cases arg1 carries the direction (1 send, 2 receive), and a Bundle in obj carries
 * addresses and ids.
 */
package org.dalnovex.lib.service.cmd;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import org.dalnovex.lib.util.AppUtils;

public class PlayerCmdService extends Service {

	/**
	 * Target of every message cmdListener posts; it stays null until setHandler runs, and onRecv
	 * uses it without a check, so it must be set before startCmdThread lets replies arrive.
	 */
	private Handler handler;

	/**
	 * Returns the enclosing service itself, so a client bound in the same process calls the
	 * command methods directly on it.
	 */
	public class CmdServiceBinder extends Binder {
		public PlayerCmdService getService() {
			return PlayerCmdService.this;
		}
	}

	/**
	 * A single binder per service instance, handed back by every onBind call.
	 */
	private IBinder mBinder = new CmdServiceBinder();

	/**
	 * Created in onCreate; every start, stop and command method below goes through it, so none of
	 * them can run before the service is created.
	 */
	private PlayerCmdSocket cmdSocket;

	/**
	 * Replacing the handler takes effect for the next reply, because the listener reads this field
	 * each time a frame arrives.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppUtils.write("onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppUtils.write("onUnbind");
		// Returns the superclass result, so onRebind is not requested for later binds.
		return super.onUnbind(intent);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.write("onCreate");
		cmdSocket = new PlayerCmdSocket();
	}

	@Override
	public void onDestroy() {
		// Only logs; closing the connection is left to stopCmdThread, which the client calls
		// itself.
		AppUtils.write("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		AppUtils.write("onStart");

	}

	/**
	 * The listener is attached before open so that replies arriving right after connecting already
	 * reach cmdListener. The method returns true whatever open does.
	 */
	public boolean startCmdThread(String serverIP, int port) {
		AppUtils.write("startCmdThread");
		cmdSocket.setListener(cmdListener);
		cmdSocket.open(serverIP, port);
		return true;
	}

	/**
	 * Delegates to the socket's stop; the listener stays attached, so a later startCmdThread can
	 * reopen with the same cmdListener.
	 */
	public void stopCmdThread() {
		AppUtils.write("stopCmdThread");
		cmdSocket.stop();
	}

	public void startPlayback(String sxtID, String startTime, String stopTime) {

		AppUtils.write("发送134录像回放命令");
		// Queues a 134 frame whose params are sxtid, starttime and stoptime in that order; the
		// time strings are passed through without any format check.
		cmdSocket.SendCmd134(sxtID, startTime, stopTime);

	}

	public void operationPlayback(String sxtID, String SockIdnum,
			String Processid, String Type, String Param) {

		AppUtils.write("发送138控制命令");
		// All five strings go unchanged into a 138 frame as sxtid, SockIdnum, processid, type and
		// param; SockIdnum and Processid correspond to the sockIdNum and processId values the 137
		// branch bundles.
		cmdSocket.SendCmd138(sxtID, SockIdnum, Processid, Type, Param);

	}

	public void startVoiceSend(String cameraID) {

		AppUtils.write("发送402语音对讲请求命令，请求接收语音数据");
		// The last argument becomes cmdType: 1 here and 2 in startVoiceRecv, the same values the
		// 403 and 404 branches put in arg1 to mark the direction.
		cmdSocket.sendCmd402(cameraID, 2, 1);
	}

	public void startVoiceRecv(String cameraID) {

		AppUtils.write("发送402命令，请求接收语音数据");
		cmdSocket.sendCmd402(cameraID, 2, 2);
	}

	public void stopVoiceSend(String cameraID, String ip, int nPort,
			String processId) {

		AppUtils.write(" 发送405断开发送数据");
		AppUtils.write("processIdSend = " + processId);
		// Sends 405 with source 1 and cmdType 1, carrying the address, port and process id that
		// were obtained for the sending direction.
		cmdSocket.sendCmd405(cameraID, 1, ip, nPort, 1, processId);
	}

	public void stopVoiceRecv(String cameraID, String ip, int nPort,
			String processId) {

		AppUtils.write("发送405断开接收数据");
		AppUtils.write("processIdRecv = " + processId);
		// Same as stopVoiceSend except cmdType is 2, which selects the receiving direction.
		cmdSocket.sendCmd405(cameraID, 1, ip, nPort, 2, processId);
	}

	public void stopSend(String cameraID) {

		AppUtils.write("在对讲还没有建立的时候，发送407停止对讲");
		// 407 carries only nodeId and cmdType, so it needs no address or process id and can be
		// sent before a 404 has supplied them.
		cmdSocket.sendCmd407(cameraID, 1);
	}

	public void stopRecv(String cameraID) {

		AppUtils.write("在对讲还没有建立的时候，发送407停止对讲");
		cmdSocket.sendCmd407(cameraID, 2);
	}

	/**
	 * The data argument is cast to SocketData without a check. Every branch reads params by index,
	 * not by key, so it depends on the server's parameter order; a short list or a non-numeric
	 * value throws out of onRecv.
	 */
	private CommandListener cmdListener = new CommandListener() {
		// 收到的命令帧都经过这里，按命令号转成消息发给handler，其他命令忽略
		@Override
		public void onRecv(int cmd, Object data) {

			SocketData sData = (SocketData) data;
			switch (cmd) {
			case COMMAND.CMD_RECV_137: {
				AppUtils.write("接收到137命令");
				for (int i = 0; i < sData.params.size(); i++) {
					AppUtils.write("key = " + sData.params.get(i).key);
					AppUtils.write("value = " + sData.params.get(i).value);
				}
				// Parameter 0 is the result code; codes 0 to 5 each map to one message, and any
				// other value posts nothing.
				int result = Integer.parseInt(sData.params.get(0).value);
				AppUtils.write("result = " + result);
				if (result == 0) {
					Message msg = new Message();
					msg.what = CmdMessage.PLAYBACK_NO_FILE;
					handler.sendMessage(msg);
				}

				else if (result == 1) {

					Bundle b = new Bundle();
					Message msg = new Message();
					// flags ends up in msg.arg1: 1 when all eight fields parsed, 0 when any step
					// threw. For example, a reply with only five params fails at get(5), and the
					// catch then overwrites every key with 0 or "". The handler still receives
					// PLAYBACK_REQUEST_OK and must check arg1.
					int flags = 0;
					try {
						AppUtils.write("发送录像回放请求成功");
						msg.what = CmdMessage.PLAYBACK_REQUEST_OK;
						b.putInt("fileNum",
								Integer.parseInt(sData.params.get(1).value));
						b.putInt("nAllCurrentFileLen", Integer
								.parseInt(sData.params.get(2).value));
						b.putString("sxtId", sData.params.get(3).value);
						b.putString("serverIp", sData.params.get(4).value);
						b.putInt("serverPort",
								Integer.parseInt(sData.params.get(5).value));
						b.putString("sockIdNum", sData.params.get(6).value);
						b.putString("processId", sData.params.get(7).value);

						flags = 1;
					} catch (Exception e) {
						AppUtils.write("获取回放数据成功");
						msg.what = CmdMessage.PLAYBACK_REQUEST_OK;
						b.putInt("fileNum", 0);
						b.putInt("nAllCurrentFileLen", 0);
						b.putString("sxtId", "");
						b.putString("serverIp", "");
						b.putInt("serverPort", 0);
						b.putString("sockIdNum", "");
						b.putString("processId", "");
						flags = 0;
						e.printStackTrace();
					}

					msg.arg1 = flags;
					msg.obj = b;
					handler.sendMessage(msg);
				}

				else if (result == 2) {
					AppUtils.write("观看人数到达上线");
					Message msg = new Message();
					msg.what = CmdMessage.PLAYBACK_PERSON_ERR;
					handler.sendMessage(msg);
				}

				else if (result == 3) {
					AppUtils.write("客户端离线");
					Message msg = new Message();
					msg.what = CmdMessage.PLAYBACK_NOT_ONLINE;
					handler.sendMessage(msg);
				}

				else if (result == 4) {
					AppUtils.write("服务器拒绝请求");
					Message msg = new Message();
					msg.what = CmdMessage.PLAYBACK_SEVER_REFUSE;
					handler.sendMessage(msg);
				}

				else if (result == 5) {
					AppUtils.write("连接前端失败");
					Message msg = new Message();
					msg.what = CmdMessage.PLAYBACK_CLIENT_CONNECT_ERR;
					handler.sendMessage(msg);
				}

				break;

			}
			case COMMAND.CMD_RECV_139: {
				AppUtils.write("接收到139命令");
				for (int i = 0; i < sData.params.size(); i++) {
					AppUtils.write("key = " + sData.params.get(i).key);
					AppUtils.write("value = " + sData.params.get(i).value);
				}
				// Every 139 frame posts PLAYBACK_RECV_STOP, whatever its parameters hold; they are
				// only logged.
				handler.sendEmptyMessage(CmdMessage.PLAYBACK_RECV_STOP);
				break;
			}

			case COMMAND.CMD_RECV_403: {
				AppUtils.write("接收到语音对讲应答403命令");
				for (int i = 0; i < sData.params.size(); i++) {
					AppUtils.write("key = " + sData.params.get(i).key);
					AppUtils.write("value = " + sData.params.get(i).value);
				}
				// Parameter 4 is the direction (1 or 2) and becomes arg1. Params 1, 2 and 3 are
				// tested in that order for busy, support and acceptance. The busy value differs
				// between directions: 0 for type 1 and 1 for type 2.
				String type = sData.params.get(4).value;
				if (Integer.parseInt(type) == 1) {
					if (Integer.parseInt(sData.params.get(1).value) == 0) {
						Message msg = new Message();
						msg.what = CmdMessage.VOICE_IS_BUSY;
						msg.arg1 = 1;
						handler.sendMessage(msg);
						AppUtils.write("对方正在对讲中");
					} else if (Integer.parseInt(sData.params.get(2).value) == 0) {
						Message msg = new Message();
						msg.what = CmdMessage.VOICE_NOT_SUPPORT;
						msg.arg1 = 1;
						handler.sendMessage(msg);
						AppUtils.write("对方设备不支持语音对讲");
					} else {
						type = sData.params.get(3).value;
						if (Integer.parseInt(type) == 0) {
							Message msg = new Message();
							msg.what = CmdMessage.VOICE_NOT_ACCEPT;
							msg.arg1 = 1;
							handler.sendMessage(msg);
							AppUtils.write("对方拒绝对讲");
						} else if (Integer.parseInt(type) == 1) {
							// Acceptance only logs; no message is posted for it in this branch.
							AppUtils.write("对方接受语音对讲");
						}
					}
				}

				else if (Integer.parseInt(type) == 2) {
					if (Integer.parseInt(sData.params.get(1).value) == 1) {
						Message msg = new Message();
						msg.what = CmdMessage.VOICE_IS_BUSY;
						msg.arg1 = 2;
						handler.sendMessage(msg);
						AppUtils.write("对方正在对讲中");
					} else if (Integer.parseInt(sData.params.get(2).value) == 0) {
						Message msg = new Message();
						msg.what = CmdMessage.VOICE_NOT_SUPPORT;
						msg.arg1 = 2;
						handler.sendMessage(msg);
						AppUtils.write("对方设备不支持语音对讲");
					} else {
						type = sData.params.get(3).value;
						if (Integer.parseInt(type) == 0) {
							Message msg = new Message();
							msg.what = CmdMessage.VOICE_NOT_ACCEPT;
							msg.arg1 = 2;
							handler.sendMessage(msg);
							AppUtils.write("对方拒绝对讲");
						} else if (Integer.parseInt(type) == 1) {
							AppUtils.write("对方接受语音对讲");
						}
					}
				}
				break;
			}

			// 对讲回复命令

			case COMMAND.CMD_RECV_404: {
				AppUtils.write("接收到对讲命令404");
				for (int i = 0; i < sData.params.size(); i++) {
					AppUtils.write("key = " + sData.params.get(i).key);
					AppUtils.write("value = " + sData.params.get(i).value);
				}
				// Parameter 2 selects the direction. Params 0, 1 and 3 hold server IP, port and
				// process id, and go into the bundle under keys suffixed Send or Recv.
				String type = sData.params.get(2).value;
				if (Integer.parseInt(type) == 1) {
					Bundle b = new Bundle();
					b.putString("processIdSend", sData.params.get(3).value);
					// In the send direction an empty IP is reported as VOICE_IS_BUSY with arg1 1,
					// and no bundle is sent.
					if (sData.params.get(0).value.trim().equals("")) {
						Message msg = new Message();
						msg.what = CmdMessage.VOICE_IS_BUSY;
						msg.arg1 = 1;
						handler.sendMessage(msg);
					} else {
						try {

							b.putString("serverIpSend", sData.params.get(0).value);
							b.putInt("serverPortSend", Integer.parseInt(sData.params.get(1).value));
							b.putString("processIdSend", sData.params.get(3).value);

						} catch (Exception e) {
							AppUtils.write(e.getMessage());
							b.putString("serverIpSend", "");
							b.putInt("serverPortSend", 0);
							b.putString("processIdSend",sData.params.get( 3).value);
						}
						if (!sData.params.get(3).value.trim().equals("") && Integer.parseInt(sData.params.get(1).value) != 0) {
							Message msg = new Message();
							msg.what = CmdMessage.VOICE_REQUEST_SUCCESS;
							msg.arg1 = 1;
							msg.obj = b;
							handler.sendMessage(msg);
						}
					}
				} else if (Integer.parseInt(type) == 2) {
					Bundle b = new Bundle();
					b.putString("processIdRecv", sData.params.get(3).value);
					// In the receive direction an empty IP posts nothing at all, unlike the send
					// direction, which reports busy.
					if (!sData.params.get(0).value.trim().equals("")) {
						try {

							b.putString("serverIpRecv", sData.params.get(0).value);
							b.putInt("serverPortRecv", Integer.parseInt(sData.params.get(1).value));
							b.putString("processIdRecv", sData.params.get(3).value);

						} catch (Exception e) {
							AppUtils.write(e.getMessage());
							b.putString("serverIpRecv", "");
							b.putInt("serverPortRecv", 0);
							b.putString("processIdRecv",sData.params.get(3).value);
						}
						// Here the check is on the IP instead of the process id: a non-empty IP
						// and a non-zero port post VOICE_REQUEST_SUCCESS with arg1 2.
						if (!sData.params.get(0).value.trim().equals("") && Integer.parseInt(sData.params.get(1).value) != 0) {
							Message msg = new Message();
							msg.what = CmdMessage.VOICE_REQUEST_SUCCESS;
							msg.arg1 = 2;
							msg.obj = b;
							handler.sendMessage(msg);
						}
					}
				}

				break;
			}

			// 语音对讲请求，挂断
			case COMMAND.CMD_RECV_406: {
				AppUtils.write("接收到语音对讲挂断请求406命令");
				for (int i = 0; i < sData.params.size(); i++) {
					AppUtils.write("key = " + sData.params.get(i).key);
					AppUtils.write("value = " + sData.params.get(i).value);
				}

				// Parameter 0 is the direction. Values 1 and 2 each post VOICE_RECV_STOP with that
				// value in arg1, and any other value is ignored.
				String type = sData.params.get(0).value;
				if (Integer.parseInt(type) == 1) {
					Message msg = new Message();
					msg.what = CmdMessage.VOICE_RECV_STOP;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				} else if (Integer.parseInt(type) == 2) {
					Message msg = new Message();
					msg.what = CmdMessage.VOICE_RECV_STOP;
					msg.arg1 = 2;
					handler.sendMessage(msg);
				}

				break;
			}
			}
		}

	};

}
