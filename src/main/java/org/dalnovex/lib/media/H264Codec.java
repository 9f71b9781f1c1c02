package org.dalnovex.lib.media;

import me.abitno.vplayer.X264Com;

import org.dalnovex.lib.util.AppUtils;

/**
 * Wraps X264Com. Resolution, mode, QP and key-frame rate are only stored here and take effect when
 * getCodec creates a coder.
 */
public class H264Codec {
	protected X264Com codec;
	protected int width;
	protected int height;
	protected int quality=0;
	protected int mode=0;
	protected int keyFrameRate=0;
	
	
	protected boolean isKey=false;//是否强制关键帧
	
	public H264Codec() {
		codec=new X264Com();
	}
	/**
	 * 初始化
	 * @param type:0:编码器；1解码器
	 * @return true:初始化成功；false：初始化失败
	 */
	public boolean initUnit(int type){
		// A native result greater than 0 means success.
		return codec.initUnit(type)>0?true:false;
	}
	
	/**
	 * 释放
	 * @param type:0:编码器；1解码器
	 */
	public void releaseUnit(int type){
		codec.releaseUnit(type);
	}
	/**
	 * 设置编码分辨率
	 * @param width
	 * @param height
	 */
	public void setResolution(int width,int height){
		this.width=width;
		this.height=height;
	}
	/**
	 * 设置编码的模式
	 * @param mode
	 * @return 1:有效；0：无效
	 */
	public int setMode(int mode){
		this.mode=mode;
		return 1;
	}
	/**
	 * 设置编码图像质量
	 * @param qp
	 * @return 1:有效；0：无效
	 */
	public int setQP(int qp){
		quality=qp;
		return 1;
	}
	/**
	 * 设置关键帧速率
	 * @param keyFrameRate
	 * @return 1:有效；0：无效
	 */
	public int setKeyFrameRate(int keyFrameRate){
		this.keyFrameRate=keyFrameRate;
		return 1;
	}
	/**
	 * 判断是否是关键帧
	 * @param coder:编解码对象
	 * @return true:是关键帧；false:不是关键帧
	 */
	public boolean isKey(int coder){
		return codec.isKey(coder);
	}
	/**
	 * 编码数据
	 * @return 编码后的数据
	 */
	public byte[] encode(int type ,int coder,byte[] data,int len,int color){
		byte[] enData=null;
		int gKey=0;
		// Forces a key frame for this one encode call.
		if(isKey){
			gKey=1;
		}
		if(color==MediaUtil.RGB){
			enData=codec.encode(type, coder, data, len, gKey);
		}else if(color==MediaUtil.YUV420){
			
			enData=codec.encodeN(type, coder, data, len, gKey);
		}
		// Cleared after every encode, so requestKey affects only the next frame.
		isKey=false;//恢复默认状态
		return enData;
	}
	/**
	 * 强制关键帧编码
	 */
	public void requestKey(){
		isKey=true;
	}
	/**
	 * 解码数据
	 * @return 解码后的数据
	 */
	public byte[] decode(int type ,int coder,byte[] data,int len,int color){
		byte[] deData=null;
		if(color==MediaUtil.RGB){
			deData=codec.decode(type, coder, data, len);
		}else if(color==MediaUtil.YUV420){
			deData=codec.decodeN(type, coder, data, len);
		}
		return deData;
	}
	/**
	 * 创建编解码对象
	 * @param type
	 */
	public int getCodec(int type){
		// Uses the settings stored at this moment; later setter calls do not change an existing
		// coder.
		return codec.getCoder(type,width, height, mode, quality, keyFrameRate);
	}
	
	/**
	 * 释放编解码对象
	 * @param type
	 * @param coder
	 */
	public void releaseCodec(int type,int coder){
		codec.releaseCoder(type, coder);
		AppUtils.write("codec", "releaseCoder!!!!");
	}

}
