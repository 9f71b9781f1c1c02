/*
 * Turns touches on the video image into PTZ commands sent through PtzActionCallback. A one-finger
 * drag of more than 120 px sends a single move (type 7). A second finger switches to zoom: the
 * first move after it compares the finger spacing with the spacing at that moment and sends a
 * single zoom (type 4). haveSend limits each gesture to one command. Lifting a finger sends one
 * stop for the matching type, and haveSendStop keeps the final ACTION_UP of a pinch from also
 * sending a move stop.
 */
package org.dalnovex.lib.media.ptz;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class VideoImagePtzTouchListener implements View.OnTouchListener {

    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    
    private int mode = 0;
    
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    
    private float oldDis = 0;
    private float newDis = 0;
    
    private ImageView videoImage;
    private PtzActionCallback callback;
    
    private boolean haveSend = false , haveSendStop = false;
    
    public VideoImagePtzTouchListener( ImageView videoImage , PtzActionCallback callback ){
    	this.videoImage = videoImage;
    	this.callback = callback;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch( ( event.getAction() & MotionEvent.ACTION_MASK ) ){
		case MotionEvent.ACTION_DOWN:
			mode = MODE_DRAG;
			
			downX = (int)event.getX();
			downY = (int)event.getY();
			
			haveSend = false;
			haveSendStop = false;
			
			break;
		case MotionEvent.ACTION_UP:
			mode = 0;
			
			if( !haveSendStop ){
				haveSendStop = true;
				callback.onAction( 7 , PtzUtil.PTZ_STOP );
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			if( mode == MODE_DRAG ){
				
				moveX = (int)event.getX();
				moveY = (int)event.getY();
				
				int bottom = videoImage.getBottom() - 50;
				
				// && binds tighter than ||, so once haveSend is set every later move is ignored.
				// Horizontal checks run first: a drag 130 px right and 130 px down sends
				// PTZ_RIGHT.
				if( downY > 100 && moveY < bottom &&  Math.abs( moveX - downX ) < 50 && Math.abs( moveY - downY ) < 50 || haveSend )
					break;
				
				if( moveX - downX > 120 ){
					callback.onAction( 7 , PtzUtil.PTZ_RIGHT );
					haveSend = true;
					break;
				}
				
				if( downX - moveX > 120 ){
					callback.onAction( 7 , PtzUtil.PTZ_LEFT );
					haveSend = true;
					break;
				}
				
				if( moveY - downY > 120 ){
					callback.onAction( 7 , PtzUtil.PTZ_DOWN );
					haveSend = true;
					break;
				}
				
				if( downY - moveY > 120 ){
					callback.onAction( 7 , PtzUtil.PTZ_UP );
					haveSend = true;
					break;
				}
				
			}else if( mode == MODE_ZOOM && !haveSend ){
				newDis = distance( event );
				// Equal spacing counts as spreading and sends PTZ_ZOOM_OUT.
				if( newDis >= oldDis ){
					callback.onAction( 4 , PtzUtil.PTZ_ZOOM_OUT );
					haveSend = true;
				}else{
					callback.onAction( 4 , PtzUtil.PTZ_ZOOM_IN );
					haveSend = true;
				}
			}
			
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = MODE_ZOOM;
			
			haveSend = false;
			haveSendStop = false;
			
			oldDis = distance( event );
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// With mode back at 0, moves of the remaining finger do nothing until a new
			// ACTION_DOWN.
			mode = 0;
			
			if( !haveSendStop ){
				haveSendStop = true;
				callback.onAction( 4 , PtzUtil.PTZ_STOP );
			}
			
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Reads pointer indices 0 and 1, so two pointers must be down; fingers 30 px and 40 px apart
	 * give 50.
	 */
	private float distance( MotionEvent event ){
		float x = event.getX( 1 ) - event.getX( 0 );
		float y = event.getY( 1 ) - event.getY( 0 );
		
		return (float) Math.sqrt( x * x + y * y );
	}
	
}
