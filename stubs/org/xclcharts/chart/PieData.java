/* Stand-in for XCL-Charts (outside code, not served): one pie slice, its share in percent (the
 * drawing is done by the app's PieChartView). */
package org.xclcharts.chart;

public class PieData {

	private final String key;
	private final String label;
	private final double percentage;
	private final int sliceColor;
	private final boolean selected;

	public PieData(String key, String label, double percentage, int color, boolean selected) {
		this.key = key;
		this.label = label;
		this.percentage = percentage;
		this.sliceColor = color;
		this.selected = selected;
	}

	public String getLabel() {
		return label;
	}

	public double getPercentage() {
		return percentage;
	}

	public int getSliceColor() {
		return sliceColor;
	}
}
