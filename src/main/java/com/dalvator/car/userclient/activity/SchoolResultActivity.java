/*
 * Shows the full, paged list of schools that match a keyword passed in the launching intent.
 * onCreate binds the views and starts the first SearchTask. The shared searchListener appends each
 * returned page to lstSchool, which backs the adapter. iOffset holds the next row to request and
 * bLoading marks whether a request is in flight. Pulling past the end of the list and submitting a
 * new keyword both go through loadData; a new keyword first clears the list and offset so paging
 * restarts from row zero.
 */
package com.dalvator.car.userclient.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.SearchSchoolAdapter;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.SearchTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.ButtonClickUtils;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SchoolResultActivity extends BaseActivity {
	private static final String TAG = "SchoolResultActivity";

	private EditText etSearch;
	private ProgressView pgView;

	private LinearLayout schoolLayout;
	private XListView lvSchool;
	private TextView tvEmpty;
	private SearchSchoolAdapter adapter;
	/**
	 * Keyword for the current search; it starts as the intent extra and is replaced by each
	 * keyword the search box accepts.
	 */
	private String strKey;
	
	/**
	 * Index of the first row to request; zero means the first page, and only then does an empty
	 * reply show the empty-result text.
	 */
	private int iOffset = 0;
	
	/**
	 * Set by loadData and cleared at the end of the listener, so onLoadMore cannot start a second
	 * request while one is pending.
	 */
	private boolean bLoading = false;
	private SearchTask searchTask;

	/*** 列表数据 */
	private List<SchoolListDataStruct> lstSchool = new ArrayList<SchoolListDataStruct>();
	
	private INotifyCommon searchListener = new INotifyCommon() {
		
		@Override
		public void notifyChange(Map<String, Object> map, int resultCode) {
			// Stops the load-more footer first, on success and on failure alike; passing false
			// skips setting a refresh time.
			resetLoad(false);
			if (Constants.TASK_SUCCESS == resultCode) {
				if (pgView.isShowing()) {
					pgView.loadSuccess();
				}
				
				@SuppressWarnings("unchecked")
				List<SchoolListDataStruct> lstData = (List<SchoolListDataStruct>) map.get("school");
				
				// An empty reply counts as no results only on the first page; on a later page the
				// rows already shown stay visible.
				if ((lstData == null || lstData.size() == 0) && iOffset == 0) {
					tvEmpty.setVisibility(View.VISIBLE);
					schoolLayout.setVisibility(View.GONE);
				} else {
					lvSchool.setVisibility(View.VISIBLE);
					tvEmpty.setVisibility(View.GONE);
					schoolLayout.setVisibility(View.VISIBLE);
					
					if (lstData != null) {
						lstSchool.addAll(lstData);
					}
					Log.i(TAG, "list size:" + lstSchool.size());
					adapter.setCount(lstSchool.size());
					adapter.notifyDataSetChanged();
					// A page shorter than five rows ends paging: a later page returning 0 rows
					// adds nothing, and 0 < 5 turns load-more off. A null page leaves paging on.
					if (lstData != null && lstData.size() < 5) {
						lvSchool.setNoMoreData();
					}
				}
			} else {
				// The progress view is only showing on a first or fresh load, so only then is the
				// whole result area hidden; a failed load-more keeps the rows already listed.
				if (pgView.isShowing()) {
					pgView.setVisibility(View.GONE);
					
					schoolLayout.setVisibility(View.GONE);
					tvEmpty.setVisibility(View.GONE);
				}
				String info = (String) map.get("info");
				Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
			}
			
			// Cleared last, so another load-more can start only after this reply has been applied.
			bLoading = false;
		}

		@Override
		public void notifyChange(Object data, int resultCode) {
			
		}
		
	};
	
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_result);

        // Read before initContentData, because setEtSearch puts this value into the search box.
        strKey = getIntent().getStringExtra("search_extra_keyword");
        
		initContentData();
		
        loadData();
    }

	/**
	 * 后退按钮响应事件
	 * 
	 * @param view
	 */
	public void clickBack(View view) {
		if (ButtonClickUtils.isFastDoubleClick())
			return;

		finish();
		// Runs after finish, applying the exit animation to the activity that AppManager reports
		// as current.
		CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
	}
	
    private void initContentData() {
    	etSearch = (EditText) findViewById(R.id.search_activity_keyword_et);
    	pgView = (ProgressView) findViewById(R.id.car_progress_pv);
    	
    	schoolLayout = (LinearLayout) findViewById(R.id.activity_school_result_layout);
    	lvSchool = (XListView) findViewById(R.id.search_activity_school_result_list);
    	tvEmpty = (TextView) findViewById(R.id.search_activity_empty_result_tv);
    	
    	pgView.setVisibility(View.VISIBLE);
    	pgView.initView();
    	
    	tvEmpty.setVisibility(View.GONE);
    	
    	setEtSearch();
    	setCancel();
    	setResultList();
    }
	
	private void setEtSearch () {
		etSearch.setText(strKey);
    	etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					if (!MathUtils.isStringLegal(etSearch.getText().toString())) {
						Toast.makeText(mContext, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
					} else {
						strKey = etSearch.getText().toString();
						UiUtils.hideKeyboard(etSearch);
						
						// A new keyword puts the screen back in its first-load state: progress
						// shown, list hidden until the reply arrives, rows and offset cleared.
						pgView.initView();
						pgView.setVisibility(View.VISIBLE);
						
						lvSchool.setVisibility(View.GONE);

						lstSchool.clear();
						iOffset = 0;
						// Re-enabled because an earlier short page may have marked the list as
						// having no more data.
						lvSchool.setPullLoadEnable(true);
						loadData();
						
						return true;

					}
				}
				
				return false;
			}
			
		});
    }
    
    private void setCancel() {
    	TextView tvCancel = (TextView) findViewById(R.id.search_activity_title_tv);
    	tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ButtonClickUtils.isFastDoubleClick())
					return;
				
				finish();
				CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
			}
    		
    	});
    }
    
    private void setResultList() {
    	// The adapter is built over lstSchool, and the listener reports each growth through
    	// setCount and notifyDataSetChanged.
    	adapter = new SearchSchoolAdapter(mContext, lstSchool);
    	lvSchool.setAdapter(adapter);
    	
    	lvSchool.setPullLoadEnable(true);
    	// Only load-more paging is used; onRefresh below is left empty.
    	lvSchool.setPullRefreshEnable(false);
    	
    	lvSchool.setVisibility(View.GONE);
    	
    	lvSchool.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				if (!bLoading) {
					// The next page starts right after the rows already held: with 40 rows listed,
					// iOffset becomes 40 and the request covers rows 40 to 59.
					iOffset = lstSchool.size();
					loadData();
				}
			}
		});

    }
    
    private void loadData() {

    	bLoading = true;
    	

		List<String> scopeArray = new ArrayList<String>();
		scopeArray.add("SCHOOL");
		JSONArray jsonScope = new JSONArray(scopeArray);
		// Schools only, 20 rows starting at iOffset. A reply still due for an earlier keyword is
		// dropped.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		searchTask = new SearchTask(searchListener ,strKey, jsonScope, iOffset, 20);
		searchTask.execute();
    }
    
	/**
	 * Passing true also stamps the list with the current date and time as its refresh time. A
	 * NullPointerException raised here is printed instead of reaching the listener.
	 */
	private void resetLoad(Boolean bUpdate) {
		try {
			lvSchool.stopLoadMore();
			if (bUpdate) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				lvSchool.setRefreshTime(date);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
    
}
