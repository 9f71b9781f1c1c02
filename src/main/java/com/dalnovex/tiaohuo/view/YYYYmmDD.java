/*
 * A horizontal year, month and day picker built from three wheels whose indexes map to date parts:
 * year index plus 1900, month index as the zero-based Calendar month, and day index plus one.
 * setDate fills the wheels from a Calendar or a "y-m-d" string, and getSetCalendar and getText
 * read them back. The day wheel's 28 to 31 day range comes from the month and the leap-year rule.
 * That range is worked out in three places: setDate and the two change listeners that init
 * registers on the year and month wheels.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.view.date.NumericWheelAdapter;
import com.dalnovex.tiaohuo.view.date.OnWheelChangedListener;
import com.dalnovex.tiaohuo.view.date.WheelView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.dalnovex.lib.util.AppUtils;

public class YYYYmmDD extends LinearLayout {
	private final Context mContext;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	/**
	 * Year wheel index 0 is 1900 and index 200 is 2100; setDate and getSetCalendar convert with
	 * this offset, so 2024 is index 124.
	 */
	private static int START_YEAR = 1900, END_YEAR = 2100;
	/**
	 * Months with 31 days, as 1-based strings; a month in neither list (only February) falls
	 * through to the leap-year check.
	 */
	String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	String[] months_little = { "4", "6", "9", "11" };

	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);
	private int width;
	/**
	 * One LayoutParams object is shared by all three wheels: density-scaled width, wrap-content
	 * height and unscaled 10-pixel margins on every side.
	 */
	private LayoutParams lp;

	public YYYYmmDD(Context context) {
		super(context);
		mContext = context;
		// Must be set before init, which hands lp to each wheel.
		width = this.pixelsToDip(70);
		lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		lp.topMargin = 10;
		lp.bottomMargin = 10;
		init();
	}

	public YYYYmmDD(Context context, AttributeSet attr) {//从布局文件加载时使用
		super(context, attr);
		mContext = context;
		width = this.pixelsToDip(70);
		lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		lp.topMargin = 10;
		lp.bottomMargin = 10;
		init();
	}

	//按屏幕密度设置三个滚轮的字体大小
	private void adjustView() {
		// The base size is scaled the same way as the wheel width, so text grows with screen
		// density.
		int size = pixelsToDip(15);
		wv_day.TEXT_SIZE = size;
		wv_month.TEXT_SIZE = size;
		wv_year.TEXT_SIZE = size;
	}

	//按屏幕密度(density)换算尺寸
	private int pixelsToDip(int pxs) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Multiplies by density and rounds to the nearest integer: 70 at density 1.5 gives 105.5,
		// cast to 105.
		return (int) (pxs * scale + 0.5f);
	}

	private void init() {
		//年
		wv_year = new WheelView(mContext);
		wv_year.setLayoutParams(lp);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));// 设置"年"的显示数据
		wv_year.setLabel(mContext.getString(R.string.year));// 添加文字
		//月
		wv_month = new WheelView(mContext);
		wv_month.setLayoutParams(lp);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setLabel(mContext.getString(R.string.month));
		//日
		wv_day = new WheelView(mContext);
		wv_day.setLayoutParams(lp);
		// The day wheel gets no adapter here; the setDate call at the end of init supplies it.
		wv_day.setLabel(mContext.getString(R.string.day));

		// 添加变更监听
		wv_year.addChangingListener(wheelListener_year);

		// 添加变更监听
		wv_month.addChangingListener(wheelListener_month);

		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.addView(wv_year);
		this.addView(wv_month);
		this.addView(wv_day);
		adjustView();
		// Besides showing today, this call gives the day wheel its first adapter.
		setDate(Calendar.getInstance());//初始显示当前日期
	}

	public void setDate(Calendar calendar) {
		if (calendar != null) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			// The index is the year minus 1900, with no range check.
			wv_year.setCurrentItem(year - START_YEAR);
			// Calendar.MONTH is zero-based, which matches the month wheel, where index 0 shows 1.
			wv_month.setCurrentItem(month);
			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(month + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// 闰年
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
					// Reached for February only in a Gregorian leap year: 2000 and 2024 pass,
					// while 1900 and 2100 do not.
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));

				} else {
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
			// Day 1 is index 0, so the 15th is index 14.
			wv_day.setCurrentItem(day - 1);
		}
	}

	public Calendar getSetCalendar(){
		Calendar calendar=Calendar.getInstance();
		// Keeps the current time of day from getInstance and replaces only the date: year index
		// 124, month index 1 and day index 28 give 29 February 2024.
		calendar.set(wv_year.getCurrentItem()+START_YEAR,wv_month.getCurrentItem(),wv_day.getCurrentItem()+1);
		return calendar;
	}

	private String getFormatTime(Calendar c) {
		DecimalFormat decimal=new DecimalFormat("00");
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE);

		// Zero-pads month and day to two digits, so 5 March 2024 becomes 2024-03-05.
		return String.valueOf(year)+"-"+decimal.format(month+1)+"-"+decimal.format(date);
	}
	public String getText() {

		return getFormatTime(getSetCalendar());
	}

	public void setDate(String date){

		String[] dates=date.split("-");
		// Input that does not split into exactly three parts is ignored; a non-numeric part makes
		// parseInt throw NumberFormatException.
		if(dates.length==3){
			AppUtils.write("date="+date);
			Calendar calendar=Calendar.getInstance();
			// The month is made zero-based, and the lenient default Calendar rolls an overflowing
			// day over, so 2024-02-30 becomes 1 March 2024 before the wheels are set.
			calendar.set(Integer.parseInt(dates[0]),Integer.parseInt(dates[1])-1,Integer.parseInt(dates[2]));
			setDate(calendar);
		}
	}

	/**
	 * 年份变动监听器
	 */
	private OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Recomputes the day range for the month now shown; only for February does the new
			// year change the result.
			int year_num = newValue + START_YEAR;
			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little
					.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				if ((year_num % 4 == 0 && year_num % 100 != 0)
						|| year_num % 400 == 0)
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				else
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}

		}
	};
	/**
	 * 月份变动监听器
	 */
	private OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Converts the zero-based wheel index to the 1-based strings in the month lists; the
			// year comes from the year wheel's current item plus 1900.
			int month_num = newValue + 1;
			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(month_num))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month_num))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				if (((wv_year.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_year
						.getCurrentItem() + START_YEAR) % 100 != 0)
						|| (wv_year.getCurrentItem() + START_YEAR) % 400 == 0)
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				else
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}

		}
	};
}
