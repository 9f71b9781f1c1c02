/*
 * Keeps a TCP connection that carries XML command messages encoded as GB2312. open starts three
 * runnables on their own threads, and they share the socket, its streams and the synchronized
 * request queue dataList. Send writes one queued request every 10 ms. RecvThread connects,
 * retrying each second, and hands every complete message it reads to the listener. HeartThread
 * queues a 9999 heartbeat about every 5 s. Only RecvThread connects: an I/O error in either thread
 * closes the socket and nulls the streams, which ends the inner read loop so RecvThread
 * reconnects.
 */
package org.dalnovex.lib.service.cmd;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientSocket {

	private static final String TAG  =  "ClientSocket";
	
	private String serverIp ;
	
	private int port ;
	
	private Socket socket;
	
	private OutputStream outStream;
	private InputStream inStream;

	private CommandParser cmdParser = new CommandParser();
	protected List<SocketData>dataList;
	private CommandListener listener;
	
	private Send sendThread;
	
	private  RecvThread recvThread;
	
	private HeartThread heartThread;
	
	
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}


	/*---------------------- TCP 连接相关操作   ---------------------*/
	
	public void open( final String serverIp , final int port ){
		this.serverIp = serverIp;
		this.port = port;
		
		// Each open makes a fresh queue. stop sets it to null, so every user copies the reference
		// and checks it for null first.
		dataList = Collections.synchronizedList( new ArrayList<SocketData>() );
		
		sendThread = new Send();
		
		sendThread.startSend();
		
		new Thread(sendThread).start();
		
		recvThread = new RecvThread();
		recvThread.startRecv();
		new Thread(recvThread).start();
		
		heartThread = new HeartThread();
		
		heartThread.startHeart();
		new Thread(heartThread).start();
       
	}


	/**
	 * The stop calls block until each loop exits, so they run on a separate thread. Send stops
	 * first because its socket shutdown also ends a blocked read.
	 */
	public void stop(){
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				if( sendThread != null ){
					sendThread.stopSend();
					sendThread = null;
				}
				
				if( recvThread != null ){
					recvThread.stopRecv();
					recvThread = null;
				}
				
				
				if(heartThread != null){
					heartThread.stopHeart();
					heartThread = null;
				}
			}
		}).start();
		
		List<SocketData> list = dataList;
		if( list != null ){
			list.clear();
			dataList = null;
		}
	}


	 /**
	  * Returns an empty string if encoding throws, while saveXmlParser returns null on serializer
	  * errors; Send skips both.
	  */
	 private String format( SocketData sData ){
	    	String xml = "";
	    	try {
	    		 xml = cmdParser.encode( sData );
			} catch (Exception e) {

			}
	    	return xml;
	    }

	   private void sendHeart()
	   {
		   SocketData sData = new SocketData();
		   // params must be non-null because the encoder iterates it. The heartbeat is dropped if
		   // the queue is already gone.
		   sData.params = new ArrayList<CommandParams>();
		   sData.commandId = 9999;
		   sData.commandName = "9999";
		   sData.type = "COMMAND_REQUEST";
		   List<SocketData> list = dataList;
		   if(list !=null)
		   list.add(sData);
		     
		   Log.d("heart", "send heart");
	   }  
	  
	
	private boolean connect( String serverIp , int port ){
		boolean connected = false;
		try {
			socket = new Socket();
			// Connect timeout is 15 s. No read timeout is set, so a read blocks until data arrives
			// or the socket is closed or shut down.
			socket.connect( new InetSocketAddress( serverIp , port ) , 15 * 1000 );
			
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
			
			connected = true;
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
		return connected;
	}
	
	/**
	 * Half-closing both directions makes a blocked read return -1 and later writes fail, so each
	 * loop gets back to its flag check.
	 */
	private void shutdown(){
		if( socket != null ){
			try {
				if( !socket.isInputShutdown() )
					socket.shutdownInput();//为收线程设置一个中断点以中断数据读取
				
				if( !socket.isOutputShutdown() )
					socket.shutdownOutput();//为发线程设置一个中断点
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each field is nulled after closing so the other threads' null checks treat the connection as
	 * gone.
	 */
	private void disConnect(){
		try {
			if( socket!= null ){
				
				if(inStream!=null)
				{
					inStream.close();
					inStream= null;
				}
				if(outStream!=null)
				{
					outStream.close();
					outStream = null;
				}
				if(socket!=null)
				{
					socket.close();
					socket = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/*---------------------- 发送、接收线程   ---------------------*/
	
	private class Send implements  Runnable{

		private boolean isSend = false;
		private Object exitSend = new Object();
		private boolean isExit = false;
		
		public Send() {
		}
		
		public void startSend(){
			isSend = true;
		}
		
		public void stopSend(){
			isSend = false;
			List<SocketData> list = dataList;
			if( list != null ){
				list.clear();
				dataList = null;
			}
			
			shutdown();//中断发送线程
			// isExit is read under the same lock that run uses to set it, so a loop that has
			// already finished is not waited on and its notification cannot be missed.
			synchronized ( exitSend ) {
				if( !isExit ){
					try {
						exitSend.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
				disConnect();
		}
		
		@Override
		public void run() {

			while( isSend ){

				// Oldest request first, taken under the list's lock: other threads add to it and
				// stop clears it.
				List<SocketData> list = dataList;
				SocketData data = null;
				if( list != null ){
					synchronized ( list ) {
						if( list.size() > 0 )
							data = list.remove( 0 );
					}
				}
				if( data != null ){
					String xml = format( data );
					if( xml != null && !xml.trim().equals( "" ) && outStream != null ){
						try {
							// After a failed write the request is already off the queue and is
							// lost; the disconnect makes RecvThread reconnect.
							outStream.write( xml.getBytes( "gb2312" ) );
							outStream.flush();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							disConnect();
						} catch (IOException e) {
							e.printStackTrace();
							disConnect();
						}
					}
				}
				
				sleep_( 10 );
			}
			
			synchronized ( exitSend ) {
				isExit = true;
				exitSend.notifyAll();
			}
			
		}

		
		
	}
	
	private class RecvThread implements  Runnable{

		/**
		 * Holds received bytes until whole messages can be cut out; bufLen counts the unconsumed
		 * bytes at the start.
		 */
		final int bSize = 1024 * 1024 * 3;
		byte[] dataBuf = new byte[bSize];
		byte[] buffer = new byte[1024];
		
		int bufLen = 0;
		
		// "<?xml"
		byte[] head = new byte[]{ 0x3C , 0x3F , 0x78 , 0x6D , 0x6C };
		// "</command>"
		byte[] token = new byte[]{ 0x3C , 0x2F , 0x63 , 0x6F , 0x6D , 0x6D, 0x61  , 0x6E , 0x64 , 0x3E };
		
		private boolean isRecv = false;
		private Object exitRecv = new Object();
		private boolean isExit = false;
		SocketData sData;
		public void startRecv(){
			isRecv = true;
		}
		

		
		public void stopRecv(){
			isRecv = false;
			shutdown();
			synchronized ( exitRecv ) {
				if( !isExit ){
					try {
						exitRecv.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			
			disConnect();
			
			dataBuf = null;
			buffer = null;
		}
		
		@Override
		public void run() {

			while( isRecv ){
				
				if( !connect( serverIp , port ) ) {
					sleep_( 1000 );
					continue;
				}
				
				while( isRecv && inStream != null ){

					read();

					sleep_( 10 );
				}
			}
			
			synchronized ( exitRecv ) {
				isExit = true;
				exitRecv.notifyAll();
			}
		}

		private int read(){
			int bytesRead = 0;

			try {
				bytesRead = inStream.read( buffer , 0 , buffer.length );
			} catch (SocketException e) {
				e.printStackTrace();
				disConnect();
				return -1;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				disConnect();
				return -2;
			} catch ( IOException e ) {
				e.printStackTrace();
				disConnect();
				return -3;
			}
			// The server closed the connection: dropped like a read error, so the outer loop reconnects.
			if( bytesRead < 0 ){
				disConnect();
				return -1;
			}
			
			if( bytesRead > 0 ){
				// A chunk that would reach 3 MB is dropped, but the bytes already held are still
				// scanned.
				if( bufLen + bytesRead < bSize ){
					System.arraycopy( buffer , 0 , dataBuf , bufLen , bytesRead );
					bufLen += bytesRead;
				}
				
				int lastIndex = 0;
				int headPos = 0;
				// headPos tracks the latest "<?xml" start seen. A "</command>" at i closes a
				// message that runs from headPos through the token, so a head at 0 and a token at
				// 90 give 100 bytes.
				for( int i = 0; i < bufLen ; i++ ){
					if( i + head.length <= bufLen ){
						int hcount = 0;
						for( int k = 0; k < head.length; k++ ){
							if( dataBuf[ i + k ] == head[ k ] ){
								hcount++;
							}
						}
						if( hcount == head.length){
							headPos = i;
						}
					}
					
					if( i + token.length > bufLen )
						continue;
					
					int count = 0;
					for( int j = 0; j < token.length ; j++ ){
						if( dataBuf[ i + j ]  == token[ j ]  ){
							count++;
						}
					}
					if( count == token.length ){
						byte[] tmp = new byte[token.length + i - headPos];
						System.arraycopy( dataBuf , headPos , tmp , 0  , tmp.length );
						
						String xml = "";
						try {
							xml = new String( tmp,"gb2312" );
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						 
						int cmdId;
						// Catches the NumberFormatException from a non-numeric name and the
						// failure that follows when readXmlParser returns null. The bad message is
						// still consumed.
						try {
							sData = cmdParser.decode( xml.trim() );
							cmdId = Integer.parseInt( sData.commandName );
						} catch ( RuntimeException e ) {
							e.printStackTrace();
							sData = null;
							lastIndex = i + token.length;
							i += token.length - 1;
							continue;
						}
						
						// Heartbeat replies are logged and then still delivered to the listener
						// like any other message.
						if( sData.commandName.trim().equals( "9999" ))
						{
							Log.d(TAG,"update heart time");
						}
						// The listener runs on this receive thread, so slow handling delays
						// reading.
						if( listener != null )
							listener.onRecv(  cmdId , sData );
						
						lastIndex = i + token.length;
						// With the loop's i++, scanning resumes at the first byte after the token.
						i += token.length - 1;
					}
	
				}
				
				// Leftover bytes of an unfinished message move to the front, so bufLen 150 and
				// lastIndex 100 keep 50 bytes. With lastIndex 0 no message was complete, and the
				// buffer stays as it is.
				if(lastIndex > 0 && lastIndex < bufLen ){
					
					bufLen = bufLen - lastIndex;
					
					System.arraycopy( dataBuf , lastIndex , dataBuf , 0  , bufLen );
				}
				
				else if(lastIndex == bufLen ){
					bufLen = 0;
				}
			}
			return 0;
		}
		
	}
	
	
	private class HeartThread implements  Runnable{

		private Object exitHeart = new Object();
		private boolean isExit = false;
		private boolean isHeart = false;
		/**
		 * Starting at 500 queues a heartbeat on the first pass and then every 500 passes of about
		 * 10 ms. While disconnected the count still resets, so the next try comes about 5 s later.
		 */
		private int count = 500; 
		
		public void startHeart(){
			isHeart = true;
		}
		
		public void stopHeart(){
			isHeart = false;
			synchronized ( exitHeart ) {
				if( !isExit ){
					try {
						exitHeart.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		public void run() {

			while( isHeart ){
			  if(count==500)
				{
				  if(outStream!=null)
						sendHeart();
					
					count =0; 	  
				}
			  
				sleep_( 10 );
				count++;
			}
			
			synchronized ( exitHeart ) {
				isExit = true;
				exitHeart.notifyAll();
			}
		}
		
	}
	
	/*---------------------- 工具方法   ---------------------*/
	
	private void sleep_( int time ){
		// An interruption is only logged; the loops stop through their flags.
		try {
			Thread.sleep( time );
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
