/*
 * Integer codes for the socket command protocol. ClientSocket gives CommandListener the received
 * command name parsed as an int, which is the form these CMD_RECV_ values take.
 */
package org.dalnovex.lib.service.cmd;

public class COMMAND {

	/*发送请求建议使用异步  请使用 
	 * 
	 * {@link org.dalnovex.lib.http.VideoHttpClient}!! 
	 * 
	 * 请使用 静态方法 VideoHttpClient.getInstance()
	 * 
	 * */
	
	public static final int CMD_RECONNECT = 10000; //重新连接
	
	public static final int CMD_RECV_81 = 81;//视频列表返回

	public static final int CMD_RECV_82 = 82; //实时视频

	public static final int CMD_RECV_103 = 103;//回放视频预览缩略图

	public static final int CMD_RECV_104 = 104;//请求回放返回

	public static final int CMD_RECV_139 = 139; //开关报警回调
	
	public static final int CMD_RECV_137 = 137;//PPPPP赋值回调
	
	public static final int CMD_RECV_403 = 403;
	
	public static final int CMD_RECV_402 = 402;

	public static final int CMD_RECV_404 = 404;
	
	public static final int CMD_RECV_406 = 406;
	
	public static final int CMD_RECV_407 = 407;
}
