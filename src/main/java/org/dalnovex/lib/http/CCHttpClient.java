/*
 * A process-wide singleton that builds a GET request for a camera's stream server and returns the
 * response from the inherited get; setAddress must supply the ip:port first.
 */
package org.dalnovex.lib.http;

public class CCHttpClient extends HttpClientUtil{
	private static CCHttpClient instance;
	private String server="";
	private CCHttpClient(){}
	public static CCHttpClient getInstance(){
		if(instance==null){
			instance=new CCHttpClient();
		}
		return instance;
	}
	/**
	 * 设置流服务器地址  ip:port
	 * @param server
	 */
	public void setAddress(String server){
		this.server=server;
	}
	
	/**
	 * 获取指定摄像机的流媒体服务器
	 * @param cameraId
	 * @return 服务器返回的结果
	 */
	public String getFSServer(String cameraId){
		String addr="http://"+server+"/GetVideoAddressHandler";
		return get(addr+"?sxtid="+cameraId);
	}
}
