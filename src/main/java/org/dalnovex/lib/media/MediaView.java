/*
 * A video display layout that stacks a full-size image view under a centred "loading..." label,
 * with a progress bar placed above the label. It has only the (Context, AttributeSet) constructor
 * used when inflating from layout XML. Callers receive touch events on the image through
 * setImageViewTouch.
 */
package org.dalnovex.lib.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaView extends RelativeLayout {

	/**
	 * Fixed ids let RelativeLayout rules refer to sibling views; the progress bar's ABOVE rule
	 * uses the label's id.
	 */
	private final int ID_VIDEO_IMAGE=1;
	private final int ID_LOAD_TEXT=2;
	private final int ID_PROGRESS_BAR=3;
	
	private RelativeLayout.LayoutParams videoImageLayoutParams;
	private ImageView videoImage;
	
	private RelativeLayout.LayoutParams loadTextLayoutParams;
	private TextView loadText;
	
	private RelativeLayout.LayoutParams progressBarLayoutParams;
	private ProgressBar progressBar;
	
	public MediaView(Context context, AttributeSet attrs) {
		super(context,attrs);
		//显示图片
		videoImageLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		videoImage=new ImageView(context);
		videoImage.setId(ID_VIDEO_IMAGE);
		// FIT_XY stretches each frame to fill the view and ignores its aspect ratio.
		videoImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Added first, so the label and progress bar added later are drawn on top of it.
		this.addView(videoImage, videoImageLayoutParams);
		
		//加载提示信息
		loadTextLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		loadTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		loadTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		loadText=new TextView(context);
		loadText.setBackgroundColor(Color.BLACK);
		loadText.setText("loading...");
		loadText.setId(ID_LOAD_TEXT);
		this.addView(loadText, loadTextLayoutParams);
		
		//显示加载
		progressBarLayoutParams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the bar just above the centred label, so the two sit stacked in the middle of the
		// view.
		progressBarLayoutParams.addRule(RelativeLayout.ABOVE,loadText.getId());
		progressBar=new ProgressBar(context);
		progressBar.setId(ID_PROGRESS_BAR);
		this.addView(progressBar, progressBarLayoutParams);
	}
	
	public void setImageViewTouch(View.OnTouchListener l){
		videoImage.setOnTouchListener(l);
	}

}
