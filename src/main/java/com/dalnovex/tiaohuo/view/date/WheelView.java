/*
 * Draws a vertical picker wheel over a WheelAdapter and turns finger drags into item changes.
 * Touch moves feed scroll(), which adds to a pixel offset, steps the current item each time the
 * offset passes half an item height and leaves the remainder for onDraw to shift the rows by.
 * setCurrentItem is the only place the item changes and notifies changing listeners; scrolling
 * listeners hear when a drag starts and ends.
 */
package com.dalnovex.tiaohuo.view.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮选择控件: shows the adapter's items in a vertical wheel; the middle row is the current
 * item, with the label drawn beside it. Dragging moves the wheel by whole items.
 */
public class WheelView extends View {

	/** Rows shown, the current one in the middle. */
	private static final int VISIBLE_ITEMS = 5;

	/** Text size in pixels; YYYYmmDD sets it from the screen density. */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private String label;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	/** Pixels dragged since the current item last changed. */
	private float scrollingOffset;
	private float lastY;
	private boolean isScrolling;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setFakeBoldText(true);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(2);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Sets the items. A current item past the new end moves to the last item (e.g. day 31 when
	 * the month becomes February).
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (count > 0 && currentItem >= count) {
			setCurrentItem(count - 1);
		}
		// Any partial drag offset is dropped since it was measured against the old items;
		// requestLayout is needed because the measured width depends on the adapter's maximum
		// length.
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects an item; an index outside the adapter is ignored. Changing listeners hear of a real
	 * change.
	 */
	public void setCurrentItem(int index) {
		// An out-of-range index, or any index with no adapter (count 0), returns with no notice;
		// listeners get the old index and the new one before the redraw.
		if (index < 0 || index >= getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		// Each row is twice the text size, so with TEXT_SIZE 24 the five visible rows need 240
		// pixels of height.
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLen = adapter == null ? 4 : Math.max(adapter.getMaximumLength(), 1);
		int labelLen = label == null ? 0 : label.length();
		// Allows 0.6 of the text size per digit, one text size per label character and one spare:
		// max length 4, a one-character label and TEXT_SIZE 24 give (int) (24 * 4.4) = 105, plus
		// padding.
		int wantWidth = (int) (TEXT_SIZE * (maxLen * 0.6f + labelLen + 1)) + getPaddingLeft() + getPaddingRight();
		int wantHeight = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec), resolveSize(wantHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		itemPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);

		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);

		int count = getItemsCount();
		// One row beyond each visible edge is drawn so items slide in during a drag: half is 3, so
		// indexes current-3 to current+3 are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		// ascent is negative, so subtracting this average moves the baseline down to centre the
		// text on each row's middle.
		float baseline = (valuePaint.descent() + valuePaint.ascent()) / 2f;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset - baseline;
			canvas.drawText(text, centerX, y, i == 0 ? valuePaint : itemPaint);
		}
		if (label != null && count > 0) {
			String current = adapter.getItem(currentItem);
			float textWidth = current == null ? 0 : valuePaint.measureText(current);
			Paint.Align align = valuePaint.getTextAlign();
			valuePaint.setTextAlign(Paint.Align.LEFT);
			// The label sits a quarter text size right of the current item's text, left-aligned;
			// the alignment is put back because the same paint draws the items.
			canvas.drawText(label, centerX + textWidth / 2f + TEXT_SIZE / 4f, centerY - baseline, valuePaint);
			valuePaint.setTextAlign(align);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even when disabled or empty, so they are never passed on.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrolling) {
				isScrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingStarted(this);
				}
			}
			scroll(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing drops the leftover offset so the rows snap back onto whole items.
			scrollingOffset = 0;
			if (isScrolling) {
				isScrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			invalidate();
			break;
		}
		return true;
	}

	/** Moves the wheel by dy pixels: down shows earlier items, up later ones. */
	private void scroll(float dy) {
		int itemHeight = getItemHeight();
		scrollingOffset += dy;
		int count = getItemsCount();
		int index = currentItem;
		// E.g. itemHeight 48 and offset 60: it passes 24, the index drops by one and the offset
		// becomes 12, drawn as rows shifted 12 pixels down.
		while (scrollingOffset > itemHeight / 2f && index > 0) {
			index--;
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -itemHeight / 2f && index < count - 1) {
			index++;
			scrollingOffset += itemHeight;
		}
		// The wheel stops at its ends.
		if (index == 0 && scrollingOffset > 0) {
			scrollingOffset = 0;
		}
		if (index == count - 1 && scrollingOffset < 0) {
			scrollingOffset = 0;
		}
		// setCurrentItem ignores an unchanged index, so listeners fire only when a whole step was
		// made.
		setCurrentItem(index);
		invalidate();
	}
}
