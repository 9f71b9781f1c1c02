/*
 * Runs as a consumer beside RecvThread: onData copies each packet under the dataList lock into a
 * bounded FIFO and wakes the loop, and run takes one packet at a time, decodes it, shows it, then
 * sleeps for the SmoothFrame time computed from the backlog. The codec fields are used only from
 * run, opened on the first good frame or a change of resolution and released in its finally block.
 * release stops the loop by clearing isWork, emptying the queue and waking the waiter.
 */
package org.dalnovex.lib.media;

import android.graphics.Bitmap;

import java.util.LinkedList;

import org.dalnovex.lib.util.AppUtils;
import org.dalnovex.lib.util.ByteUtils;

/**
 * Queues the video packets RecvThread hands to onData (layout in RecvThread), decodes each frame
 * through H264Codec to RGB565, turns it into a Bitmap and gives it to the callback's onShow,
 * sleeping between frames as SmoothFrame says.
 */
public class VideoDecodeThread implements Runnable,MediaDataCallback {
	/** 缓存队列上限，超出时丢弃最早的帧 */
	private static final int MAX_QUEUE = 100;
	private final long id;
	/**
	 * Volatile because release writes it from another thread while run and onData read it.
	 */
	private volatile boolean isWork=true;
	private volatile MediaDataCallback callback;
	private final LinkedList<byte[]> dataList=new LinkedList<byte[]>();
	private final SmoothFrame smoothFrame=new SmoothFrame();
	/**
	 * Touched only on the run thread; coder > 0 means a decoder handle is open, and width/height
	 * are the resolution it was opened with.
	 */
	private H264Codec codec;
	private int coder=0;
	private int width=0;
	private int height=0;

	public VideoDecodeThread(long id) {
		this.id=id;
	}

	public void setMediaDataCallback(MediaDataCallback callback){
		this.callback=callback;
	}

	/**
	 * 停止解码；解码对象在线程结束时释放
	 */
	public void release(){
		isWork=false;
		callback=null;
		synchronized (dataList) {
			dataList.clear();
			dataList.notifyAll();
		}
	}

	@Override
	public void onData(byte[] data, int len) {
		if(!isWork||data==null||len<RecvThread.HEADER_LEN||len>data.length){
			return;
		}
		// The copy is needed because RecvThread reuses its receive buffer for the next packet as
		// soon as onData returns.
		byte[] tmpBuf=new byte[len];
		System.arraycopy(data, 0, tmpBuf, 0, len);
		synchronized (dataList) {
			// At 100 queued packets the oldest is dropped, so the 101st arrival evicts the first
			// and the newest frames are kept.
			if(dataList.size()>=MAX_QUEUE){
				dataList.removeFirst();
			}
			dataList.addLast(tmpBuf);
			dataList.notifyAll();
		}
	}

	@Override
	public void onShow(Bitmap bmp) {
	}

	@Override
	public void onMessage(int index, String message) {
	}

	@Override
	public void run() {
		try {
			while(isWork){
				byte[] packet;
				int left;
				synchronized (dataList) {
					if(dataList.isEmpty()){
						// The 200 ms timeout lets the loop see isWork go false even without a
						// notify; continue re-checks emptiness after any wakeup.
						dataList.wait(200);
						continue;
					}
					packet=dataList.removeFirst();
					// Taken inside the lock as a snapshot of the backlog for SmoothFrame.
					left=dataList.size();
				}
				smoothFrame.BeginNextFrame();
				Bitmap bmp=decode(packet);
				// Read once into a local so a concurrent release nulling the field cannot hit
				// between the check and the call.
				MediaDataCallback cb=callback;
				if(bmp!=null&&cb!=null&&isWork){
					cb.onShow(bmp);
				}
				smoothFrame.setBufSize(left);
				Thread.sleep(smoothFrame.SleepTime());
			}
		} catch (InterruptedException e) {
			AppUtils.write("video decode "+id+" interrupted");
		} finally {
			releaseCodec();
		}
	}

	/**
	 * 解码一个视频包（12字节头 + 一帧数据）
	 * @return 图像，数据不对时为null
	 */
	private Bitmap decode(byte[] packet){
		int type=MediaUtil.getDataType(packet, packet.length);
		if(type!=MediaUtil.H264_DATA&&type!=MediaUtil.DVR_DATA){
			AppUtils.write("video data error, thread = "+id);
			return null;
		}
		int len=ByteUtils.byte2int(packet, 4);
		int res=ByteUtils.byte2int(packet, 8);
		// The frame must fit after the 12-byte header, e.g. a 1012-byte packet allows len up to
		// 1000, and res must index MediaUtil.wight.
		if(len<0||len>packet.length-RecvThread.HEADER_LEN||res<0||res>=MediaUtil.wight.length){
			AppUtils.write("video header error, thread = "+id);
			return null;
		}
		if(!openCodec(MediaUtil.wight[res], MediaUtil.height[res])){
			return null;
		}
		byte[] frame=new byte[len];
		System.arraycopy(packet, RecvThread.HEADER_LEN, frame, 0, len);
		byte[] rgb=codec.decode(MediaUtil.DECODER, coder, frame, len, MediaUtil.RGB);
		if(rgb==null||rgb.length<width*height*2){
			return null;
		}
		// RGB565, 2 bytes a pixel, little-endian
		int[] pixels=new int[width*height];
		for(int i=0;i<pixels.length;i++){
			// Example: bytes 0x1F, 0xF8 give v = 0xF81F, so r = 31, g = 0, b = 31; replicating the
			// top bits maps 31 to 255 and 0 to 0, giving 0xFFFF00FF.
			int v=(rgb[2*i]&0xFF)|((rgb[2*i+1]&0xFF)<<8);
			int r=(v>>11)&0x1F, g=(v>>5)&0x3F, b=v&0x1F;
			pixels[i]=0xFF000000|(((r<<3)|(r>>2))<<16)|(((g<<2)|(g>>4))<<8)|((b<<3)|(b>>2));
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** 按分辨率创建解码对象，分辨率改变时重建 */
	private boolean openCodec(int w,int h){
		// An open codec is reused only for the same size; otherwise it is torn down and rebuilt.
		if(codec!=null&&coder>0&&w==width&&h==height){
			return true;
		}
		releaseCodec();
		codec=new H264Codec();
		if(!codec.initUnit(MediaUtil.DECODER)){
			codec=null;
			return false;
		}
		codec.setResolution(w, h);
		coder=codec.getCodec(MediaUtil.DECODER);
		if(coder<=0){
			codec.releaseUnit(MediaUtil.DECODER);
			codec=null;
			return false;
		}
		width=w;
		height=h;
		return true;
	}

	private void releaseCodec(){
		if(codec!=null){
			if(coder>0){
				codec.releaseCodec(MediaUtil.DECODER, coder);
			}
			codec.releaseUnit(MediaUtil.DECODER);
		}
		// Resetting coder keeps openCodec from treating a released handle as open.
		codec=null;
		coder=0;
	}
}
