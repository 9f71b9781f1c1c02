/*
 * Receives PTZ commands chosen from touches: type 7 moves, type 4 zooms, and the action comes from
 * PtzUtil.
 */
package org.dalnovex.lib.media.ptz;

public interface PtzActionCallback {

	void onAction( int type , int action );
	
}
