/*
 * Paces video playback by choosing, for each frame, how long to wait before showing the next one.
 * The wait nudges the count of buffered frames, which the caller reports through setBufSize,
 * toward a target of buffer time × frame rate. The caller marks each frame's start with
 * BeginNextFrame and then asks SleepTime for the wait. startPTZ switches to a 500 ms buffer and a
 * lower minimum gap, and SleepTime restores the 2000 ms defaults once 10 s have passed.
 */
package org.dalnovex.lib.media;

public class SmoothFrame {
	
	/**
	 * 正常播放时的帧率
	 */
	private int frameRate = 0;
	
	/**
	 * 默认缓冲时长
	 */
	private final int defaultBufTime = 2000;
	
	/**
	 * 本地变量，缓冲时长
	 */
	private int bufTime = defaultBufTime;
	
	/**
	 * 稳定缓冲区
	 */
	private int stableBufSize = 30;
	
	/**
	 * 默认缓冲消除系数
	 */
	private final float defaultTurboPersent = 0.3f;
	
	/**
	 * 云台控制时的缓冲消除系数
	 */
	private final float defaultTurboPersentPTZ = 0.2f;
	
	/**
	 * 本地变量，缓冲消除系数
	 */
	private float curTurboPersent = defaultTurboPersent;
	
	/**
	 * 收缩因子在调节缓冲区大小时影响很微弱
	 */
	private int persent = 50;
	
	/**
	 * 记录一帧的处理时间
	 */
	private long beginTime = System.currentTimeMillis();
	
	/**
	 * 云台下达延时指令后，缓存大小降低到正常值的时间
	 */
	private final long defultPTZDelayTime = 10000; 
	
	/**
	 * 最后一次接收到云台控制的时刻
	 */
	private long lastPTZTime = 0;
	
	/**
	 * 最前一次转动到当前时刻的时间间隔
	 */
	private long curDelayTime = 0; 
	
	/**
	 * 云台控制时缓冲时长
	 */
	private final long defaultBufTimePTZ = 500;
	
	/**
	 * 标记当前是否处于云台控制状态
	 */
	private boolean flagPTZ = false;
	
	/**
	 * 默认帧间距
	 */
	private int normalFrameTime = 125;
	
	/**
	 * 最小帧间距
	 */
	private int minFrameTime = (int) (normalFrameTime * curTurboPersent);
	
	/**
	 * 最大帧间距
	 */
	private int maxFrameTime = (int) (normalFrameTime * 1.5);
	
	/**
	 * 当前缓冲大小, 主要根据外部设定
	 */
	private int bufSize = 0;
	
	
	/**
	 * frameRate is set directly, so normalFrameTime keeps its 125 ms default and a later
	 * setFrameRate(9) changes nothing; stableBufSize becomes 2000 ms × 9 fps = 18 frames.
	 */
	public SmoothFrame(){
		frameRate = 9;
		setBufferTime(bufTime);
	}
	
	
	public void setMinTurboPersent(float persent){
		curTurboPersent = persent;
		minFrameTime = (int) (normalFrameTime * curTurboPersent);
	}
	
	public void setBufferTime( int time ){
		bufTime = time;
		reCaculateStableBuffize();
	}

	public int getBufferTime(){
		return bufTime;
	}

	public int getBufSize() {
		return bufSize;
	}

	public void setBufSize(int bufSize) {
		this.bufSize = bufSize;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		if( this.frameRate != frameRate ){
			this.frameRate = frameRate;
			// Integer division: 25 fps gives a 40 ms gap with bounds of 12 and 60 ms at the 0.3
			// factor, and a rate of 0 throws ArithmeticException.
			normalFrameTime = 1000 / this.frameRate;
			minFrameTime = (int) (normalFrameTime * curTurboPersent);
			maxFrameTime = (int) (normalFrameTime * 1.5);
			reCaculateStableBuffize();
		}
	}

	public int getPersent() {
		return persent;
	}

	public void setPersent(int persent) {
		this.persent = persent;
	}
	
	
	private void reCaculateStableBuffize(){
		stableBufSize = (int) ( bufTime / 1000.0 * frameRate );
	}
	
	/**
	 * 计算播放每一个数据包的数据时时间间隔
	 */
	public int SleepTime()
	{
		// The gap grows with the square of the relative shortfall, scaled by persent. With a
		// target of 18 and persent 50, bufSize 9 gives disBuf 10 and disTime 1, so 250 ms is
		// clamped to the 187 ms maximum and playback slows while the buffer fills. bufSize 27
		// gives disTime -1, so 0 ms is raised to the 37 ms minimum and playback speeds up.
		double disBuf = (stableBufSize - bufSize) / (stableBufSize * 1.0) * 10 / (persent * 0.01);
		double disTime = disBuf * disBuf * 0.01 * (stableBufSize > bufSize ? 1 : -1);
		int retTime = (int) (normalFrameTime * (1 + disTime));
		if (retTime < minFrameTime)
			retTime = minFrameTime;
		if (retTime > maxFrameTime)
			retTime = maxFrameTime;
		
		long decodePassTime = System.currentTimeMillis() - beginTime;
		retTime = (int) (retTime - decodePassTime);
		
		if (retTime < 1)
		{
			retTime = 1;
		}
		
		if (flagPTZ)
		{
			// Each call adds the time since the previous one, so curDelayTime holds the total time
			// since startPTZ as of this call.
			curDelayTime += System.currentTimeMillis() - lastPTZTime;
			lastPTZTime = System.currentTimeMillis();
			if (curDelayTime >= defultPTZDelayTime)
			{
				flagPTZ = false;
				setBufferTime(defaultBufTime);
				setMinTurboPersent(defaultTurboPersent);
			}
		}
		
		return retTime;
	}
	
	
	public void BeginNextFrame(){
		beginTime = System.currentTimeMillis();
	}
	
	
	/**
	 * 进入云台控制状态
	 */
	public void startPTZ()
	{
		flagPTZ = true;
		lastPTZTime = System.currentTimeMillis();
		curDelayTime = 0;
		setMinTurboPersent(defaultTurboPersentPTZ);
		setBufferTime((int) defaultBufTimePTZ);
	}
	
}
