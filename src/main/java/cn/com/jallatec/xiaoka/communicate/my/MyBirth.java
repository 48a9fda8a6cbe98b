/*
 * Shows a birth-date picker built from three wheels (year, month, day), fills it from a
 * "yyyy-MM-dd" extra called "day" or from today's date, and saves the chosen date through the M800
 * user profile service. Scroll-finished listeners record each wheel's index in yearIndex,
 * monthIndex and dayIndex. When month or year changes, the day list is swapped for one of the
 * right length. The confirm button reads the three adapters at those indexes, formats the result
 * into the label and calls saveBirthday, which closes the screen only when the update succeeds.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.date.OnWheelScrollListener;
import cn.com.jallatec.xiaoka.view.date.WheelView;
import cn.com.jallatec.xiaoka.view.date.adapter.AbstractWheelTextAdapter;

import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 出生日期选择界面
 */
public class MyBirth extends BaseActivity {

	/**
	 * Holds the inflated wheel layout, which is added as a child in onCreate.
	 */
	private LinearLayout dateContainer;
	/** 当前年 */
	private int currentYear;
	/** 选择的年、月、日 */
	private String birthYearText = "";
	/**
	 * Two-digit month text matching an entry of months, e.g. "03", filled from the intent, from
	 * today, or from the wheels on confirm.
	 */
	private String birthMonthText = "";
	/**
	 * Two-digit day text matching an entry of days; an empty value becomes "01" on confirm.
	 */
	private String birthDayText = "";
	private TextView dateText;
	/**
	 * Profile service obtained from the M800 SDK singleton; its updateBirthday call performs the
	 * save.
	 */
	private UserProfileService accountManager;
	private int birthYear;
	private int birthMonth;
	private int birthDay;
	private SelectedDate selectedDate;

	private LinearLayout deleteDayLayout;
	private View wheelContainer;
	private WheelView dayWheel;
	private Resources res;
	private String[] months_big;
	private String[] days_30;
	private List<String> months;
	/**
	 * Replaced as a whole whenever the month or year changes, and always kept identical to
	 * dayAdapter.items so that indexOf lookups and adapter reads agree.
	 */
	private List<String> days;
	private DayAdapter dayAdapter;
	private WheelView monthWheel;
	private MonthAdapter monthAdapter;
	/**
	 * Position on the month wheel; the confirm handler reads this field, not the wheel itself, so
	 * it must be updated after every scroll.
	 */
	private int monthIndex;
	/**
	 * Position on the day wheel; reset to 0 whenever a shorter day list would not contain it.
	 */
	private int dayIndex;
	private WheelView yearWheel;
	private TextView centerTitle;
	private TextView backButton;
	private TextView confirmButton;
	/**
	 * Label text captured just before a save, so onError can put it back.
	 */
	private String savedDateText = "";


	/**
	 * One entry per year from minYear through currentYear inclusive, giving currentYear - 1899
	 * entries, so index 0 is always "1900".
	 */
	private List<String> years;
	private YearAdapter yearAdapter;
	private int yearIndex;
	/** 最小年份 */
	private final int minYear = 1900;
	/**
	 * Formats the current date as a four-digit year, which onCreate parses into currentYear.
	 */
	private SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
	private SimpleDateFormat sdf_month = new SimpleDateFormat("MM");
	private SimpleDateFormat sdf_day = new SimpleDateFormat("dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_birth_date);

		// Inflates the title bar separately, so its back and confirm views are looked up in that
		// view and not in the content layout.
		View view = getLayoutInflater().inflate(R.layout.telt_my_info, null);
		setTopTitle(view);

		Intent intent = getIntent();
		String day = intent.getStringExtra("day");
		centerTitle = (TextView) view.findViewById(R.id.tv_top_center);
		confirmButton = (TextView) view.findViewById(R.id.tv_confirm);
		backButton = (TextView) view.findViewById(R.id.tv_top_back);
		accountManager = M800SDK.getInstance().getAccountManager();
		selectedDate = new SelectedDate();
		dateText = (TextView) findViewById(R.id.select_data);
		centerTitle.setText("出生年月");
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		dateContainer = (LinearLayout) findViewById(R.id.ll_date_riqi);

		// 选择日期的列表
		deleteDayLayout = (LinearLayout) findViewById(R.id.delete_day);
		// Inflated without a parent and attached to dateContainer later, once the adapters are
		// set.
		wheelContainer = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
		yearWheel = (WheelView) wheelContainer.findViewById(R.id.year);
		monthWheel = (WheelView) wheelContainer.findViewById(R.id.month);
		dayWheel = (WheelView) wheelContainer.findViewById(R.id.day);

		res = getResources();
		months_big = res.getStringArray(R.array.months);
		// The day wheel starts from the days_31 list; the branches below shrink it once a shorter
		// month is known.
		days_30 = res.getStringArray(R.array.days_31);

		Date now = new Date();
		LogUtils.debug("出生日期系统" + now);
		String strYesr = sdf_year.format(now);
		currentYear = Integer.parseInt(strYesr);
		// 添加年
		years = new ArrayList<String>();
		// 添加月份
		months = Arrays.asList(months_big);
		days = Arrays.asList(days_30);

		// The year adapter keeps a reference to the years list, so the entries added by the loop
		// below still show up even though they are added after the adapter is built.
		yearAdapter = new YearAdapter(this, years);
		monthAdapter = new MonthAdapter(this, months);
		dayAdapter = new DayAdapter(this, days);
		for (int i = minYear; i <= currentYear; i++) {
			years.add(i + "");
		}

		yearWheel.setViewAdapter(yearAdapter);
		monthWheel.setViewAdapter(monthAdapter);
		dayWheel.setViewAdapter(dayAdapter);
		dateContainer.addView(wheelContainer);

		// The year affects only February's length, so this listener rebuilds the day list only
		// when February is selected.
		yearWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {

				// Record the new position first, so later reads of yearIndex, including those on
				// confirm, see the new year.
				yearIndex = wheel.getCurrentItem();
				String currYear = (String) yearAdapter.getItemText(yearIndex);

				int currMonth = Integer.parseInt((String) monthAdapter.getItemText(monthIndex));
				if (currMonth == 2) {
					if (isLeapYear(currYear)) {
						// Rebuilding only when the size differs avoids resetting the wheel when
						// the length is already correct.
						if (dayAdapter.items.size() != 29) {
							days = Arrays.asList(res.getStringArray(R.array.days_29));
							dayAdapter = new DayAdapter(MyBirth.this, days);
							dayWheel.setViewAdapter(dayAdapter);
							// Index 29 or 30 (day 30 or 31) is not in a 29-entry list, so the
							// selection falls back to the first day; e.g. dayIndex 30 becomes 0.
							if (dayIndex > 28) {
								dayWheel.setCurrentItem(0);
								dayIndex = 0;
							} else {
								dayWheel.setCurrentItem(dayIndex);
							}
						}

					} else {
						if (dayAdapter.items.size() != 28) {
							days = Arrays.asList(res.getStringArray(R.array.days_28));
							dayAdapter = new DayAdapter(MyBirth.this, days);
							dayWheel.setViewAdapter(dayAdapter);
							if (dayIndex > 27) {
								dayWheel.setCurrentItem(0);
								dayIndex = 0;
							} else {
								dayWheel.setCurrentItem(dayIndex);
							}
						}
					}
				}

			}
		});

		// Picks a 31-, 30-, 28- or 29-day list from the chosen month, using yearIndex to decide
		// February's length.
		monthWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				monthIndex = wheel.getCurrentItem();
				String currYear = (String) yearAdapter.getItemText(yearIndex);

				int currMonth = Integer.parseInt((String) monthAdapter.getItemText(monthIndex));
				// Switching to a 31-day list only grows the list, so the current dayIndex stays
				// valid and is reapplied without a bounds check.
				if (currMonth == 1 || currMonth == 3 || currMonth == 5 || currMonth == 7 || currMonth == 8 || currMonth == 10
						|| currMonth == 12) {
					if (dayAdapter.items.size() != 31) {
						days = Arrays.asList(res.getStringArray(R.array.days_31));
						dayAdapter = new DayAdapter(MyBirth.this, days);
						dayWheel.setViewAdapter(dayAdapter);
						dayWheel.setCurrentItem(dayIndex);
					}
				} else if (currMonth == 2) {
					if (isLeapYear(currYear)) {
						if (dayAdapter.items.size() != 29) {
							days = Arrays.asList(res.getStringArray(R.array.days_29));
							dayAdapter = new DayAdapter(MyBirth.this, days);
							dayWheel.setViewAdapter(dayAdapter);
							if (dayIndex > 28) {
								dayWheel.setCurrentItem(0);
								dayIndex = 0;
							} else {
								dayWheel.setCurrentItem(dayIndex);
							}
						}

					} else {
						if (dayAdapter.items.size() != 28) {
							days = Arrays.asList(res.getStringArray(R.array.days_28));
							dayAdapter = new DayAdapter(MyBirth.this, days);
							dayWheel.setViewAdapter(dayAdapter);
							if (dayIndex > 27) {
								dayWheel.setCurrentItem(0);
								dayIndex = 0;
							} else {
								dayWheel.setCurrentItem(dayIndex);
							}
						}
					}
				} else {
					// Months 4, 6, 9 and 11 take 30 days; a dayIndex of 30 (the 31st) is reset to
					// 0.
					if (dayAdapter.items.size() != 30) {
						days = Arrays.asList(res.getStringArray(R.array.days_30));
						dayAdapter = new DayAdapter(MyBirth.this, days);
						dayWheel.setViewAdapter(dayAdapter);
						if (dayIndex > 29) {
							dayWheel.setCurrentItem(0);
							dayIndex = 0;
						} else {
							dayWheel.setCurrentItem(dayIndex);
						}
					}
				}


			}
		});

		// The day wheel only records its position; the day list is never changed from here.
		dayWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				dayIndex = wheel.getCurrentItem();
			}
		});

		// Tapping the label moves the wheels back to the stored text fields; if nothing is stored
		// yet, today's year, month and day are used.
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equals(birthYearText)) {
					birthYearText = currentYear + "";
					birthMonthText = sdf_month.format(now);
					birthDayText = sdf_day.format(now);
				}

				// Any text not found in its list gives -1, which is replaced by 0 (year "1900",
				// the first month or the first day) so setCurrentItem never gets a negative index.
				yearIndex = years.indexOf(birthYearText);
				monthIndex = months.indexOf(birthMonthText);
				dayIndex = days.indexOf(birthDayText);
				if (yearIndex == -1) {
					yearIndex = 0;
				}
				if (monthIndex == -1) {
					monthIndex = 0;
				}
				if (dayIndex == -1) {
					dayIndex = 0;
				}
				yearWheel.setCurrentItem(yearIndex);
				monthWheel.setCurrentItem(monthIndex);
				dayWheel.setCurrentItem(dayIndex);
			}
		});

		LogUtils.debug("[initData] datay=" + day);

		// A non-empty extra is read as "yyyy-MM-dd"; with no extra, the wheels are set to today in
		// the else branch.
		if (day != null && StringUtil.isNotEmpty(day)) {

			// When the extra equals "1000-02-01", the label is left blank; otherwise its dashes
			// become the year and month characters, e.g. "1990-03-05" becomes "1990年03月05日".
			if (StringUtil.isNotEmpty(day) && !"1000-02-01".equals(day)) {
				String str = day.replaceFirst("-", "年").replaceFirst("-", "月");
				dateText.setText(str + "日");
			} else {
				dateText.setText("");
			}

			if (StringUtil.isNotEmpty(day)) {
				// Fixed positions assume zero-padded fields: "1990-03-05" yields "1990", "03" and
				// "05".
				birthYearText = day.substring(0, 4);
				birthMonthText = day.substring(5, 7);
				birthDayText = day.substring(8, 10);
			}

			yearIndex = years.indexOf(birthYearText);
			monthIndex = months.indexOf(birthMonthText);
			dayIndex = days.indexOf(birthDayText);
			if (yearIndex == -1) {
				yearIndex = 0;
			}
			if (monthIndex == -1) {
				monthIndex = 0;
			}
			if (dayIndex == -1) {
				dayIndex = 0;
			}
			yearWheel.setCurrentItem(yearIndex);

			monthWheel.setCurrentItem(monthIndex);

			// Repeats the month listener's length logic so the day list fits the loaded month
			// before the day index is applied.
			int currMonth = Integer.parseInt((String) monthAdapter.getItemText(monthIndex));
			if (currMonth == 1 || currMonth == 3 || currMonth == 5 || currMonth == 7 || currMonth == 8 || currMonth == 10
					|| currMonth == 12) {
				if (dayAdapter.items.size() != 31) {
					days = Arrays.asList(res.getStringArray(R.array.days_31));
					dayAdapter = new DayAdapter(MyBirth.this, days);
					dayWheel.setViewAdapter(dayAdapter);
					dayWheel.setCurrentItem(dayIndex);
				}
			} else if (currMonth == 2) {
				if (isLeapYear(years.get(yearIndex))) {
					if (dayAdapter.items.size() != 29) {
						days = Arrays.asList(res.getStringArray(R.array.days_29));
						dayAdapter = new DayAdapter(MyBirth.this, days);
						dayWheel.setViewAdapter(dayAdapter);
						if (dayIndex > 28) {
							dayWheel.setCurrentItem(0);
							dayIndex = 0;
						} else {
							dayWheel.setCurrentItem(dayIndex);
						}
					}

				} else {
					if (dayAdapter.items.size() != 28) {
						days = Arrays.asList(res.getStringArray(R.array.days_28));
						dayAdapter = new DayAdapter(MyBirth.this, days);
						dayWheel.setViewAdapter(dayAdapter);
						if (dayIndex > 27) {
							dayWheel.setCurrentItem(0);
							dayIndex = 0;
						} else {
							dayWheel.setCurrentItem(dayIndex);
						}
					}
				}
			} else {
				if (dayAdapter.items.size() != 30) {
					days = Arrays.asList(res.getStringArray(R.array.days_30));
					dayAdapter = new DayAdapter(MyBirth.this, days);
					dayWheel.setViewAdapter(dayAdapter);
					if (dayIndex > 29) {
						dayWheel.setCurrentItem(0);
						dayIndex = 0;
					} else {
						dayWheel.setCurrentItem(dayIndex);
					}
				}
			}

			// Applied again after the branches, since a rebuilt adapter may leave the wheel at
			// another position.
			dayWheel.setCurrentItem(dayIndex);


		} else {
			// Sizes the day list to the current month with Calendar.getActualMaximum; e.g. a
			// 30-day month selects days_30 before today's day is looked up.
			String currMonth = sdf_month.format(now);
			String currDay = sdf_day.format(now);
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (maxDay != 31) {
				days = Arrays.asList(res.getStringArray(maxDay == 30 ? R.array.days_30
						: (maxDay == 29 ? R.array.days_29 : R.array.days_28)));
				dayAdapter = new DayAdapter(MyBirth.this, days);
				dayWheel.setViewAdapter(dayAdapter);
			}
			// 开始显示

			yearIndex = years.indexOf(strYesr);
			// Today's padded month text, e.g. "03", is looked up in months to find the wheel
			// index.
			monthIndex = months.indexOf(currMonth);
			dayIndex = days.indexOf(currDay);

			yearWheel.setCurrentItem(yearIndex);
			LogUtils.debug("startYearView" + yearIndex);
			monthWheel.setCurrentItem(monthIndex);
			LogUtils.debug("startMonthView" + monthIndex);
			dayWheel.setCurrentItem(dayIndex);
			LogUtils.debug("startDayView" + dayIndex);
		}
	}

	/**
	 * 判断是否为闰年
	 */
	public static boolean isLeapYear(String year) {
		// Gregorian rule: divisible by 4 and not by 100, or divisible by 400, so 2000 gives true
		// and 1900 gives false; a non-numeric string throws NumberFormatException.
		int intYear = Integer.parseInt(year);
		if ((intYear % 4 == 0 && intYear % 100 != 0) || (intYear % 400) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Holds only the unpadded date string built in the success callback.
	 */
	private class SelectedDate {
		private String date;
	}

	/**
	 * Back closes the screen; confirm saves only when a network is available, and otherwise shows
	 * a toast and changes nothing.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_top_back:
				MyBirth.this.finish();
				break;
			case R.id.tv_confirm:
				boolean netWorkState = NetworkUtil.isNetworkAvailable(this.getApplicationContext());

				if (!netWorkState) {
					Toast.makeText(this.getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
				} else {

					// The date is read from the adapters at the recorded indexes, so it reflects
					// the last finished scroll of each wheel.
					birthYearText = (String) yearAdapter.getItemText(yearIndex);
					birthMonthText = (String) monthAdapter.getItemText(monthIndex);
					birthDayText = (String) dayAdapter.getItemText(dayIndex);

					// DayAdapter returns "" for an index outside its list, and this fallback then
					// saves day 01.
					if ("".equals(birthDayText)) {
						birthDayText = "01";
					}

					// Built only for the log output below; the save itself uses the separate text
					// fields.
					String dateString = birthYearText + "-" + birthMonthText + "-" + birthDayText;
					LogUtils.debug("MyBirth" + birthYearText + "," + birthMonthText + "," + birthDayText + ",");
					LogUtils.debug("确定1" + dateString);
					savedDateText = dateText.getText().toString();
					dateText.setText(birthYearText + "年" + birthMonthText + "月" + birthDayText + "日");
					// The label already shows the padded date. On success it is rewritten unpadded
					// and the screen closes. On failure the previous label is restored, a toast is
					// shown, and the screen stays open.
					saveBirthday();
				}

				break;
			default:
				break;
		}

	}

	/**
	 * Parses the three text fields and sends year, zero-based month and day to updateBirthday; the
	 * label is updated and the screen closed in the callbacks.
	 */
	private void saveBirthday() {
		try {
			birthYear = Integer.parseInt(birthYearText.trim());
			birthMonth = Integer.parseInt(birthMonthText.trim());
			birthDay = Integer.parseInt(birthDayText.trim());
			// 月份转换为从0开始的序号
			int realDay = -1;
			// Maps month 1–12 to 0–11, e.g. "03" → 3 → 2; any other value leaves realDay at -1.
			switch (birthMonth) {
				case 1:
					realDay = 0;
					break;
				case 2:
					realDay = 1;
					break;
				case 3:
					realDay = 2;
					break;
				case 4:
					realDay = 3;
					break;
				case 5:
					realDay = 4;
					break;
				case 6:
					realDay = 5;
					break;
				case 7:
					realDay = 6;
					break;
				case 8:
					realDay = 7;
					break;
				case 9:
					realDay = 8;
					break;
				case 10:
					realDay = 9;
					break;
				case 11:
					realDay = 10;
					break;
				case 12:
					realDay = 11;
					break;

				default:
					break;
			}
			// The result arrives through the listener, so this method returns before the outcome
			// is known.
			accountManager.updateBirthday(birthYear, realDay, birthDay, new UserProfileService.ProfileUpdateListener() {

				@Override
				public void onSuccess() {
					// Ints drop the padding, so the label becomes e.g. "1990年3月5日" before the
					// screen finishes.
					selectedDate.date = birthYear + "-" + birthMonth + "-" + birthDay;
					LogUtils.debug("SET日期" + selectedDate.date);
					String dateString = selectedDate.date.replaceFirst("-", "年").replaceFirst("-", "月");
					dateText.setText(dateString + "日");
					hideLoading();
					MyBirth.this.finish();
				}

				// The label goes back to savedDateText and the screen stays open, so the user can
				// retry.
				@Override
				public void onError(M800PacketError m800PacketError, String errorMessage) {
					LogUtils.debug("失败" + m800PacketError);
					dateText.setText(savedDateText);
					Toast.makeText(MyBirth.this.getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
				}
			});

		} catch (Exception e) {
			// A parse failure is only logged; no toast is shown and the screen stays open.
			LogUtils.logError("日期转换异常", e);
		}

	}

	/**
	 * 日的适配器
	 */
	private class DayAdapter extends AbstractWheelTextAdapter {
		/**
		 * 选择对象
		 */
		public List<String> items;

		/**
		 * Passes the shared wheel row layout and 0 as the text view id; getItem then sets the text
		 * directly on R.id.textView.
		 */
		protected DayAdapter(Context context, List<String> list) {
			super(context, R.layout.wheel_view_layout, 0);
			this.items = list;

		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Reuses the cached row when one is given, then shows the day with the 日 suffix; the
			// plain value without the suffix comes from getItemText.
			View view = super.getItem(index, cachedView, parent);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			tv.setText(this.items.get(index) + "日");
			return view;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Out-of-range or null lists return "" instead of throwing, which the confirm handler
			// relies on.
			if (this.items != null && index >= 0 && index < this.items.size()) {
				return this.items.get(index);
			}
			return "";
		}
	}

	/**
	 * 月的适配器
	 */
	private class MonthAdapter extends AbstractWheelTextAdapter {
		/**
		 * 选择对象
		 */
		public List<String> items;

		protected MonthAdapter(Context context, List<String> list) {
			super(context, R.layout.wheel_view_layout, 0);
			this.items = list;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			// Shows the month with the 月 suffix, while getItemText returns the bare value that
			// parseInt and indexOf use.
			tv.setText(this.items.get(index) + "月");
			return view;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// No bounds check here, so callers must pass an index inside items; the months list
			// never changes size.
			return this.items.get(index);
		}
	}

	/**
	 * 年份的适配器
	 */
	private class YearAdapter extends AbstractWheelTextAdapter {
		/**
		 * 选择对象
		 */
		public List<String> items;

		// Constructor
		protected YearAdapter(Context context, List<String> list) {
			super(context, R.layout.wheel_view_layout, 0);
			this.items = list;

		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			tv.setText(this.items.get(index) + "年");
			return view;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Returns the bare year string that isLeapYear and the confirm handler parse; the
			// index must lie within years.
			return this.items.get(index);
		}
	}

}
