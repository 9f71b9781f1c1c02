/*
 * Provides wheel items as the decimal strings of the integers from minValue to maxValue inclusive,
 * e.g. 1 to 12 gives 12 items.
 */
package com.dalnovex.tiaohuo.view.date;

/**
 * Numeric wheel adapter: the integers from minValue to maxValue, inclusive.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Width in characters of the widest number, plus one for a minus sign: -5 to 12 gives 2 +
		// 1 = 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int len = Integer.toString(max).length();
		if (minValue < 0) {
			len++;
		}
		return len;
	}
}
