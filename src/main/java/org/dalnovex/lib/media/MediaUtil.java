/*
 * Shared constants for the media code: status message codes, packet type codes, and colour format
 * and encoder or decoder selectors. It also holds static checks that classify a packet by its
 * first four ASCII bytes.
 */
package org.dalnovex.lib.media;

public class MediaUtil {
	public static final int VIDEO_START=0;
	public static final int VIDEO_CONNECT_FAIL=1;//视频连接失败
	public static final int VIDEO_RECONNECT=2;//重新连接
	public static final int VIDEO_MAX_CONNECT_TIME=3;//最大连接次数限制
	public static final int VIDEO_PLAY=4;//连接成功，视频播放
	
	public static final int VIDEO_SET_PTZ_SPEED=5;//云台测试
	public static final int VIDEO_DOWNLINE=6;//离线消息
	
	
	
	
	
	
	public static final int VOICE_START=7;
	public static final int VOICE_NOT_ACCEPT=8;
	public static final int VOICE_NOT_SUPPORT=9;
	public static final int VOICE_IS_BUSY=10;
	public static final int VOICE_STOP=11;
	public static final int VOICE_REQUEST_TIMEOUT=12;
	public static final int VOICE_REQUEST_SUCCESS=13;
	public static final int VOICE_RECV_STOP=14;//接收方已停止发送数据
	public static final int VOICE_UPDATE_TIME=15;
	public static final int VOICE_NETWORK_ERR_RECV=16;
	public static final int VOICE_NETWORK_ERR_SEND=17;
	public static final int VOICE_UPDATE_SEND_STATE=18;
	public static final int VOICE_UPDATE_RECV_STATE=19;
	
	public static final int PLAYBACK_UPDATE_SEEKBAR=20;
	public static final int PLAYBACK_UPDATE_PROCESS=21;
	public static final int PLAYBACK_FILE_INFO=22;

	
	/**
	 * Negative, so they cannot be mistaken for the H264_DATA or DVR_DATA values that getDataType
	 * also returns.
	 */
	public static final int DATA_LEN_ERR=-1;//数据长度太短，小于4字节
	public static final int DATA_TYPE_ERR=-2;//数据格式不对，不属于已知的视频格式
	
	/**
	 * 数据类型
	 */
	public static final int H264_DATA=0;//RYDV
	public static final int DVR_DATA=1;//RVDV
	
	/**
	 * 编解码格式
	 */
	public static final int YUV420=1;
	/**
	 * The color argument of H264Codec.encode and decode picks its RGB or YUV420 path; any other
	 * value yields null.
	 */
	public static final int RGB=0;
	
	/**
	 * 编解码类型
	 */
	public static final int ENCODER=0;
	/**
	 * These also serve as the type for H264Codec.initUnit, where 0 selects the encoder and 1 the
	 * decoder.
	 */
	public static final int DECODER=1;
	
	public static final int wight[]={160,176,320,352,640,720,720,704,704,800,480};
	public static final int height[]={120,144,240,288,480,288,576,576,288,480,320};
	public static final byte[] TOKEN={60, 33, 82, 79, 87, 62};
	/**
	 * 根据前4个字节判断视频数据类型
	 * @param data
	 * @param len
	 * @return	H264_DATA、DVR_DATA，或DATA_LEN_ERR、DATA_TYPE_ERR
	 */
	public static int getDataType(byte[] data,int len){
		// Short input is rejected before copying, so len 3 returns DATA_LEN_ERR; len is not
		// checked against data.length, so a shorter array still makes arraycopy throw.
		if (len < 4) {
			return DATA_LEN_ERR;
		}
		byte[] magic=new byte[4];
		System.arraycopy(data, 0, magic, 0, 4);
		//视频H264 数据
		if(magic[0]=='R'&&magic[1]=='Y'&&magic[2]=='D'&&magic[3]=='V'){
			// "RYDV" marks H.264 data and "RVDV" marks DVR data; the match is case-sensitive
			// ASCII.
			return H264_DATA;
		}
		else if(magic[0]=='R'&&magic[1]=='V'&&magic[2]=='D'&&magic[3]=='V'){
			return DVR_DATA;
		}
		else{
			return DATA_TYPE_ERR;
		}
	}
	
	
	
	
	
	
	/**
	 * 判断是否是视频数据
	 * 只比较前4个字节
	 * @param data
	 * @return true:是视频数据
	 */
	public static boolean isVideo(byte[] data){
		// Unlike isAudio and getDataType, this method has no length check, so null or fewer than
		// four bytes makes arraycopy throw.
		byte[] magic=new byte[4];
		System.arraycopy(data, 0, magic, 0, 4);
		if((magic[0] == 'R' && magic[1] == 'Y' && magic[2] == 'D'
				&& magic[3] == 'V')||magic[0] == 'R' && magic[1] == 'V' && magic[2] == 'D'
				&& magic[3] == 'V'){
			return true;
		}
		return false;
	}
	/**
	 * 判断是否是音频数据
	 * 只比较前4个字节
	 * @param data
	 * @return true:是音频数据
	 */
	public static boolean isAudio(byte[] data){
		byte[] magic=new byte[4];
		boolean rst=false;
		if (data != null && data.length >= 4) {

			System.arraycopy(data, 0, magic, 0, 4);
			// Accepts "SPXA" or "RVDA"; AudioDecodeThread accepts only "RVDA" packets for
			// decoding.
			if ((magic[0] == 'S' && magic[1] == 'P' && magic[2] == 'X'
					&& magic[3] == 'A')||(magic[0] == 'R' && magic[1] == 'V' && magic[2] == 'D'
					&& magic[3] == 'A')) {
				rst = true;
			}
		}
			return rst;

	}
}
