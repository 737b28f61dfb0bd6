/*
 * Screen where the user fills in and submits a new order: start time, pickup location, duration,
 * hourly price and exam type 2 or 3. onCreate fills in defaults in setOrderData and wires the
 * confirm and close buttons. Time, duration and price are edited in bottom dialogs from
 * showCustomDialog, whose picker listeners update the fields live while each cancel handler
 * restores the value captured at opening. The location comes back from SelectLocationActivity
 * through onActivityResult and locationChange. Confirm copies the form through getNewOrderData
 * into an OrderCreateTask, whose callback finishes the screen with RESULT_OK on success.
 */
package com.dalvator.car.userclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.OrderCreateRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyOrderCreate;
import com.dalvator.car.userclient.task.OrderCreateTask;
import com.dalvator.car.userclient.ui.CustomTimePicker;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TimeUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NewOrderActivity extends BaseActivity
{
	private static final String		TAG					= "NewOrderActivity";

	private NumberPicker			datePicker;

	private CustomTimePicker		timePicker;

	private AlertDialog				dialog;

	/**
	 * Pickup coordinates start from the app's current position when the activity object is built,
	 * and only locationChange replaces them.
	 */
	private double					dNewOrderLat		= CarApplication.dCurrentLatitude;

	private double					dNewOrderLon		= CarApplication.dCurrentLongitude;

	private TextView				tvStartTime, tvLocation, tvDuration, tvPrice;

	private View					selectTimeView, selectDurationView, selectPriceView;

	/**
	 * Exam type sent with the order: 2 by default, and 3 only when rbSubject3 is checked at
	 * confirm time.
	 */
	private Byte					bExamType			= 2;

	/**
	 * The order's start time, kept in GMT+8. setOrderData moves it two hours ahead, the start-time
	 * dialog edits it in place, and the confirm button sends this same object.
	 */
	private Calendar				calendar			= Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

	/**
	 * Number of days in the current year (365 or 366), used as the length of the date wheel, which
	 * therefore covers a year counted from today.
	 */
	private int						iAmountOfDays		= calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

	private String[]				dateArray			= new String[iAmountOfDays];

	private RadioButton				rbSubject2, rbSubject3;

	/**
	 * Labels carry month, day and weekday but no year, so the start-time confirm handler has to
	 * work out the year itself. The time zone is set in onCreate.
	 */
	private DateFormat				dfm					= new SimpleDateFormat("M 月 dd 日 EEEE");

	/**
	 * Label of the chosen day. The start-time confirm handler parses it back, so it must always be
	 * a string produced by dfm.
	 */
	private String					strSelectDay		= "";

	private String					strSelectDuration	= "2.0小时";

	/**
	 * Duration in hours. Index i of strDurationArray means 0.5 × (i + 1) hours, so the default 2
	 * matches index 3.
	 */
	private float					fDuration			= 2;

	String[]						strDurationArray	= { "0.5 小时", "1.0 小时", "1.5 小时", "2.0 小时", "2.5 小时",
															"3.0 小时", "3.5 小时", "4.0 小时", "4.5 小时", "5.0 小时" };

	/**
	 * Hourly price, read from appSettingInfo when the activity object is built, so that setting
	 * must already exist. After a pick it is always 50 + 10 × index.
	 */
	private int						iPrice				= CarApplication.appSettingInfo.iAvgPrice;

	private String					strSelectPrice		= iPrice + "元/小时";

	/**
	 * 价格列表
	 */
	private List<String>			lstPrice			= new ArrayList<String>();

	/**
	 * 价格数组
	 */
	private String[]				strPriceArray		= new String[46];

	private String					strPickLocation;

	/**
	 * Progress indicator shown while the order request runs and hidden again in
	 * orderCreateListener.
	 */
	private ProgressView			pgView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_order);

		pgView = (ProgressView) findViewById(R.id.car_progress_pv);

		// 设置时区
		dfm.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		// The time zone must be set on dfm before this call, because setOrderData formats
		// strSelectDay with it.
		setOrderData();

		setButtonClick();
	}

	/**
	 * 设置两个按钮的动作
	 */
	private void setButtonClick()
	{
		Button btnConfirm = (Button) findViewById(R.id.order_fragment_new_order_dialog_confirm_btn);
		btnConfirm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// 提交数据给服务器
					if (getNewOrderData())
					{
						// strPickLocation here is whatever tvLocation shows, copied by
						// getNewOrderData just above, so the label's text decides whether the
						// order goes out or the pick-a-location prompt appears.
						if (MathUtils.isStringLegal(strPickLocation))
						{
							// 添加进度条
							pgView.setVisibility(View.VISIBLE);

							// Duration goes out in seconds: the default 2 hours becomes 7200.
							OrderCreateRequestParam requestParam = new OrderCreateRequestParam(
									calendar, fDuration * 3600, bExamType, iPrice,
									strPickLocation, dNewOrderLat, dNewOrderLon);

							OrderCreateTask task = new OrderCreateTask(orderCreateListener);
							task.execute(requestParam);
						}
						else
							Toast.makeText(mContext, "请选择上车位置", Toast.LENGTH_SHORT).show();
					}
				}
			});

		/**
		 * 取消
		 */
		ImageView imgCancel = (ImageView) findViewById(R.id.new_order_dialog_cancel_img);
		imgCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
					CarApplication.animExitNull(NewOrderActivity.this);
				}
			});
	}

	/**
	 * 设置数据
	 */
	private void setOrderData()
	{
		tvStartTime = (TextView) findViewById(R.id.order_fragment_new_order_dialog_time_tv);
		tvLocation = (TextView) findViewById(R.id.order_fragment_new_order_dialog_location_tv);

		/**
		 * 开始时间
		 */
		calendar.add(Calendar.HOUR_OF_DAY, 2);
		tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
		setStartTime();

		rbSubject2 = (RadioButton) findViewById(R.id.order_fragment_new_order_dialog_radio_btn2);
		rbSubject3 = (RadioButton) findViewById(R.id.order_fragment_new_order_dialog_radio_btn3);

		// Seeds the chosen-day label from the default start, so confirming the time dialog without
		// scrolling the date wheel keeps this date.
		strSelectDay = dfm.format(calendar.getTime());

		AMapLocation location = CarApplication.locateSite;
		if (null != tvLocation && null != location)
		{
			try
			{
				// The built address is stored in strPickLocation either way, but it is shown only
				// when the located city equals the cached city name. A null city makes equals
				// throw, and the catch leaves the label untouched.
				String locCity = location.getCity();
				strPickLocation = locCity + location.getDistrict() + location.getStreet()
						+ location.getRoad();

				if (locCity.equals(CarApplication.basicCache
						.ReadSharedPreferences("CACHE_CITY_NAME")))
				{
					tvLocation.setText(strPickLocation);
				}
				else
				{
					tvLocation.setText("");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		RelativeLayout viewLocation = (RelativeLayout) findViewById(R.id.order_fragment_new_order_dialog_location_layout);
		viewLocation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(NewOrderActivity.this, SelectLocationActivity.class);
					// The chosen address and coordinates come back in onActivityResult under this
					// request code.
					startActivityForResult(intent, Constants.NEW_ORDER_LOCATION_REQUEST);
				}
			});

		/**
		 * 练车时长
		 */
		tvDuration = (TextView) findViewById(R.id.order_fragment_new_order_dialog_duration_tv);
		tvDuration.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setDuration();
				}
			});

		/**
		 * 练车价格
		 */
		tvPrice = (TextView) findViewById(R.id.order_fragment_new_order_dialog_price_tv);
		tvPrice.setText(strSelectPrice);
		tvPrice.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setPrice();
				}
			});
	}

	private void setDuration()
	{
		// The wheel always opens on index 3 (2.0 hours). durationChangeListener rewrites fDuration
		// while scrolling, so the old value is captured for the cancel button.
		selectDurationView = showCustomDialog(R.layout.select_duration_dialog);

		final NumberPicker numberPicker = (NumberPicker) selectDurationView
				.findViewById(R.id.select_duration_window_num_picker);
		UiUtils.setDividerColor(mContext, numberPicker,
				getResources().getDrawable(R.drawable.car_gray_divider_line));

		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(strDurationArray.length - 1);
		numberPicker.setDisplayedValues(strDurationArray);
		numberPicker.setValue(3);
		numberPicker.setOnValueChangedListener(durationChangeListener);
		final float fOldDuration = fDuration;

		TextView tvConfirm = (TextView) selectDurationView
				.findViewById(R.id.select_duration_confirm);
		tvConfirm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					strSelectDuration = strDurationArray[numberPicker.getValue()];
					tvDuration.setText(strSelectDuration);
					// Index to hours: for example, index 4 gives 0.5 × 5 = 2.5.
					fDuration = (float) (0.5 * (numberPicker.getValue() + 1));
					dialog.dismiss();
				}
			});

		TextView tvCancel = (TextView) selectDurationView.findViewById(R.id.select_duration_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Only fDuration is put back. tvDuration is never changed by scrolling, so it
					// still shows the previous choice.
					fDuration = fOldDuration;
					dialog.dismiss();
				}
			});
	}

	private void setPrice()
	{
		selectPriceView = showCustomDialog(R.layout.select_price_dialog);

		// 设置提示语
		if (null != CarApplication.appSettingInfo)
		{
			TextView tvTitle = (TextView) selectPriceView
					.findViewById(R.id.select_price_window_title_tv);
			tvTitle.setText("请选择价格（参考平均价" + CarApplication.appSettingInfo.iAvgPrice + "元/小时）");
		}

		// 设置数字
		int price = 50;
		// Builds 46 labels from 50 to 500 in steps of 10, so index i stands for 50 + 10 × i.
		for (int i = 0; i < 46; i++)
		{
			lstPrice.add(price + "元/小时");
			price += 10;
		}
		lstPrice.toArray(strPriceArray);

		final NumberPicker numberPicker = (NumberPicker) selectPriceView
				.findViewById(R.id.select_duration_window_num_picker);
		UiUtils.setDividerColor(mContext, numberPicker,
				getResources().getDrawable(R.drawable.car_gray_divider_line));

		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(45);
		numberPicker.setDisplayedValues(strPriceArray);
		// Opens on the average price: 120 gives index (120 − 50) / 10 = 7. Integer division rounds
		// a price between steps down.
		numberPicker.setValue((CarApplication.appSettingInfo.iAvgPrice - 50) / 10);
		numberPicker.setOnValueChangedListener(priceChangeListener);
		// Captured because priceChangeListener writes iPrice while scrolling; cancel puts it back.
		final int iOldPrice = iPrice;

		TextView tvConfirm = (TextView) selectPriceView.findViewById(R.id.select_price_confirm);
		tvConfirm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					strSelectPrice = strPriceArray[numberPicker.getValue()];
					tvPrice.setText(strSelectPrice);
					iPrice = 50 + numberPicker.getValue() * 10;
					dialog.dismiss();
				}
			});

		TextView tvCancel = (TextView) selectPriceView.findViewById(R.id.select_price_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					iPrice = iOldPrice;
					dialog.dismiss();
				}
			});
	}

	/**
	 * 设置开始时间
	 */
	private void setStartTime()
	{
		tvStartTime = (TextView) findViewById(R.id.order_fragment_new_order_dialog_time_tv);
		tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));

		tvStartTime.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// showCustomDialog must run first, since setStartDialogClick and setPickerView
					// look up their views in selectTimeView.
					selectTimeView = showCustomDialog(R.layout.select_start_time_dialog);
					setStartDialogClick();
				}
			});
	}

	private OnValueChangeListener	durationChangeListener	= new OnValueChangeListener()
																{
																	// value
																	// change
																	// 数字变化

																	public void onValueChange(
																			NumberPicker picker,
																			int oldVal, int newVal)
																	{
																		strSelectDuration = strDurationArray[newVal];
																		// Same mapping as the confirm button: scrolling to
																		// index 0 gives 0.5 hours, index 9 gives 5.0.
																		fDuration = (float) (0.5 * (newVal + 1));
																	}
																};

	private OnValueChangeListener	priceChangeListener		= new OnValueChangeListener()
																{
																	// value
																	// change
																	// 数字变化

																	public void onValueChange(
																			NumberPicker picker,
																			int oldVal, int newVal)
																	{
																		strSelectPrice = strPriceArray[newVal];
																		iPrice = 50 + newVal * 10;
																	}
																};

	private OnValueChangeListener	dateChangeListener		= new OnValueChangeListener()
																{
																	// value
																	// change
																	// 数字变化

																	public void onValueChange(
																			NumberPicker picker,
																			int oldVal, int newVal)
																	{
																		// Index 0 is today's label, because setPickerView
																		// fills dateArray starting from the current day.
																		strSelectDay = dateArray[newVal];
																	}
																};

	private void setPickerView()
	{
		/**
		 * 日期
		 */
		datePicker = (NumberPicker) selectTimeView
				.findViewById(R.id.select_time_window_date_picker);
		UiUtils.setDividerColor(mContext, datePicker,
				getResources().getDrawable(R.drawable.car_gray_divider_line));

		List<String> lstDate = new ArrayList<String>();
		// A separate calendar walks forward from today so the order's calendar is left alone. The
		// first entry is today and each later one is a day on.
		Calendar tempCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		for (int i = 0; i < iAmountOfDays; i++)
		{
			if (i > 0)
			{
				// 滚动一天
				tempCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			lstDate.add(dfm.format(tempCalendar.getTime()));
		}
		// The list has exactly iAmountOfDays entries, so it is copied into dateArray itself, which
		// dateChangeListener reads.
		lstDate.toArray(dateArray);

		datePicker.setMinValue(0);
		datePicker.setMaxValue(iAmountOfDays - 1);
		datePicker.setDisplayedValues(dateArray);
		datePicker.setOnValueChangedListener(dateChangeListener);

		/**
		 * 时间
		 */
		timePicker = (CustomTimePicker) selectTimeView
				.findViewById(R.id.select_time_window_time_picker);
		timePicker.setIs24HourView(true);
	}

	/**
	 * Always returns true. It reads the exam type from rbSubject3 and the location from its label.
	 * The radio listeners it attaches replace any set by an earlier call, so each button keeps a
	 * single listener.
	 */
	private boolean getNewOrderData()
	{
		RadioGroup group = (RadioGroup) findViewById(R.id.order_fragment_new_order_dialog_exam_type);

		rbSubject2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					bExamType = 2;
					rbSubject2.setChecked(true);
					rbSubject3.setChecked(false);
				}
			});

		rbSubject3.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					bExamType = 3;
					rbSubject3.setChecked(true);
					rbSubject2.setChecked(false);
				}
			});

		// 3 when rbSubject3 is checked, otherwise 2.
		bExamType = (byte) (rbSubject3.isChecked() ? 3 : 2);
		strPickLocation = tvLocation.getText().toString();

		return true;
	}

	/**
	 * 重新设置上车位置
	 * 
	 * @param intent
	 */
	public void locationChange(Intent intent)
	{
		String strLocation = intent.getStringExtra("search_address_extra_address");
		tvLocation.setText(strLocation);
		Log.i(TAG, "location:" + strLocation);

		// Missing extras read as 0, which the check below rejects. By then the label and both
		// coordinate fields already hold the new values.
		dNewOrderLat = intent.getDoubleExtra("search_address_extra_lat", 0);
		dNewOrderLon = intent.getDoubleExtra("search_address_extra_lon", 0);

		if (0 == dNewOrderLat || 0 == dNewOrderLon)
		{
			IllegalArgumentException e = new IllegalArgumentException("illegal_argment_exception");
			e.printStackTrace();
			// Rethrown to the caller. onActivityResult catches it.
			throw e;
		}
	}

	/**
	 * 从底部弹出自定义对话框
	 * 
	 * @param resid
	 */
	private View showCustomDialog(int resid)
	{
		// Each call replaces the shared dialog field, so every confirm or cancel handler dismisses
		// whichever dialog was opened most recently.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(mContext, R.style.DialogSlideAnim));

		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogView = inflater.inflate(resid, null);
		dialogBuilder.setInverseBackgroundForced(true);

		dialog = dialogBuilder.create();
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.show();
		// Once the dialog is showing, its window is placed at the bottom, full width, with a
		// transparent background.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		return dialogView;
	}

	/**
	 * 更改开始时间的弹框按键
	 */
	private void setStartDialogClick()
	{
		// The date and time are captured. The cancel handler restores these fields.
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
		// Both the 12-hour and the 24-hour hour are captured. The cancel handler sets HOUR_OF_DAY
		// after HOUR, so the 24-hour value decides.
		final int hour = calendar.get(Calendar.HOUR);
		final int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);

		// The date wheel is rebuilt from today on each opening and is not moved to the current
		// choice. Confirm reads strSelectDay, which changes only when the wheel scrolls.
		setPickerView();

		TextView tvConfirm = (TextView) selectTimeView.findViewById(R.id.select_time_confirm);
		tvConfirm.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// 取出日期
					try
					{
						// The format has no year, so the parsed date carries only month and day,
						// read in GMT+8 like the label. The labels run a year on from today, so a
						// day before today's is next year's. If parsing fails, the date part is
						// left unchanged and only the time below is applied.
						Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
						day.setTime(dfm.parse(strSelectDay));
						Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
						// Puts the parsed date in the current year before the day-of-year numbers
						// are compared, instead of the formatter's default year. For example,
						// today 30 December and a label for 2 January give 2 < 364, so the start
						// lands in the next year.
						day.set(Calendar.YEAR, today.get(Calendar.YEAR));
						calendar.set(Calendar.YEAR, today.get(Calendar.YEAR)
								+ (day.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR) ? 1 : 0));
						calendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
						calendar.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					// AM_PM is set first and HOUR_OF_DAY last, so the picker's 24-hour value
					// decides the hour.
					if (timePicker.getCurrentHour() < 12)
					{
						calendar.set(Calendar.AM_PM, Calendar.AM);
					}
					else
					{
						calendar.set(Calendar.AM_PM, Calendar.PM);
					}

					calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

					// A past time keeps the dialog open with a warning. The calendar still holds
					// the rejected value until a later confirm succeeds or cancel restores it.
					if (calendar.before(Calendar.getInstance()))
					{
						Toast.makeText(mContext, "所选时间要晚于当前时间", Toast.LENGTH_SHORT).show();
					}
					else
					{
						tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
						dialog.dismiss();
					}
				}
			});

		TextView tvCancel = (TextView) selectTimeView.findViewById(R.id.select_time_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// 恢复打开弹框前的时间
					calendar.set(year, month, day_of_month);
					calendar.set(Calendar.HOUR, hour);
					calendar.set(Calendar.HOUR_OF_DAY, hour_of_day);
					calendar.set(Calendar.MINUTE, minute);
					// strSelectDay is reset to match the restored date, so the next confirm does
					// not reuse a day that was scrolled to here.
					strSelectDay = dfm.format(calendar.getTime());

					dialog.dismiss();
				}
			});
	}

	/**
	 * 系统“后退”键的响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Finishing here without setResult leaves the result as RESULT_CANCELED, the platform
		// default.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finish();
			CarApplication.animExitNull(NewOrderActivity.this);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * INotifyOrderCreate 接口
	 */
	private INotifyOrderCreate	orderCreateListener	= new INotifyOrderCreate()
														{
															@Override
															public void notifyOrderCreate(Object data,
																	int retCode)
															{
																// The progress indicator is hidden whatever the
																// outcome.
																pgView.setVisibility(View.GONE);

																/**
																 * 返回 1，则表明下单成功了
																 */
																if (Constants.TASK_SUCCESS == retCode)
																{
																	// Only TASK_SUCCESS closes the screen with
																	// RESULT_OK; any other code leaves the form open for
																	// another try.
																	setResult(Activity.RESULT_OK);
																	finish();
																	CarApplication
																			.animExitNull(NewOrderActivity.this);
																}

																// The returned data is shown on every outcome,
																// success included.
																ToastUtils.showRetInfo(mContext,
																		data);
																Log.i(TAG,
																		"notifyOrderCreate, retCode:"
																				+ retCode);
															}
														};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: resultCode " + resultCode + ", requestCode " + requestCode);

		// Only a successful location pick is handled; other result codes and request codes are
		// ignored.
		if (Activity.RESULT_OK == resultCode)
		{
			switch (requestCode)
			{
				case Constants.NEW_ORDER_LOCATION_REQUEST:
					Log.i(TAG, "get new order request result");
					try
					{
						// A null data intent fails inside locationChange with a
						// NullPointerException, missing coordinates with an
						// IllegalArgumentException; both are caught here.
						locationChange(data);
					}
					catch (NullPointerException | IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					break;

				default:
					break;
			}
		}
	}
}
