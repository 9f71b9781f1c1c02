/*
 * Static helpers that send one camera pan, tilt or zoom command through
 * VideoHttpClient.ptzControl, each on its own new thread so the caller does not wait for the
 * request. Moves use command type 7 and zoom uses type 4, the same types
 * VideoImagePtzTouchListener reports. Each stop helper sends PTZ_STOP under its own type.
 */
package org.dalnovex.lib.media.ptz;

import org.dalnovex.lib.http.VideoHttpClient;

public class PtzAction {

	public static void ptzUp( final String cameraId , final int speed ){
		ptz( cameraId , 7 , PtzUtil.PTZ_UP , speed );
	}
	
	public static void ptzDown( final String cameraId , final int speed ){
		ptz( cameraId , 7 , PtzUtil.PTZ_DOWN , speed );
	}
	
	public static void ptzLeft( final String cameraId , final int speed ){
		ptz( cameraId , 7 , PtzUtil.PTZ_LEFT , speed );
	}
	
	public static void ptzRight( final String cameraId , final int speed ){
		ptz( cameraId , 7 , PtzUtil.PTZ_RIGHT , speed );
	}
	
	public static void ptzOrientationStop( final String cameraId , final int speed ){
		ptz( cameraId , 7 , PtzUtil.PTZ_STOP , speed );
	}
	
	public static void ptzZoomIn( final String cameraId , final int speed ){
		ptz( cameraId , 4 , PtzUtil.PTZ_ZOOM_IN , speed );
	}
	
	public static void ptzZoomOut( final String cameraId , final int speed ){
		ptz( cameraId , 4 , PtzUtil.PTZ_ZOOM_OUT , speed );
	}
	
	public static void ptzZoomOutStop( final String cameraId , final int speed ){
		ptz( cameraId , 4 , PtzUtil.PTZ_STOP , speed );
	}
	
	/**
	 * Each thread starts independently, so this code does not order two quick calls, such as a
	 * move followed by its stop.
	 */
	private static void ptz( final String cameraId , final int type , final int action , final int speed ){
		new Thread( new Runnable() {
			@Override
			public void run() {
				VideoHttpClient.getInstance().ptzControl( cameraId , type , action , speed );
			}
		}).start();
	}
}
