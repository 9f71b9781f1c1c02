/*
 * Tab label made of a count and a name, whose focused state gives a white background and
 * focusColor text and whose normal state gives a light-gray background and normalColor text. The
 * host sets both colors with setColor, fills in the count and name, and calls setFocus or
 * setNormal when the selection changes.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;

/**
 * 我的货源 售后 滚动指示条
 */
public class OngoingOrderIndicator extends FrameLayout {

    private Context context;

    private LinearLayout linearIndicator;
    private TextView txvIndicatorNum;
    private TextView txvIndicatorName;

    /**
     * Both colors default to 0, which is fully transparent, so setColor must be called before
     * setFocus or setNormal.
     */
    private int focusColor;// 高亮的颜色值
    private int normalColor;// 默认的颜色值

    public OngoingOrderIndicator(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public OngoingOrderIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_ongoing_order_indicator, this);

        linearIndicator = (LinearLayout) findViewById(R.id.linear_indicator);
        txvIndicatorNum = (TextView) findViewById(R.id.txv_indicator_num);
        txvIndicatorName = (TextView) findViewById(R.id.txv_indicator_name);
    }

    public void setNum(String num) {
        txvIndicatorNum.setText(num);
    }

    public void setName(String name){
        txvIndicatorName.setText(name);
    }

    public void setColor(int focusColor, int normalColor) {
        this.focusColor = focusColor;
        this.normalColor = normalColor;
    }

    public void setFocus() {
        // The background colors come from fixed resources; only the text colors follow setColor.
        linearIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        txvIndicatorNum.setTextColor(focusColor);
        txvIndicatorName.setTextColor(focusColor);
    }

    public void setNormal() {
        linearIndicator.setBackgroundColor(getResources().getColor(R.color.lightgray));
        txvIndicatorNum.setTextColor(normalColor);
        txvIndicatorName.setTextColor(normalColor);
    }

}
