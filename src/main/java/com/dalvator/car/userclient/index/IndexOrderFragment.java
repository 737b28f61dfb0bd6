/*
 * Shows the rider's active driving-lesson orders and, when there are none, an inline form for
 * booking one. If the phone is still unverified, onCreateView builds only a bind-phone screen;
 * otherwise getOrderList runs OrderListTask and orderListListener either fills the shared
 * lstOrders behind the list adapter or opens the form. While orders are listed, a static Timer
 * polls UpdateStatusTask every 30 seconds and merges the returned statuses into the same items.
 * The form collects start time, duration, price, exam type and pickup place through bottom dialogs
 * and MainActivity callbacks, then submits them with OrderCreateTask. onPause and onHiddenChanged
 * stop the poll timer, onResume restarts it, and a broadcast receiver reloads the list.
 */
package com.dalvator.car.userclient.index;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.MainActivity;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.NewOrderActivity;
import com.dalvator.car.userclient.activity.RegisterActivity;
import com.dalvator.car.userclient.activity.SelectLocationActivity;
import com.dalvator.car.userclient.adapter.OrderListAdapter;
import com.dalvator.car.userclient.datastruct.OrderCreateRequestParam;
import com.dalvator.car.userclient.datastruct.OrderItemDataStruct;
import com.dalvator.car.userclient.datastruct.OrderListRequestParam;
import com.dalvator.car.userclient.datastruct.OrderStatusDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyChange;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.interfaces.INotifyOrderCreate;
import com.dalvator.car.userclient.interfaces.INotifyOrderList;
import com.dalvator.car.userclient.interfaces.INotifyUpdateStatus;
import com.dalvator.car.userclient.task.OrderCreateTask;
import com.dalvator.car.userclient.task.OrderListTask;
import com.dalvator.car.userclient.task.UpdateStatusTask;
import com.dalvator.car.userclient.ui.CircleImageView;
import com.dalvator.car.userclient.ui.CustomTimePicker;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class IndexOrderFragment extends Fragment {
    private static final String TAG = "IndexOrderFragment";
    /**
     * Static, so one poll timer is shared by every instance of this fragment: starting it from one
     * instance cancels any timer another instance started.
     */
    private static Timer timer = null;
    private LayoutInflater inflater;
    private View rootView;
    private TextView tvStartTime, tvLocation, tvDuration, tvPrice;
    private RadioButton rbSubject2, rbSubject3;
    private Context mContext;
    /**
     * Pickup coordinates sent with a new order. They start at the app's current position when the
     * fragment is constructed, and notifyLocation replaces them.
     */
    private double dNewOrderLat = CarApplication.dCurrentLatitude, dNewOrderLon = CarApplication.dCurrentLongitude;
    private ImageView imgNewOrder;
    private View newOrderView;
    private View selectTimeView;
    private View selectDurationView;
    private View selectPriceView;
    /**
     * Start time of the order being booked, kept in GMT+8. The time dialog, notifyTime and
     * setOrderData all change this one object, and it is passed to OrderCreateRequestParam as it
     * stands.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
    /**
     * Exam type sent with the order, 2 or 3, matching the two radio buttons.
     */
    private Byte bExamType = (byte) 2;
    /**
     * Number of days in the year at construction, 365 or 366. It sets the length of dateArray and
     * the number of entries in the date picker.
     */
    private int iAmountOfDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    private String[] dateArray = new String[iAmountOfDays];
    /**
     * Shared formatter for the date picker labels and for parsing them back. Its pattern has no
     * year, so a parsed label needs its year supplied by the caller.
     */
    private DateFormat dfm = new SimpleDateFormat("M 月 dd 日 EEEE");
    /**
     * Label of the day chosen in the date picker. The time dialog's confirm reads the day from
     * this label, not from the picker.
     */
    private String strSelectDay = dfm.format(calendar.getTime());
    private String strSelectDuration = "2.0小时";
    private float fDuration = 2.0f;
    /**
     * Entry i stands for 0.5 * (i + 1) hours, so index 0 is half an hour and index 9 is five
     * hours.
     */
    String[] strDurationArray = new String[]{"0.5 小时", "1.0 小时", "1.5 小时", "2.0 小时", "2.5 小时", "3.0 小时", "3.5 小时", "4.0 小时", "4.5 小时", "5.0 小时"};
    private int iPrice = 200;
    private String strSelectPrice = iPrice + "元/小时";
    private List<String> lstPrice = new ArrayList<>();
    /**
     * Filled by setPrice with 46 labels from 50 to 500 yuan per hour in steps of 10.
     */
    String[] strPriceArray = new String[46];
    private String strPickLocation;
    /**
     * Number of status requests the poll timer has sent since it was last started. startQueryTimer
     * schedules only while this is 0, and stopQueryTimer resets it.
     */
    private int counter = 0;
    private XListView lvActivityOrder;
    private OrderListAdapter orderListAdapter;
    private ProgressView pgView;
    /**
     * The adapter is built on this list instance, so the callbacks change it in place rather than
     * assign a new list.
     */
    private List<OrderItemDataStruct> lstOrders = new ArrayList<>();
    private List<String> lstId = new ArrayList<>();
    private String strIds = "";
    /**
     * True from getOrderList until the list callback returns. While it is set, pull-to-refresh
     * sends no second request.
     */
    private boolean bLoading = false;
    private String strLastHash = "";
    private CustomTimePicker timePicker;
    private NumberPicker datePicker;
    private AlertDialog dialog;
    private OrderUpdateReceiver updateReceiver;

    /**
     * 数量选择器监听器
     */
    private NumberPicker.OnValueChangeListener durationChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // fDuration follows the index: newVal 3 gives 0.5 * 4 = 2.0 hours.
            strSelectDuration = strDurationArray[newVal];
            fDuration = (float) (0.5 * (newVal + 1));
        }
    };

    private NumberPicker.OnValueChangeListener priceChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            strSelectPrice = strPriceArray[newVal];
            // Maps the index back to its price label: index 0 is 50, 15 is 200, and 45 is 50 + 450
            // = 500.
            iPrice = newVal * 10 + 50;
        }
    };

    private NumberPicker.OnValueChangeListener dateChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            strSelectDay = dateArray[newVal];
        }
    };

    /**
     * 订单列表监听器处理过程
     */
    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            // A pull that comes while a request is running sends nothing new. The running
            // request's callback then stops the refresh indicator through resetOrderList.
            if (!bLoading) {
                getOrderList();
            }
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * 位置、时间及刷新通知监听器
     */
    private INotifyChange changeInterface = new INotifyChange() {
        @Override
        public void notifyLocation(Intent intent) {
            // The label is set first. If either coordinate is exactly 0.0, which is also the
            // default for a missing extra, the method throws IllegalArgumentException to its
            // caller after both fields are already overwritten.
            String strLocation = intent.getStringExtra("search_address_extra_address");
            tvLocation.setText(strLocation);
            dNewOrderLat = intent.getDoubleExtra("search_address_extra_lat", 0.0d);
            dNewOrderLon = intent.getDoubleExtra("search_address_extra_lon", 0.0d);
            if (0.0d == dNewOrderLat || 0.0d == dNewOrderLon) {
                IllegalArgumentException e = new IllegalArgumentException("illegal_argment_exception");
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void notifyTime(Intent intent) {
            // Calendar.MONTH is zero-based, and the hour is on the 24-hour clock. The calendar is
            // in GMT+8.
            calendar.set(Calendar.YEAR, intent.getIntExtra("pick_time_extra_year", 0));
            calendar.set(Calendar.MONTH, intent.getIntExtra("pick_time_extra_month", 0));
            calendar.set(Calendar.DATE, intent.getIntExtra("pick_time_extra_day", 0));
            calendar.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("pick_time_extra_hour", 0));
            calendar.set(Calendar.MINUTE, intent.getIntExtra("pick_time_extra_minute", 0));
            // Only the label is refreshed here. The new values take effect when the order is sent,
            // because the create request is built from this same calendar.
            tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
        }

        @Override
        public void notifyRefresh() {
            getOrderList();
        }

        @Override
        public void notifyProfileUpdate() {
            Log.i(TAG, "notifyProfileUpdate");
        }
    };

    /**
     * 订单创建listener
     */
    private INotifyOrderCreate orderCreateListener = new INotifyOrderCreate() {
        @Override
        public void notifyOrderCreate(Object data, int retCode) {
            // On success, reloading the list decides what is shown next. On failure the progress
            // view gives way to the form again, with the entered values kept, so the user can
            // press confirm again.
            if (Constants.TASK_SUCCESS == retCode) {
                getOrderList();
            } else {
                pgView.setVisibility(View.GONE);
                newOrderView.setVisibility(View.VISIBLE);
            }
            // The result message is shown in both cases.
            ToastUtils.showRetInfo(mContext, data);
            Log.i(TAG, "notifyOrderCreate, retCode:" + retCode);
        }
    };
    private INotifyOrderList orderListListener = new INotifyOrderList() {
        @Override
        public void notifyChange(Object data, String hash, int resultCode) {
            // On failure the progress view shows its error state, which has a retry hook. The
            // refresh indicator stops without a new time stamp.
            if (Constants.TASK_SUCCESS != resultCode) {
                if (pgView.isShowing()) {
                    pgView.loadError();
                }
                resetOrderList(false);
                bLoading = false;
            } else {
                if (pgView.isShowing()) {
                    pgView.loadSuccess();
                }
                resetOrderList(true);
                bLoading = false;
                // This cast does not fail on null, so the null check on the next line is reached.
                List<OrderItemDataStruct> lData = (List<OrderItemDataStruct>) data;
                // No active orders: the form is filled and wired again on every such result.
                if (null == data || lData.size() == 0) {
                    lstOrders.clear();
                    pgView.setVisibility(View.GONE);
                    lvActivityOrder.setVisibility(View.GONE);
                    newOrderView.setVisibility(View.VISIBLE);

                    setOrderData();
                    setButtonClick();
                } else {
                    newOrderView.setVisibility(View.GONE);
                    lvActivityOrder.setVisibility(View.VISIBLE);
                    // When the hash matches strLastHash, the method returns before the list is
                    // replaced and before the title icon is updated below.
                    if (hash.equals(strLastHash)) return;
                    // The list is emptied and refilled in place so the adapter keeps the same list
                    // instance.
                    if (0 != lstOrders.size()) {
                        lstOrders.clear();
                    }
                    lstOrders.addAll(lData);
                    // With counter at 0, no poll tick has sent a request since the last start, so
                    // polling is started or restarted here.
                    if (counter == 0) {
                        startQueryTimer();
                    }
                    orderListAdapter.notifyDataSetChanged();
                }
                // The title icon for a new order is shown only while orders are listed.
                if (lstOrders.size() > 0) {
                    imgNewOrder.setVisibility(View.VISIBLE);
                } else {
                    imgNewOrder.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * 订单状态更新listener
     */
    private INotifyCommon statusUpdateListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object data, int resultCode) {
            if (Constants.TASK_SUCCESS == resultCode) {
                // Keys are order ids in decimal, built the same way as "" + lId below.
                Map<String, OrderStatusDataStruct> statusList = (Map<String, OrderStatusDataStruct>) data;
                if (null == statusList || statusList.size() == 0) {
                    lvActivityOrder.setVisibility(View.GONE);
                } else {
                    for (int i = 0; i < lstOrders.size(); i++) {
                        lvActivityOrder.setVisibility(View.VISIBLE);
                        OrderItemDataStruct orderItem = lstOrders.get(i);
                        OrderStatusDataStruct statusItem = statusList.get("" + orderItem.lId);
                        // PUSHED and PUSHING update only the status and the push count. ACCEPTED
                        // also copies the coach's name, photo, school and mobile. Any other
                        // status, or an id missing from the map, leaves the item as it was.
                        if (statusItem != null && (statusItem.strStatus.equals("PUSHED") || statusItem.strStatus.equals("PUSHING"))) {
                            orderItem.iStatus = MathUtils.getStatusInt(statusItem.strStatus);
                            orderItem.lPushNum = statusItem.lPushNum;
                        } else if (statusItem != null && statusItem.strStatus.equals("ACCEPTED")) {
                            orderItem.iStatus = MathUtils.getStatusInt(statusItem.strStatus);
                            orderItem.strName = statusItem.strCoachName;
                            orderItem.strPhoto = statusItem.strCoachPhoto;
                            orderItem.strBelongsToSchool = statusItem.strBelongsTo;
                            orderItem.strMobile = statusItem.strMobile;
                        }
                    }
                    orderListAdapter.notifyDataSetChanged();
                }
            }
            // Runs whatever the result code, so the icon always follows the current list.
            if (lstOrders.size() > 0) {
                imgNewOrder.setVisibility(View.VISIBLE);
            } else {
                imgNewOrder.setVisibility(View.GONE);
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {
            if (Constants.TASK_SUCCESS == resultCode) {
                Log.i(TAG, "状态更新成功,map");
            }
        }
    };
    /**
     * Given to the adapter. It sends the same list request as getOrderList but leaves bLoading
     * unchanged.
     */
    private INotifyUpdateStatus notifyInterface = new INotifyUpdateStatus() {
        @Override
        public void updateStatus() {
            OrderListTask orderListTask = new OrderListTask(orderListListener);
            orderListTask.execute(new OrderListRequestParam(0, 100, "NEW|PUSHING|PUSHED|CANCELED_BY_COACH|ACCEPTED"));
        }
    };

    /**
     * Order of steps in the order branch: changeInterface is registered with MainActivity, dfm
     * gets GMT+8 so its labels match calendar, and the views are wired. mContext is then set,
     * which the registered click handlers read only when clicked. The average price from app
     * settings replaces the default 200 before the first list request. initReceiver comes last
     * because it needs mContext.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // With the phone still unverified, only the bind-phone layout is built. The order views,
        // dialogs, receiver and mContext stay unset in this branch.
        if (CarApplication.userProfileInfo.strUserStatus.contains("PHONE_TO_BE_VERIFIED")) {
            rootView = inflater.inflate(R.layout.activity_index_order_fragment_bind_phone, container, false);
            setPhoto();
            TextView tvBind = (TextView) rootView.findViewById(R.id.order_fragment_bind_phone_tv);
            // Opens RegisterActivity, passing "绑定手机号" as register_extra_type.
            tvBind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.putExtra("register_extra_type", "绑定手机号");
                    startActivity(intent);
                }
            });
        } else {

            rootView = inflater.inflate(R.layout.activity_index_order_fragment, container, false);
            ((MainActivity) getActivity()).initNotifyInterface(changeInterface);
            dfm.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            initTitleView();
            initContentView();
            mContext = getActivity();
            if (CarApplication.appSettingInfo != null) {
                iPrice = CarApplication.appSettingInfo.iAvgPrice;
                strSelectPrice = CarApplication.appSettingInfo.iAvgPrice + "元/小时";
            }
            getOrderList();
            initReceiver();
        }
        Log.i(TAG, "onCreateView");

        return rootView;
    }

    /**
     * Reads rootView, so it must run after the bind-phone layout is inflated.
     */
    public void setPhoto() {
        CircleImageView imgPhoto = (CircleImageView) rootView.findViewById(R.id.order_fragment_bind_phone_photo_img);
        UiUtils.setImageSrc(CarApplication.userProfileInfo.strPhoto, R.drawable.frame_index_order_content_face_default, imgPhoto);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null in the bind-phone branch, where nothing was registered. It is cleared after
        // unregistering so a second call does nothing.
        if (updateReceiver != null) {
            mContext.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        Log.i(TAG, "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment pauses. onResume starts it again.
        stopQueryTimer();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            stopQueryTimer();
        } else {
            // Polling restarts only if the last tick found order ids and no tick has counted since
            // the last stop.
            if (MathUtils.isStringLegal(strIds) && counter == 0) {
                startQueryTimer();
            }
        }
        Log.i(TAG, "onHiddenChanged, hidden:" + hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // stopQueryTimer, run from onPause, resets counter, so this restarts polling after every
        // pause.
        if (counter == 0) {
            startQueryTimer();
        }
        Log.i(TAG, "onResume");
    }

    /**
     * The timer is cancelled but not set to null. counter goes back to 0 so the next
     * startQueryTimer schedules a fresh timer.
     */
    private void stopQueryTimer() {
        if (timer != null) {
            timer.cancel();
            counter = 0;
            Log.i(TAG, "stop timer");
        }
    }

    /**
     * 初始化顶部视图
     */
    private void initTitleView() {
        imgNewOrder = (ImageView) rootView.findViewById(R.id.car_title_right_img);

        // Hides the inline form and opens NewOrderActivity. It uses the activity's
        // startActivityForResult, so the result goes to the hosting activity rather than to this
        // fragment.
        imgNewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrderView.setVisibility(View.GONE);
                Intent intent = new Intent(mContext, NewOrderActivity.class);
                getActivity().startActivityForResult(intent, Constants.NEW_ORDER);
                CarApplication.animExitNull(getActivity());
            }
        });
    }

    /**
     * 初始化dialog按钮点击
     * */
    private void setButtonClick() {
        // Called again on each empty list result, replacing the previous listeners.
        Button btnConfirm = (Button) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getNewOrderData always returns true, so the location check is the only gate.
                // Duration is sent in seconds: 2.0 hours becomes 7200.0.
                if (getNewOrderData()) {
                    if (MathUtils.isStringLegal(strPickLocation)) {
                        newOrderView.setVisibility(View.GONE);
                        pgView.setVisibility(View.VISIBLE);
                        OrderCreateRequestParam requestParam = new OrderCreateRequestParam(calendar, fDuration * 3600.0f, bExamType.byteValue(), iPrice, strPickLocation, dNewOrderLat, dNewOrderLon);
                        OrderCreateTask task = new OrderCreateTask(orderCreateListener);
                        task.execute(requestParam);
                    } else {
                        // Shown when MathUtils.isStringLegal rejects the location text, which
                        // includes a label that updateAddress left blank.
                        Toast.makeText(mContext, "请选择上车位置", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        ImageView imgCancel = (ImageView) newOrderView.findViewById(R.id.new_order_dialog_cancel_img);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrderView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 设置新增订单弹框的数据
     */
    private void setOrderData() {
        tvStartTime = (TextView) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_time_tv);
        rbSubject2 = (RadioButton) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_radio_btn2);
        rbSubject3 = (RadioButton) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_radio_btn3);
        tvLocation = (TextView) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_location_tv);

        // Moves calendar two hours past whatever it holds: on the first call, two hours from when
        // the fragment was constructed.
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
        setStartTime();
        // Keeps the date label in step with the proposed start, so confirming the time dialog
        // without scrolling the date keeps this day.
        strSelectDay = dfm.format(calendar.getTime());
        updateAddress();
        RelativeLayout viewLocation = (RelativeLayout) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_location_layout);
        viewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                getActivity().startActivityForResult(intent, Constants.NEW_ORDER_LOCATION_REQUEST);
            }
        });
        tvDuration = (TextView) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_duration_tv);
        tvDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDuration();
            }
        });
        tvPrice = (TextView) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_price_tv);
        tvPrice.setText(strSelectPrice);
        tvPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrice();
            }
        });
    }

    /**
     * Builds the pickup text from city, district, street and road of the last fix. The label shows
     * it only when the city matches the cached city name; otherwise the label is cleared. Any
     * exception, such as a null city, is printed and the label is left as it was. strPickLocation
     * is set either way, but the confirm button reads the label text instead.
     */
    public void updateAddress() {
        AMapLocation location = CarApplication.locateSite;
        if (tvLocation != null && location != null) {
            try {
                String locCity = location.getCity();
                strPickLocation = locCity + location.getDistrict() + location.getStreet() + location.getRoad();
                if (locCity.equals(CarApplication.basicCache.ReadSharedPreferences("CACHE_CITY_NAME"))) {
                    tvLocation.setText(strPickLocation);
                } else {
                    tvLocation.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置练车时长dialog
     */
    private void setDuration() {
        // Builds a new dialog on every tap. The duration label changes only on confirm.
        selectDurationView = showCustomDialog(R.layout.select_duration_dialog);
        final NumberPicker numberPicker = (NumberPicker) selectDurationView.findViewById(R.id.select_duration_window_num_picker);
        UiUtils.setDividerColor(mContext, numberPicker, getResources().getDrawable(R.drawable.car_gray_divider_line));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(strDurationArray.length - 1);
        numberPicker.setDisplayedValues(strDurationArray);
        // Index 3 is "2.0 小时", the same as the default fDuration. Confirm takes fDuration from
        // the picker; cancel puts back the value the dialog opened with.
        numberPicker.setValue(3);
        numberPicker.setOnValueChangedListener(durationChangeListener);
        // The duration that applies if the dialog is cancelled.
        final float fOldDuration = fDuration;

        TextView tvConfirm = (TextView) selectDurationView.findViewById(R.id.select_duration_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm reads the picker directly, so the result does not depend on the change
                // listener having run.
                strSelectDuration = strDurationArray[numberPicker.getValue()];
                tvDuration.setText(strSelectDuration);
                fDuration = (float) (0.5 * (numberPicker.getValue() + 1));
                dialog.dismiss();
            }
        });
        TextView tvCancel = (TextView) selectDurationView.findViewById(R.id.select_duration_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fDuration = fOldDuration;
                dialog.dismiss();
            }
        });
    }

    /**
     * 设置练车价格dialog
     */
    private void setPrice() {
        selectPriceView = showCustomDialog(R.layout.select_price_dialog);
        // The title names the average price only when app settings are loaded.
        if (CarApplication.appSettingInfo != null) {
            TextView tvTitle = (TextView) selectPriceView.findViewById(R.id.select_price_window_title_tv);
            tvTitle.setText("请选择价格（参考平均价" + CarApplication.appSettingInfo.iAvgPrice + "元/小时）");
        }
        int price = 50;
        // Fills 46 labels from 50 to 500 yuan per hour, in the same index order that
        // priceChangeListener reads.
        for (int i = 0; i < 46; i++) {
            lstPrice.add(price + "元/小时");
            price += 10;
        }
        lstPrice.toArray(strPriceArray);
        final NumberPicker numberPicker = (NumberPicker) selectPriceView.findViewById(R.id.select_duration_window_num_picker);
        UiUtils.setDividerColor(mContext, numberPicker, getResources().getDrawable(R.drawable.car_gray_divider_line));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(45);
        numberPicker.setDisplayedValues(strPriceArray);
        if (CarApplication.appSettingInfo != null) {
            // Inverse of priceChangeListener, so the picker opens on the average price: 200 gives
            // index (200 - 50) / 10 = 15. Only the displayed position moves; iPrice changes only
            // when the picker is scrolled, and cancel puts it back.
            numberPicker.setValue((CarApplication.appSettingInfo.iAvgPrice - 50) / 10);
        }
        numberPicker.setOnValueChangedListener(priceChangeListener);
        // Values the cancel button restores, because scrolling updates iPrice and strSelectPrice
        // at once.
        final int iOldPrice = iPrice;
        final String strOldPrice = strSelectPrice;

        TextView tvConfirm = (TextView) selectPriceView.findViewById(R.id.select_price_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // iPrice was already set while scrolling, so confirm only shows the label. If the
                // picker was never moved, the earlier price stays.
                tvPrice.setText(strSelectPrice);
                dialog.dismiss();
            }
        });
        TextView tvCancel = (TextView) selectPriceView.findViewById(R.id.select_price_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iPrice = iOldPrice;
                strSelectPrice = strOldPrice;
                dialog.dismiss();
            }
        });
    }

    /**
     * 设置开始时间
     */
    private void setStartTime() {
        tvStartTime = (TextView) newOrderView.findViewById(R.id.order_fragment_new_order_dialog_time_tv);
        tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a new time dialog. setStartDialogClick then builds its pickers
                // and buttons.
                selectTimeView = showCustomDialog(R.layout.select_start_time_dialog);
                setStartDialogClick();
            }
        });
    }

    /**
     * 设置时间日期选择器
     */
    private void setPickerView() {
        // The picker's index 0 is today. Only scrolling changes strSelectDay, because no starting
        // value is set here.
        datePicker = (NumberPicker) selectTimeView.findViewById(R.id.select_time_window_date_picker);
        UiUtils.setDividerColor(mContext, datePicker, getResources().getDrawable(R.drawable.car_gray_divider_line));
        List<String> lstDate = new ArrayList<String>();
        // Starts from the current date in GMT+8, matching dfm's zone.
        Calendar tempCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // One entry per day from today, as many as the current year has, 365 or 366; past 31 Dec
        // the labels run on into next year.
        for (int i = 0; i < iAmountOfDays; i++) {
            if (i > 0) {
                tempCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            lstDate.add(dfm.format(tempCalendar.getTime()));
        }
        // lstDate has exactly iAmountOfDays entries, so it fills dateArray without a new array.
        lstDate.toArray(dateArray);
        datePicker.setMinValue(0);
        datePicker.setMaxValue(iAmountOfDays - 1);
        datePicker.setDisplayedValues(dateArray);
        datePicker.setOnValueChangedListener(dateChangeListener);

        timePicker = (CustomTimePicker) selectTimeView.findViewById(R.id.select_time_window_time_picker);
        // 24-hour view, so getCurrentHour returns 0 to 23 for the confirm handler.
        timePicker.setIs24HourView(true);
    }

    private void initContentView() {
        lvActivityOrder = (XListView) rootView.findViewById(R.id.order_fragment_active_order_list);
        newOrderView = rootView.findViewById(R.id.new_order_window_layout);

        // Pull-to-refresh reloads the list. Load-more is turned off, and its listener method does
        // nothing.
        lvActivityOrder.setPullRefreshEnable(true);
        lvActivityOrder.setPullLoadEnable(false);
        lvActivityOrder.setXListViewListener(listViewListener);

        // The adapter is built on this list, and every later change to lstOrders keeps this
        // instance.
        lstOrders = new ArrayList<>();
        orderListAdapter = new OrderListAdapter(getActivity(), notifyInterface, lstOrders, false);
        lvActivityOrder.setAdapter(orderListAdapter);

        pgView = (ProgressView) rootView.findViewById(R.id.car_progress_pv);
        // Retry from the error state sends the list request again.
        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                getOrderList();
            }
        });
    }

    /**
     * 当订单刷新的时候,重置列表
     */
    private void resetOrderList(Boolean bUpdate) {
        // A NullPointerException inside is printed and swallowed.
        try {
            lvActivityOrder.stopRefresh();
            lvActivityOrder.stopLoadMore();
            if (bUpdate) {
                // The refresh time is stamped only after a successful load, in local time as
                // "yyyy-MM-dd HH:mm:ss".
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = sDateFormat.format(new Date());
                lvActivityOrder.setRefreshTime(date);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取订单列表
     */
    public void getOrderList() {
        // Set before the task starts. The list callback clears it on success and on failure.
        bLoading = true;
        OrderListTask orderListTask = new OrderListTask(orderListListener);
        orderListTask.execute(new OrderListRequestParam(0, 100, "NEW|PUSHING|PUSHED|CANCELED_BY_COACH|ACCEPTED"));
    }


    /**
     * 开启检查订单状态定时器
     */
    private void startQueryTimer() {
        if (counter == 0) {
            TimerTask statusTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick rebuilds the id string from the current list, so orders loaded
                    // since the last tick are polled too. An empty list sends no request.
                    getIdsNeedUpdate();
                    if (MathUtils.isStringLegal(strIds)) {
                        UpdateStatusTask updateStatusTask = new UpdateStatusTask(statusUpdateListener, strIds);
                        updateStatusTask.execute();
                        // Post-increment: the first tick that sends logs 0 and leaves counter at
                        // 1.
                        Log.i(TAG, "statusTimerTask run " + counter++);
                    }
                }
            };
            if (timer != null) {
                // Cancelling again is harmless, and it ends any timer another instance left
                // running.
                timer.cancel();
            }
            timer = new Timer();
            // First run at once, then one run every 30 seconds.
            timer.scheduleAtFixedRate(statusTimerTask, 0, 30000L);
            Log.i(TAG, "startTimer");
        }
    }

    /**
     * 获取新订单页面数据
     */
    private boolean getNewOrderData() {
        // The radio listeners are attached here, so they take effect only after the first confirm
        // press.
        rbSubject2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bExamType = (byte) 2;
                rbSubject2.setChecked(true);
                rbSubject3.setChecked(false);
            }
        });
        rbSubject3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bExamType = (byte) 3;
                rbSubject3.setChecked(true);
                rbSubject2.setChecked(false);
            }
        });
        // Read from the buttons' state, so the sent type holds even without the listeners above.
        bExamType = (byte) (rbSubject3.isChecked() ? 3 : 2);
        // The label text wins over the address built in updateAddress, so a cleared label sends an
        // empty location.
        strPickLocation = tvLocation.getText().toString();
        return true;
    }


    /**
     * 获取需要检查状态的订单id
     */
    private void getIdsNeedUpdate() {
        // Builds the ids joined with a trailing pipe: ids 12 and 34 give "12|34|".
        strIds = "";
        for (int i = 0; i < lstOrders.size(); i++) {
            lstId.add("" + lstOrders.get(i).lId);
            strIds = strIds + lstOrders.get(i).lId + "|";
        }
    }

    /**
     * 弹框模板
     */
    private View showCustomDialog(int resId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.DialogSlideAnim));
        View dialogView = getActivity().getLayoutInflater().inflate(resId, null);
        dialogBuilder.setInverseBackgroundForced(true);
        // A new dialog replaces the one in the shared field. The confirm and cancel handlers
        // dismiss whatever that field holds at the time, which is the latest dialog.
        dialog = dialogBuilder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        // Window gravity, size and background are set after show(). The dialog sits at the bottom,
        // full width, on a transparent background.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialogView;
    }

    /**
     * 选择开始时间弹框点击事件
     */
    private void setStartDialogClick() {
        // Snapshot of the date and time before the dialog, restored on cancel.
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day_of_month = calendar.get(Calendar.DATE);
        // Both the 12-hour and the 24-hour hour are kept, and cancel restores them in that order
        // so HOUR_OF_DAY is the last one set.
        final int hour = calendar.get(Calendar.HOUR);
        final int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        setPickerView();

        TextView tvConfirm = (TextView) selectTimeView.findViewById(R.id.select_time_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The label has no year: a day before today's is next year's, since the
                    // labels run a year on from today. It is read in GMT+8, the zone it was
                    // written in.
                    Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    day.setTime(dfm.parse(strSelectDay));
                    Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
                    day.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    // Example: on 30 Dec, picking "1 月 02 日" gives day-of-year 2, which is below
                    // 364, so the year is next year.
                    calendar.set(Calendar.YEAR, today.get(Calendar.YEAR)
                            + (day.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR) ? 1 : 0));
                    calendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
                    calendar.set(Calendar.DATE, day.get(Calendar.DATE));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // HOUR_OF_DAY is set last, so it decides the hour; 14 sets PM and then hour 14.
                if (timePicker.getCurrentHour() < 12) {
                    calendar.set(Calendar.AM_PM, Calendar.AM);
                } else {
                    calendar.set(Calendar.AM_PM, Calendar.PM);
                }
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // Compares instants, so the GMT+8 calendar and the default-zone now compare
                // correctly. A time in the past keeps the dialog open.
                if (calendar.before(Calendar.getInstance())) {
                    Toast.makeText(mContext, "所选时间要晚于当前时间", Toast.LENGTH_SHORT).show();
                } else {
                    tvStartTime.setText(TimeUtils.convertCalendarToString(calendar));
                    dialog.dismiss();
                }
            }
        });
        TextView tvCancel = (TextView) selectTimeView.findViewById(R.id.select_time_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.set(year, month, day_of_month);
                calendar.set(Calendar.HOUR, hour);
                calendar.set(Calendar.HOUR_OF_DAY, hour_of_day);
                calendar.set(Calendar.MINUTE, minute);
                // The date label is taken from the restored calendar, so a later confirm without
                // scrolling uses the original day.
                strSelectDay = dfm.format(calendar.getTime());
                dialog.dismiss();
            }
        });
    }

    private void initReceiver() {
        IntentFilter ifi = new IntentFilter();
        ifi.addAction(Constants.BROAD_ORDER_NEW);
        updateReceiver = new OrderUpdateReceiver();
        // Registered with mContext, the same context onDestroyView unregisters it from.
        mContext.registerReceiver(updateReceiver, ifi);
    }

    /**
     * 订单更新BroadcastReceiver
     */
    private class OrderUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Only the new-order broadcast reloads the list, since it is the only action in
                // the filter.
                if (action.equals(Constants.BROAD_ORDER_NEW)) {
                    getOrderList();
                }
            }
        }
    }
}
