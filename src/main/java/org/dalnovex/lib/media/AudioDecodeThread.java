/*
 * Plays a received audio stream. onData copies each incoming packet onto a synchronized queue.
 * run, on its own thread, waits until enough packets are queued, checks each one's "RVDA" header
 * and turns its G.711 a-law payload into 16-bit PCM for a streaming 8000 Hz mono AudioTrack. The
 * constructor opens and starts that track. run and release share one lock, so release waits until
 * the loop has exited before it frees the queue and the track.
 */
package org.dalnovex.lib.media;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.dalnovex.lib.util.AppUtils;

public class AudioDecodeThread implements Runnable,MediaDataCallback {
	private AudioTrack audioTrack;
	private boolean isWork=true;
	int bufLen=0;
	private final ReentrantLock lock=new ReentrantLock();	// 锁对象
	private List<byte[]> dataList;
	public AudioDecodeThread() {
		G711.init();
		isWork=true;
		// The receive thread adds while the playback thread takes.
		dataList = Collections.synchronizedList(new ArrayList<byte[]>());
		initAudio();
	}
	public void release(){
		// Cleared before taking the lock; the run loop holds the lock while it runs, so it must
		// see this flag and exit before release can go on.
		isWork=false;
		lock.lock();
		try {
			if(dataList!=null){
				dataList.clear();
			}
			// onData checks for null and then drops any further packets.
			dataList=null;
			releaseAudio();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	/** 初始化AudioTrack **/
	private void initAudio() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bufsize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// 播放*.pcm声音
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufsize, AudioTrack.MODE_STREAM);
		audioTrack.play();
	}
	/**
	 * 销毁音频解码对象
	 */
	private void releaseAudio() {
		audioTrack.stop();
		audioTrack.release();
	}
	
	@Override
	public void onData(byte[] data, int len) {
		if(data != null && len >= 0){
			// Copies len bytes so the caller may reuse data; a len larger than data.length makes
			// arraycopy throw.
			byte[] tmpBuf = new byte[len];
			System.arraycopy(data, 0, tmpBuf, 0, len);
			// Reads the field once, so a concurrent release cannot null it between the check and
			// the add.
			List<byte[]> list = dataList;
			if(list!=null){
				list.add(tmpBuf);
			}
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
		byte[] tempBuffer;
		lock.lock();
		try {
			
			System.out.println("audioTrack.play()");
			while (isWork) {
				// Playback starts only once 32 packets are queued, and the loop pauses again
				// whenever fewer remain, so about 31 packets stay buffered.
				if (dataList.size() < 32) {// 缓存队列数据量少时，休眠
					Thread.sleep(10);
					continue;
				}
				tempBuffer = dataList.remove(0);
				if(tempBuffer!=null){
					if (tempBuffer.length < RecvThread.HEADER_LEN) {
						AppUtils.write("Audio data length error！");
						continue;
					}
					if (tempBuffer[0] != 'R' || tempBuffer[1] != 'V'
							|| tempBuffer[2] != 'D' || tempBuffer[3] != 'A') {
						AppUtils.write("Audio data error！");
						continue;
					}
					// 去掉12字节的头部，剩余为G711 a-law数据
					byte[] alaw = new byte[tempBuffer.length - RecvThread.HEADER_LEN];
					System.arraycopy(tempBuffer, RecvThread.HEADER_LEN, alaw, 0, tempBuffer.length - RecvThread.HEADER_LEN);
					// One a-law byte decodes to one 16-bit sample, so 160 payload bytes play for
					// 20 ms at 8000 Hz.
					short[] pcm = new short[alaw.length];
					G711.alaw2linear(alaw, pcm, alaw.length);
					audioTrack.write(pcm, 0, pcm.length);
				}

				
				Thread.sleep(10);// 休眠10ms
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		
	}
}
