/*
 * Draws a pie chart from a list of PieData held by the view. chartUpdate fills the list, and
 * onDraw lays the pie on the left and a legend to its right, made of coloured boxes with labels
 * and one-decimal percentages. Slices start at twelve o'clock and run clockwise in list order.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.PieData;

import java.util.ArrayList;
import java.util.List;

/**
 * 饼图: draws one slice per PieData (its percentage of the circle, in its colour) and a legend of
 * the labels with their percentages beside the pie.
 */
public class PieChartView extends View {

	private final List<PieData> chartData = new ArrayList<PieData>();
	private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public PieChartView(Context context) {
		super(context);
		init();
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		slicePaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
	}

	/** Replaces the slices; the caller invalidates. */
	public void chartUpdate(List<PieData> data) {
		// The entries are added to the view's own list, so later changes to the caller's list do
		// not reach the chart; a null list leaves the chart empty.
		chartData.clear();
		if (data != null) {
			chartData.addAll(data);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0 || chartData.isEmpty()) {
			return;
		}
		// The pie takes the left part (at most 60 % of the width), the legend the rest.
		float margin = Math.min(w, h) * 0.08f;
		// E.g. w=500, h=300: margin = 300 * 0.08 = 24, diameter = min(300, 300) - 48 = 252.
		float diameter = Math.min(w * 0.6f, h) - 2 * margin;
		if (diameter <= 0) {
			return;
		}
		float left = getPaddingLeft() + margin;
		float top = getPaddingTop() + (h - diameter) / 2f;
		oval.set(left, top, left + diameter, top + diameter);

		float start = -90f;
		for (PieData slice : chartData) {
			// Percentage is out of 100, so 25 gives a 90 degree sweep; slices with zero or
			// negative sweep are skipped and do not advance the start angle.
			float sweep = (float) (slice.getPercentage() * 360 / 100);
			if (sweep <= 0) {
				continue;
			}
			slicePaint.setColor(slice.getSliceColor());
			canvas.drawArc(oval, start, sweep, true, slicePaint);
			start += sweep;
		}

		float lineHeight = textPaint.getTextSize() * 1.5f;
		float legendX = oval.right + margin;
		// Centres the legend's lines vertically, but the first baseline is never above one line
		// height below the top padding.
		float legendY = getPaddingTop() + Math.max(lineHeight, (h - lineHeight * chartData.size()) / 2f + lineHeight);
		float box = textPaint.getTextSize();
		for (PieData slice : chartData) {
			slicePaint.setColor(slice.getSliceColor());
			canvas.drawRect(legendX, legendY - box, legendX + box, legendY, slicePaint);
			String text = slice.getLabel() + " " + String.format("%.1f%%", slice.getPercentage());
			canvas.drawText(text, legendX + box * 1.5f, legendY, textPaint);
			legendY += lineHeight;
		}
	}
}
