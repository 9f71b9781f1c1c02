/*
 * A process-wide registry of media sessions, kept in maps under a shared id. Each session is a
 * receive thread feeding a video decode thread, with an optional audio decode thread. start builds
 * and starts the receive and decode pair under the lock and returns a new id. stop and stopAudio
 * look the objects up by id, release them on short-lived helper threads and drop them from the
 * maps. startAudio attaches an audio decoder to an existing receive thread's audio callback.
 */
package org.dalnovex.lib.media;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.dalnovex.lib.util.AppUtils;

public class MediaManage {
	private static MediaManage instance;
	/**
	 * Last id handed out; ids start at 1 and rise by one per start call with a non-null callback,
	 * so the failure value -1 never collides with one.
	 */
	private long threadId=0;
	private final ReentrantLock lock=new ReentrantLock();	// 锁对象
	private HashMap<Long,RecvThread> receiveThreadMap;
	private HashMap<Long,VideoDecodeThread> decodeThreadMap;
	private HashMap<Long,AudioDecodeThread> audioThreadMap;
	private MediaManage(){
		receiveThreadMap=new HashMap<Long,RecvThread>();
		decodeThreadMap=new HashMap<Long,VideoDecodeThread>();
		audioThreadMap=new HashMap<Long,AudioDecodeThread>();
	}
	
	public static MediaManage getInstance(){
		if(instance==null){
			instance=new MediaManage();
		}
		return instance;
	}
	
	/**
	 * 开启视频线程
	 * @param username
	 * @param cameraId
	 * @param callback:如果为空，则下面不做处理，返回-1
	 * @return：开启视频传输通道id,为-1时开启失败。
	 */
	public long start(String username,String cameraId,MediaDataCallback callback){
		long id=0;
		lock.lock();
		// The lock is released by hand here because this return comes before the try/finally.
		if(callback==null){
			lock.unlock();
			return -1;
		}
		try {
			id=++threadId;
			VideoDecodeThread decodeThread=new VideoDecodeThread(threadId);
			decodeThread.setMediaDataCallback(callback);
			RecvThread recvThread=new RecvThread(username,cameraId,threadId);
			// Video flows from the receive thread to the decode thread and then to the callback;
			// the callback also gets the receive thread's messages directly.
			recvThread.setVideoCallback(decodeThread);
			recvThread.setMessageCallback(callback);
			
			Thread vThread=new Thread(decodeThread);
			Thread recv=new Thread(recvThread);
			vThread.start();
			recv.start();
			receiveThreadMap.put(threadId, recvThread);
			decodeThreadMap.put(threadId, decodeThread);
			AppUtils.write("start thread = "+threadId);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
		// The new id, taken under the lock, is returned even if starting the threads threw.
		return id;
	}
	/**
	 * 销毁指定id的线程
	 * @param id
	 */
	public void stop(long id){
		lock.lock();
		try {
			Log.d("media", "stop thead = "+id);
			VideoDecodeThread decodeThread=decodeThreadMap.get(id);
			RecvThread recvThread=receiveThreadMap.get(id);
			/**先销毁接收线程**/
			(new Thread(new ReleaseRecvThread(recvThread))).start();
			/**再销毁视频解码线程**/
			(new Thread(new ReleaseDecodeThread(decodeThread))).start();
			// Release runs on new threads, so stop returns without waiting; the two are started in
			// order but may finish in any order. The map entries are removed at once. An unknown
			// id yields null objects, which the helpers only log.
			decodeThreadMap.remove(id);
			receiveThreadMap.remove(id);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}

	/***
	 * 开启音频解析线程
	 * @param threadId
	 * @return 找到对应接收线程时为true
     */
	public boolean startAudio(long threadId){
		// The audio thread is started and stored even when no receive thread has this id; false is
		// then returned, and the thread gets no data until stopAudio releases it.
		AudioDecodeThread aThread=new AudioDecodeThread();
		Thread thread=new Thread(aThread);
		thread.start();
		audioThreadMap.put(threadId, aThread);
		RecvThread recvThread=receiveThreadMap.get(threadId);
		if(recvThread!=null){
			recvThread.setAudioCallback(aThread);
			return true;
		}else{
			return false;
		}
	}
	public void stopAudio(long threadId){
		// An id with no audio thread gives null, which ReleaseAudioDecodeThread only logs.
		AudioDecodeThread aThread=audioThreadMap.get(threadId);
		(new Thread(new ReleaseAudioDecodeThread(aThread))).start();
		audioThreadMap.remove(threadId);
	}
	/**
	 * Runs one object's release off the caller's thread and tolerates a null object; the two
	 * classes below do the same for audio and receive threads.
	 */
	private class ReleaseDecodeThread implements Runnable{
		private VideoDecodeThread decodeThread;
		public ReleaseDecodeThread(VideoDecodeThread decodeThread) {
			this.decodeThread=decodeThread;
		}
		@Override
		public void run() {
			if(decodeThread!=null){
				decodeThread.release();
				decodeThread=null;
			}else{
				Log.d("null", "decodeThread is null");
			}
		}
	}
	private class ReleaseAudioDecodeThread implements Runnable{
		private AudioDecodeThread audioDecodeThread;
		public ReleaseAudioDecodeThread(AudioDecodeThread audioDecodeThread) {
			this.audioDecodeThread=audioDecodeThread;
		}
		@Override
		public void run() {
			if(audioDecodeThread!=null){
				audioDecodeThread.release();
				audioDecodeThread=null;
			}else{
				Log.d("null", "audioDecodeThread is null");
			}
		}
	}
	private class ReleaseRecvThread implements Runnable{
		private RecvThread recvThread;
		public ReleaseRecvThread(RecvThread recvThread) {
			this.recvThread=recvThread;
		}
		@Override
		public void run() {
			if(recvThread!=null){
				recvThread.release();
				recvThread=null;
			}else{
				Log.d("null", "recvThread is null");
			}
		}
	}
}
