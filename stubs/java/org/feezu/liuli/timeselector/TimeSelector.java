package org.feezu.liuli.timeselector;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Replacement for the date-time picker library's TimeSelector: a dialog with a title, one wheel of
 * the minutes from the start time to the end time ("yyyy-MM-dd HH:mm", both inclusive) and a button
 * that hands the picked time to the ResultHandler.
 */
public class TimeSelector {
    public interface ResultHandler {
        void handle(String time);
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm";
    private final Dialog dialog;
    private final TextView titleView;
    private final Button nextButton;
    private final NumberPicker picker;

    public TimeSelector(Context context, final ResultHandler handler, String startDate, String endDate) {
        final String[] times = minutesBetween(startDate, endDate);
        dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(times.length - 1);
        picker.setDisplayedValues(times);
        nextButton = new Button(context);
        nextButton.setText("确定");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handler.handle(times[picker.getValue()]);
            }
        });
        layout.addView(titleView);
        layout.addView(picker);
        layout.addView(nextButton);
        dialog.setContentView(layout);
    }

    private static String[] minutesBetween(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        List<String> times = new ArrayList<>();
        try {
            long end = format.parse(endDate).getTime();
            // Steps one minute at a time with both ends included, so 10:00 to 10:02 gives three
            // entries.
            for (long t = format.parse(startDate).getTime(); t <= end; t += 60000L) {
                times.add(format.format(new Date(t)));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("times are " + FORMAT + ": " + startDate + ", " + endDate);
        }
        // An end before the start leaves no entries, so the start text alone keeps the wheel's max
        // value at zero rather than -1.
        if (times.isEmpty()) {
            times.add(startDate);
        }
        return times.toArray(new String[0]);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setNextBtTip(String tip) {
        nextButton.setText(tip);
    }

    public void setIsLoop(boolean loop) {
        picker.setWrapSelectorWheel(loop);
    }

    public void show() {
        dialog.show();
    }
}
