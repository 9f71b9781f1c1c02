/*
 * PTZ action codes. Move and zoom codes overlap (1 means up or zoom out), so the command type
 * tells them apart.
 */
package org.dalnovex.lib.media.ptz;

public class PtzUtil {

	
    public static final int PTZ_STOP = 0;
    
    public static final int PTZ_UP = 1;
    public static final int PTZ_DOWN = 2;
    public static final int PTZ_LEFT = 3;
    public static final int PTZ_RIGHT = 4;
    
    public static final int PTZ_ZOOM_OUT = 1;
    public static final int PTZ_ZOOM_IN = 2;
    
}
