/*
 * Shows a date-picking dialog seeded from a TextView's current text and writes the chosen date
 * back into that TextView. show builds the dialog, reads the TextView's text as "yyyy年MM月dd日"
 * through getCalendarByInintData, and hands the resulting Calendar to the picker. The confirm
 * button formats the picker's Calendar in that same pattern, so its output can seed the dialog
 * again, while the cancel button restores initDateTime.
 */
package com.dalnovex.tiaohuo.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetec.lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickDialog {

    private Activity activity;
    private CustomDialog dialog;
    private YYYYmmDD datePicker;
    private String dateTime;
    /**
     * Text written back into the TextView when the dialog is cancelled.
     */
    private String initDateTime; // 初始日期时间值 在点击事件的时候获取的

    public DatePickDialog(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    public void show(final TextView inputDate) {
        dialog = new CustomDialog(activity, R.layout.dialog_date, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout linearDate = (LinearLayout) dialog.findViewById(R.id.linear_date);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.txv_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Restores the value given to the constructor, not whatever the field showed when
                // the dialog opened.
                inputDate.setText(initDateTime);
                dialog.dismiss();
            }
        });
        TextView btnSure = (TextView) dialog.findViewById(R.id.txv_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // datePicker is assigned below, before the dialog is shown, so it is set by the
                // time either button can be pressed.
                Calendar calendar = datePicker.getSetCalendar();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                dateTime = sdf.format(calendar.getTime());
                inputDate.setText(dateTime);
                dialog.dismiss();
            }
        });
        datePicker = (YYYYmmDD) dialog.findViewById(R.id.yYYYmmDD1);
        // The TextView must already hold a date in the "yyyy年MM月dd日" pattern; otherwise
        // Integer.valueOf gets an empty or non-numeric string and throws NumberFormatException.
        datePicker.setDate(getCalendarByInintData(inputDate.getText().toString()));
        dialog.show();
    }

    private Calendar getCalendarByInintData(String initDateTime) {
        Calendar calendar = Calendar.getInstance();

        // 将初始日期2012年07月02日 拆分成年 月 日
        String date = spliteString(initDateTime, "日", "index", "front"); // 日期
        spliteString(initDateTime, "日", "index", "back");

        // For example "2012年07月02日" gives date "2012年07月02", then year "2012" and monthAndDay
        // "07月02", then month "07" and day "02".
        String yearStr = spliteString(date, "年", "index", "front"); // 年份
        String monthAndDay = spliteString(date, "年", "index", "back");

        String monthStr = spliteString(monthAndDay, "月", "index", "front"); // 月份
        String dayStr = spliteString(monthAndDay, "月", "index", "back"); // 天

        int currentYear = Integer.valueOf(yearStr.trim()).intValue();
        // Calendar months start at 0, so "07" (July) becomes 6.
        int currentMonth = Integer.valueOf(monthStr.trim()).intValue() - 1;
        int currentDay = Integer.valueOf(dayStr.trim()).intValue();
        // Only year, month and day are replaced; the hour, minute and second from getInstance stay
        // as they are.
        calendar.set(currentYear, currentMonth, currentDay);
        return calendar;
    }

    /**
     * 截取子串
     *
     * @param srcStr 源串
     * @param pattern 匹配模式
     * @param indexOrLast 第一次出现的位置还是从最后面出现的位置开始截取
     * @param frotOrBack 前面的还是后面的
     * @return
     */
    public static String spliteString(String srcStr, String pattern,
                                      String indexOrLast, String frotOrBack) {
        // An absent pattern yields "" for both sides.
        String result = "";
        int loc = -1;
        if (indexOrLast.equalsIgnoreCase("index")) {
            loc = srcStr.indexOf(pattern); // 取得字符串第一次出现的位置
        } else {
            loc = srcStr.lastIndexOf(pattern); // 取得字符串最后一次出现的位置
        }
        // "front" returns the text before the match; any other value returns the text after it,
        // skipping one character, which covers exactly a one-character pattern such as "年".
        if (frotOrBack.equalsIgnoreCase("front")) { // 截取前面的字符串
            if (loc != -1)
                result = srcStr.substring(0, loc); // 截取字符串前面的
        } else { // 截取后面的字符串
            if (loc != -1)
                result = srcStr.substring(loc + 1, srcStr.length()); // 截取字符串后面的
        }
        return result;
    }

}
