/*
 * Lets the user pick a start time and an end time from day, hour and minute wheels, and returns
 * them as millisecond extras "start" and "end". The day wheels are filled from the "times" string
 * list in the launching intent. The hour and minute wheels hold 0 to 23 and 0 to 59, so a wheel
 * position equals its value. Each wheel change rebuilds the matching label text, and clickFilter
 * later parses that same text back into milliseconds, so the label formats decide how precise the
 * result is. initFromIntent must fill the wheels before any label update reads them.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.quarero.dr.novatek.wh.R;

import app.core.activity.BaseActivity;
import app.dr.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 根据时间过滤的activity
 */
public class TimeFilterActivity extends BaseActivity {

	private View endPanel;
	private View startPanel;
	private TextView endLabel;
	private TextView startLabel;

	private WheelPicker startMinutePicker;
	private WheelPicker startHourPicker;
	private WheelPicker endMinutePicker;
	private WheelPicker endHourPicker;
	private WheelPicker startDayPicker;
	private WheelPicker endDayPicker;

	/**
	 * Raw timestamps from the "times" extra, as decimal strings of milliseconds; null until
	 * initFromIntent runs or when the extra is missing.
	 */
	private List<String> timeStrings = null;

	private SimpleDateFormat timeFormat;
	private SimpleDateFormat endFormat;
	private SimpleDateFormat startFormat;
	/**
	 * Formatted start and end times last shown in the labels; clickFilter parses these rather than
	 * reading the wheels again.
	 */
	private String startTimeText;
	private String endTimeText;
	/**
	 * Reused by every DateItem constructor to format a time, so DateItem instances must be built
	 * on one thread.
	 */
	private Date scratchDate = new Date();

	/** day  format  */
	public class DateItem {

		public long millis;
		public String label;
		/**
		 * Wraps one timestamp with its label, formatted by timeFormat and padded with two spaces
		 * on each side; the label is the text the day wheel shows.
		 */
		public DateItem(final long time) {
			millis = time;
			scratchDate.setTime(time);
			label = "  " + timeFormat.format(scratchDate) + "  ";
		}

		/**
		 * Items compare equal when their labels match, so applySelection finds the wheel entry for
		 * any time with the same formatted label, whatever parts of the time the format leaves
		 * out.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o == null) return false;
			if (o instanceof DateItem) {
				return label.equals(((DateItem) o).label);
			}
			return false;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time_filter);

		timeFormat = new SimpleDateFormat(getString(R.string.filter_time_format));
		startFormat = new SimpleDateFormat(getString(R.string.filter_start_time_format));
		endFormat = new SimpleDateFormat(getString(R.string.filter_end_time_format));

		startPanel = findViewById(R.id.start_panel);
		endPanel = findViewById(R.id.end_panel);
		startLabel = findViewById(R.id.time_label_start);
		endLabel = findViewById(R.id.time_label_end);

		startDayPicker = findViewById(R.id.day_start);
		startHourPicker = findViewById(R.id.hour_start);
		startMinutePicker = findViewById(R.id.min_start);
		startHourPicker.setCyclic(true);
		startMinutePicker.setCyclic(true);

		endDayPicker = findViewById(R.id.day_end);
		endHourPicker = findViewById(R.id.hour_end);
		endMinutePicker = findViewById(R.id.min_end);
		endHourPicker.setCyclic(true);
		endMinutePicker.setCyclic(true);

		// Runs before the listeners are attached; applySelection and resetRange refresh both
		// labels themselves.
		initFromIntent(getIntent());

		WheelPicker.OnItemSelectedListener startListener = new WheelPicker.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final WheelPicker picker, final Object data, final int position) {
				updateStartLabel();
			}
		};
		WheelPicker.OnItemSelectedListener endListener = new WheelPicker.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final WheelPicker picker, final Object data, final int position) {
				updateEndLabel();
			}
		};
		startDayPicker.setOnItemSelectedListener(startListener);
		startHourPicker.setOnItemSelectedListener(startListener);
		startMinutePicker.setOnItemSelectedListener(startListener);
		endDayPicker.setOnItemSelectedListener(endListener);
		endHourPicker.setOnItemSelectedListener(endListener);
		endMinutePicker.setOnItemSelectedListener(endListener);
	}

	private void initFromIntent(final Intent intent) {
		if (intent == null) return;

		timeStrings = intent.getStringArrayListExtra("times");

		// Without the extra the wheels stay empty and no label text is set.
		if (timeStrings == null) {
			Log.d("TimeFilterActivity", "times is null");
			return;
		}

		final List<DateItem> dates = new ArrayList<DateItem>();

		if (timeStrings.size() > 0) {
			// Sorts as strings, which matches numeric order when every timestamp has the same
			// number of digits; the last day entry is then the latest, which resetRange selects. A
			// non-numeric entry makes Long.parseLong throw.
			Collections.sort(timeStrings);

			for (String stime : timeStrings) {
				dates.add(new DateItem(Long.parseLong(stime)));
			}
		} else {
			// if there is no data, fill with today
			dates.add(new DateItem(System.currentTimeMillis()));
		}

		startDayPicker.setData(dates);
		endDayPicker.setData(dates);

		// Position i holds hour i, so the label updates read the hour straight from the wheel
		// position; the minute list follows the same rule.
		final List<String> hours = new ArrayList<String>();
		for (int i = 0; i <= 23; ++i) {
			hours.add(String.format("  %02d  ", i));
		}

		final List<String> minutes = new ArrayList<String>();
		for (int i = 0; i <= 59; ++i) {
			minutes.add(String.format("  %02d  ", i));
		}

		startHourPicker.setData(hours);
		endHourPicker.setData(hours);

		startMinutePicker.setData(minutes);
		endMinutePicker.setData(minutes);

		// Both -1 means no earlier range was passed in.
		final long start = intent.getLongExtra("start", -1);
		final long end = intent.getLongExtra("end", -1);

		applySelection(start, end);
	}

	private void applySelection(final long start, final long end) {
		// No earlier range, so fall back to the widest default.
		if (start == -1 && end == -1) {
			resetRange();
			return;
		}

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);
		DateItem startDate = new DateItem(start);
		// Finds the day entry by label through DateItem.equals, not by exact millisecond.
		int startDay = startDayPicker.getData().indexOf(startDate);
		// Hour and minute come from the same Calendar and index the wheels directly; for example
		// 14:05 selects hour position 14 and minute position 5.
		int startHour = calendar.get(Calendar.HOUR_OF_DAY);
		int startMin = calendar.get(Calendar.MINUTE);

		startDayPicker.setSelectedItemPosition(startDay, false);
		startHourPicker.setSelectedItemPosition(startHour, false);
		startMinutePicker.setSelectedItemPosition(startMin, false);

		calendar.setTimeInMillis(end);
		DateItem endDate = new DateItem(end);
		int endDay = endDayPicker.getData().indexOf(endDate);
		int endHour = calendar.get(Calendar.HOUR_OF_DAY);
		int endMin = calendar.get(Calendar.MINUTE);

		endDayPicker.setSelectedItemPosition(endDay, false);
		endHourPicker.setSelectedItemPosition(endHour, false);
		endMinutePicker.setSelectedItemPosition(endMin, false);

		updateStartLabel();
		updateEndLabel();
	}

	private void updateEndLabel() {
		// Builds the end time from the day entry's millis, with hour and minute replaced by the
		// wheel positions while seconds and milliseconds keep the day entry's values; a day entry
		// at 09:12 with wheels at 18 and 30 gives 18:30 that day.
		final DateItem date = (DateItem) endDayPicker.getData().get(endDayPicker.getCurrentItemPosition());
		final int hour = endHourPicker.getCurrentItemPosition();
		final int minute = endMinutePicker.getCurrentItemPosition();

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.millis);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);


		endTimeText = endFormat.format(calendar.getTime());

		String labelText = getString(R.string.filter_end) + "  " + endTimeText;
		endLabel.setText(labelText);
	}

	private void updateStartLabel() {
		// Mirrors updateEndLabel, using the start wheels and startFormat.
		final DateItem date = (DateItem) startDayPicker.getData().get(startDayPicker.getCurrentItemPosition());
		final int hour = startHourPicker.getCurrentItemPosition();
		final int minute = startMinutePicker.getCurrentItemPosition();

		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.millis);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		startTimeText = startFormat.format(calendar.getTime());


		String labelText = getString(R.string.filter_start) + "  " + startTimeText;
		startLabel.setText(labelText);
	}

	/**
	 * Selects 00:00 on the start wheels and 23:59 on the end wheels, both on the last and latest
	 * day entry, so the default range covers that whole day.
	 */
	private void resetRange() {
		startHourPicker.setSelectedItemPosition(0, false);
		startMinutePicker.setSelectedItemPosition(0, false);

		endHourPicker.setSelectedItemPosition(23, false);
		endMinutePicker.setSelectedItemPosition(59, false);

		final List<?> startData = startDayPicker.getData();
		// Guards against empty day wheels, which occur when the "times" extra was missing.
		if (startData.size() > 0) {
			startDayPicker.setSelectedItemPosition(startData.size()-1, false);
		}

		final List<?> endData = endDayPicker.getData();
		if (endData.size() > 0) {
			endDayPicker.setSelectedItemPosition(endData.size()-1, false);
		}

		updateStartLabel();
		updateEndLabel();
	}

	/**
	 * Parses the label texts back with the same formats that produced them; a start after the end
	 * shows a note and keeps the screen open, and any exception is only printed.
	 */
	public void clickFilter(final View sender) {
		try {
			Date startDate = startFormat.parse(startTimeText);
			Date endDate = endFormat.parse(endTimeText);

			long startTime = startDate.getTime();
			long endTime = endDate.getTime();

			if (startTime > endTime) {
				ToastUtils.showToast(R.string.start_lt_end_note);
			} else {
				final Intent data = new Intent();
				data.putExtra("start", startTime)
						.putExtra("end", endTime);
				setResult(RESULT_OK, data);
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void clickReset(final View sender) {
		resetRange();
	}

	/**
	 * Toggles the start wheels and flips the label's arrow icon to match: down when hidden, up
	 * when shown.
	 */
	public void clickStart(final View sender) {
		if (startPanel.getVisibility() == View.VISIBLE) {
			startPanel.setVisibility(View.GONE);
			startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_down, 0);
		} else {
			startPanel.setVisibility(View.VISIBLE);
			startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_up, 0);
		}
	}

	public void clickEnd(final View sender) {
		if (endPanel.getVisibility() == View.VISIBLE) {
			endPanel.setVisibility(View.GONE);
			endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_down, 0);
		} else {
			endPanel.setVisibility(View.VISIBLE);
			endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.time_filter_drop_icon_up, 0);
		}
	}

	/**
	 * Leaves with a cancelled result and no extras.
	 */
	public void clickBack(final View sender) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
