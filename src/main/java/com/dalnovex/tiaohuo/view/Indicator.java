/*
 * Tab label with a bar underneath that shows in the focus color when selected and is hidden
 * otherwise. The host calls setColor once with both colors, then switches between setFocus and
 * setNormal as the selection changes.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;

/**
 * 我的货源 售后 滚动指示条
 */
public class Indicator extends FrameLayout{

	private Context context;

	private LinearLayout linearIndicator;
	private TextView txvIndicator;

	/**
	 * Both colors default to 0, which is fully transparent, so setColor must be called before
	 * setFocus or setNormal.
	 */
	private int focusColor;// 高亮的颜色值
	private int normalColor;// 默认的颜色值

	public Indicator(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater.from(context).inflate(R.layout.layout_indicator, this);

		linearIndicator = (LinearLayout) findViewById(R.id.linear_indicator);
		txvIndicator = (TextView) findViewById(R.id.txv_indicator);
	}

	public void setText(String text) {
		txvIndicator.setText(text);
	}

	public void setColor(int focusColor, int normalColor) {
		this.focusColor = focusColor;
		this.normalColor = normalColor;
	}

	public void setFocus() {
		linearIndicator.setVisibility(View.VISIBLE);
		linearIndicator.setBackgroundColor(focusColor);
		txvIndicator.setTextColor(focusColor);
	}

	public void setNormal() {
		// The bar is hidden in the normal state, so only the text shows normalColor.
		linearIndicator.setVisibility(View.GONE);
		linearIndicator.setBackgroundColor(normalColor);
		txvIndicator.setTextColor(normalColor);
	}

}
