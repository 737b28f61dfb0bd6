/*
 * Shows a paged list of schools with three mutually exclusive sorts: distance ascending, fee
 * ascending and pass rate descending. A sort change, a refresh or a retry requests offset 0
 * through firstFinishListener, which replaces the rows. Load-more requests from the current row
 * count through otherFinishListener, which appends rows. The static bLoading flag is raised before
 * each request and cleared by either listener, and it blocks sort clicks in the meantime. Each
 * sort bar's view tag holds a Boolean marking the active sort. At start the cached city is shown,
 * and if the located city differs, a dialog offers to switch and reload.
 */
package com.dalvator.car.userclient.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.SchoolDetailActivity;
import com.dalvator.car.userclient.activity.SearchActivity;
import com.dalvator.car.userclient.activity.SwitchCityActivity;
import com.dalvator.car.userclient.adapter.SchoolListAdapter;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifySchoolList;
import com.dalvator.car.userclient.task.SchoolListTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexSchoolFragment extends Fragment {
	private static final String TAG = "IndexSchoolFragment";
	/**
	 * Static, so it is shared by every instance of this fragment; only the two finish listeners
	 * clear it.
	 */
	private static boolean bLoading = false;
	private View rootView;
	private ImageView imgSearch;
	private TextView tvLocation;
	private LinearLayout cityLayout;
	private LinearLayout distanceLayout;
	private LinearLayout feeLayout;
	private LinearLayout passRateLayout;
	private ImageView imgDistance;
	private ImageView imgFee;
	private ImageView imgPassRate;
	private XListView lvSchoolList;
	private SchoolListAdapter schoolListAdapter;
	private Activity mContext;
	private ProgressView pgView;
	/**
	 * The same list object is handed to the adapter, so changing it and then calling setCount and
	 * notifyDataSetChanged updates the rows.
	 */
	private List<SchoolListDataStruct> lstSchoolList = new ArrayList<SchoolListDataStruct>();
	/**
	 * Holds exactly one key-to-direction entry, because it is cleared before each put.
	 */
	private Map<String, String> sortType = new HashMap<String, String>();
	/**
	 * Copied from CarApplication when the fragment is constructed; nothing shown here updates
	 * these coordinates, not even a city switch.
	 */
	private double dLongitude = CarApplication.dCurrentLongitude;
	private double dLatitude = CarApplication.dCurrentLatitude;
	/**
	 * Passed unchanged with every request.
	 */
	private long lDistance = 5000000;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_index_school_fragment,
				container, false);
		mContext = getActivity();
		initView();
		Log.i(TAG, "onCreateView");
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initView() {
		imgSearch = (ImageView) rootView
				.findViewById(R.id.car_title_right_img);
		tvLocation = (TextView) rootView
				.findViewById(R.id.car_title_center_text);
		String strCityName = CarApplication.basicCache
				.ReadSharedPreferences("CACHE_CITY_NAME");
		setCityName(strCityName);
		cityLayout = (LinearLayout) rootView
				.findViewById(R.id.index_school_city_layout);
		cityLayout.setOnClickListener(cityClickListener);
		//判断定位到的城市和当前选择的城市
		if(null != CarApplication.locateSite && !strCityName.equals(CarApplication.locateSite.getCity())){			
			alertSwitchCity();
		}
		distanceLayout = (LinearLayout) rootView
				.findViewById(R.id.activity_index_school_fragment_distance_sort);
		feeLayout = (LinearLayout) rootView
				.findViewById(R.id.activity_index_school_fragment_fee_sort);
		passRateLayout = (LinearLayout) rootView
				.findViewById(R.id.activity_index_school_fragment_passrate_sort);
		imgDistance = (ImageView) rootView
				.findViewById(R.id.activity_index_school_fragment_distance_sort_img);
		imgFee = (ImageView) rootView
				.findViewById(R.id.activity_index_school_fragment_fee_sort_img);
		imgPassRate = (ImageView) rootView
				.findViewById(R.id.activity_index_school_fragment_passrate_sort_img);
		imgSearch.setOnClickListener(clickSearchListener);
		pgView = (ProgressView) rootView.findViewById(R.id.car_progress_pv);
		pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
			@Override
			public void onRetry() {
				// A retry reloads the first page using whatever sortType is currently set.
				loadSchoolList(0, firstFinishListener);
			}
		});
		// Must run before setDistanceASC, which hides lvSchoolList and uses pgView; together they
		// make the first load distance-ascending.
		initSchoolList();
		setDistanceASC();
		distanceLayout.setOnClickListener(distanceClickListener);
		feeLayout.setOnClickListener(feeClickListener);
		passRateLayout.setOnClickListener(passRateClickListener);
	}
	/**
	 * 弹出提示dialog，确认是否切换城市
	 */
	private void alertSwitchCity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("当前城市和定位到的城市不一致，是否切换？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AMapLocation locateSite = CarApplication.locateSite;
				// Shows, caches and reloads with the located city and ad code, but the request
				// coordinates stay as they were.
				setCityName(locateSite.getCity());
				CarApplication.basicCache.WriteSharedPreferences("CACHE_CITY_NAME",locateSite.getCity());
				CarApplication.basicCache.WriteSharedPreferences("CACHE_AD_CODE",locateSite.getAdCode());
				setDistanceASC();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void setCityName(String strCityName) {
		tvLocation.setText(strCityName);
	}

	/**
	 * Marks distance as active through its tag and full alpha, and dims the other two to 0.6. It
	 * hides the list behind the progress view, sets DISTANCE ASC, empties the rows and requests
	 * the first page.
	 */
	private void setDistanceASC() {
		distanceLayout.setTag(true);
		feeLayout.setTag(false);
		passRateLayout.setTag(false);
		distanceLayout.setAlpha(1f);
		feeLayout.setAlpha(0.6f);
		passRateLayout.setAlpha(0.6f);
		imgDistance.setImageResource(R.drawable.frame_index_school_sort_asc);
		imgPassRate.setImageResource(R.drawable.frame_index_school_sort_desc);
		imgFee.setImageResource(R.drawable.frame_index_school_sort_desc);
		lvSchoolList.setVisibility(View.GONE);
		pgView.setVisibility(View.VISIBLE);
		pgView.initView();
		sortType.clear();
		sortType.put("DISTANCE", "ASC");
		lstSchoolList.clear();
		// Re-enabled because a short earlier page may have called setNoMoreData.
		lvSchoolList.setPullLoadEnable(true);
		loadSchoolList(0, firstFinishListener);
	}

	private void initSchoolList() {
		schoolListAdapter = new SchoolListAdapter(mContext, lstSchoolList);
		lvSchoolList = (XListView) rootView
				.findViewById(R.id.activity_index_school_fragment_list_lv);
		lvSchoolList.setAdapter(schoolListAdapter);
		lvSchoolList.setPullLoadEnable(true);
		lvSchoolList.setPullRefreshEnable(true);
		setListViewListeners();
	}

	private void loadSchoolList(int offset, INotifySchoolList listener) {
		// Raised before the task runs; the listener passed in clears it when the result arrives.
		bLoading = true;
		// Page size is Constants.SCHOOL_LIST_REQUEST_LIMIT; for example, with 20 rows loaded,
		// load-more asks for offset 20.
		SchoolListRequestParam schoolListRequestParam = new SchoolListRequestParam(
				offset, Constants.SCHOOL_LIST_REQUEST_LIMIT, dLongitude, dLatitude, lDistance, sortType);
		SchoolListTask schoolListTask = new SchoolListTask(listener);
		schoolListTask.execute(schoolListRequestParam);
	}

	private void setListViewListeners() {
		lvSchoolList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				loadSchoolList(0, firstFinishListener);
			}

			@Override
			public void onLoadMore() {
				loadSchoolList(lstSchoolList.size(), otherFinishListener);
			}
		});
		lvSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "click item " + position);
				startSchoolDetailActivity(position);
			}
		});
	}

	/**
	 * Always stops both pull indicators. Only when bUpdate is true does it stamp the current time
	 * as yyyy-MM-dd HH:mm:ss; a NullPointerException is caught and printed.
	 */
	private void resetSchoolList(Boolean bUpdate) {
		try {
			lvSchoolList.stopRefresh();
			lvSchoolList.stopLoadMore();
			if (bUpdate) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				lvSchoolList.setRefreshTime(date);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void startSchoolDetailActivity(int position) {
		// The click position is shifted down by one before indexing, so list position 1 maps to
		// row 0.
		SchoolListDataStruct item = lstSchoolList.get(position - 1);
		Intent intent = new Intent(mContext, SchoolDetailActivity.class);
		// The detail screen receives the id, the URL-decoded title and the whole item.
		intent.putExtra("school_detail_extra_id", item.lId);
		intent.putExtra("school_detail_extra_name",
				MathUtils.urlDecode(item.strTitle));
		intent.putExtra("school_detail_extra_item", item);
		startActivity(intent);
	}

	private View.OnClickListener cityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, SwitchCityActivity.class);
			// Started through the activity, so the SWITCH_CITY result reaches the host activity,
			// not this fragment.
			mContext.startActivityForResult(intent, Constants.SWITCH_CITY);
			CarApplication.animEnterBottomToTop(getActivity());
		}
	};

	private View.OnClickListener clickSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			getActivity().startActivity(intent);
		}
	};
	private View.OnClickListener distanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicking the sort that is already active, or clicking while a request is in flight,
			// does nothing.
			if ((Boolean) distanceLayout.getTag() || bLoading) {
				return;
			}
			setDistanceASC();
		}
	};
	private View.OnClickListener feeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((Boolean) feeLayout.getTag() || bLoading) {
				return;
			}
			// Follows the same steps as setDistanceASC, with fee marked active and FEE ASC as the
			// sort.
			feeLayout.setTag(true);
			distanceLayout.setTag(false);
			passRateLayout.setTag(false);
			distanceLayout.setAlpha(0.6f);
			feeLayout.setAlpha(1f);
			passRateLayout.setAlpha(0.6f);
			imgFee.setImageResource(R.drawable.frame_index_school_sort_asc);
			imgPassRate.setImageResource(R.drawable.frame_index_school_sort_desc);
			imgDistance
					.setImageResource(R.drawable.frame_index_school_sort_desc);
			lvSchoolList.setVisibility(View.GONE);
			pgView.setVisibility(View.VISIBLE);
			pgView.initView();
			sortType.clear();
			sortType.put("FEE", "ASC");
			lstSchoolList.clear();
			lvSchoolList.setPullLoadEnable(true);
			loadSchoolList(0, firstFinishListener);
		}
	};
	private View.OnClickListener passRateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ((Boolean) passRateLayout.getTag() || bLoading) {
				return;
			}
			passRateLayout.setTag(true);
			feeLayout.setTag(false);
			distanceLayout.setTag(false);
			distanceLayout.setAlpha(0.6f);
			feeLayout.setAlpha(0.6f);
			passRateLayout.setAlpha(1f);
			imgPassRate.setImageResource(R.drawable.frame_index_school_sort_asc);
			imgFee.setImageResource(R.drawable.frame_index_school_sort_desc);
			imgDistance
					.setImageResource(R.drawable.frame_index_school_sort_desc);
			lvSchoolList.setVisibility(View.GONE);
			pgView.setVisibility(View.VISIBLE);
			pgView.initView();
			sortType.clear();
			// Pass rate is the only mode that is requested in descending order.
			sortType.put("PASSRATE", "DESC");
			lstSchoolList.clear();
			lvSchoolList.setPullLoadEnable(true);
			loadSchoolList(0, firstFinishListener);
		}
	};
	private INotifySchoolList firstFinishListener = new INotifySchoolList() {
		@Override
		public void NotifyChange(List<SchoolListDataStruct> schoolProfile,
				int retCode) {
			bLoading = false;
			// A page shorter than 5 rows stops further loading; for example, 3 rows calls
			// setNoMoreData. A null page skips this check.
			if (null != schoolProfile && schoolProfile.size() < 5) {
				lvSchoolList.setNoMoreData();
			}
			// On failure, a showing progress view switches to its error state, which offers the
			// retry, and the refresh time is left unchanged.
			if (retCode == Constants.TASK_FAIL) {
				if (pgView.isShowing()) {
					pgView.loadError();
				}
				resetSchoolList(false);
			} else {
				if (pgView.isShowing()) {
					pgView.loadSuccess();
				}
				// A null or empty first page leaves lstSchoolList unchanged and a hidden list
				// hidden; the refresh indicator still stops.
				if (null != schoolProfile && schoolProfile.size() != 0) {
					// Clears old rows first, so a pull-to-refresh replaces the rows instead of
					// duplicating them.
					if (lstSchoolList.size() != 0) {
						lstSchoolList.clear();
					}
					lstSchoolList.addAll(schoolProfile);
					schoolListAdapter.setCount(lstSchoolList.size());
					lvSchoolList.setVisibility(View.VISIBLE);
					schoolListAdapter.notifyDataSetChanged();
					resetSchoolList(true);
					// Scrolls back to the top after a new first page.
					lvSchoolList.setSelection(0);
				} else {
					resetSchoolList(true);
				}
			}
		}
	};
	private INotifySchoolList otherFinishListener = new INotifySchoolList() {
		@Override
		public void NotifyChange(List<SchoolListDataStruct> schoolProfile,
				int retCode) {
			bLoading = false;
			// Uses the same 5-row threshold as the first-page listener.
			if (null != schoolProfile && schoolProfile.size() < 5) {
				lvSchoolList.setNoMoreData();
			}
			// Only a non-zero retCode appends rows and updates the refresh time; both outcomes stop
			// the refresh and load-more indicators.
			if (retCode != Constants.TASK_FAIL) {
				if (null != schoolProfile && schoolProfile.size() != 0) {
					// Appends after the existing rows; the list is already visible, so its
					// visibility is not changed.
					lstSchoolList.addAll(schoolProfile);
					schoolListAdapter.setCount(lstSchoolList.size());
					schoolListAdapter.notifyDataSetChanged();
				}
				resetSchoolList(true);
			} else {
				resetSchoolList(false);
			}
		}
	};
}
