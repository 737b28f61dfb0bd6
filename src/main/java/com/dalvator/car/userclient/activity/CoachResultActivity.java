/*
 * Shows paged coach search results for a keyword passed in the starting intent, and lets the user
 * search again from the same screen. onCreate binds the views and starts the first request.
 * loadData launches a SearchTask with the current keyword and offset, and searchListener takes the
 * reply, appends coaches to lstCoach and refreshes the adapter, which shares that list. bLoading
 * is set when a request starts and cleared when its reply has been handled, so load-more is
 * ignored while a request is pending. A new keyword clears the list and resets iOffset to 0 before
 * loading, while load-more sets iOffset to the number of coaches already held.
 */
package com.dalvator.car.userclient.activity;

import android.content.Context;
import android.os.Bundle;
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
import com.dalvator.car.userclient.adapter.SearchCoachAdapter;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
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

public class CoachResultActivity extends BaseActivity {
	private static final String TAG = "CoachResultActivity";
	
	private Context context;
	/**
	 * Set from the search_extra_keyword intent extra and replaced by each accepted search from the
	 * edit box; it is sent with every request.
	 */
	private String strKey; // 搜索关键字
	
	// 控件
	private EditText etSearch;
	private ProgressView pgView; // 加载提示
	private LinearLayout coachLayout; // 教练搜索结果布局
	private XListView lvCoach; // 教练搜索列表结果
	private TextView tvEmpty; // 结果为空提示
	
	private SearchCoachAdapter adapter; // 教练结果列表适配器
	/**
	 * Offset sent with the next request: 0 for a fresh search, or the current list size for
	 * load-more (e.g. 20 after one full page of 20).
	 */
	private int iOffset = 0;
	/**
	 * True from loadData until the listener has finished with the reply; onLoadMore does nothing
	 * while it is set.
	 */
	private boolean bLoading = false;
	/**
	 * The last task started, kept so that loadData can cancel it before starting the next one.
	 */
	private SearchTask searchTask;
	
	// 教练列表
	private List<CoachListDataStruct> lstCoach = new ArrayList<CoachListDataStruct>();
	
	// 搜索
	private INotifyCommon searchListener = new INotifyCommon() {
		
		@Override
		public void notifyChange(Object data, int code) {
		}

		// Handles a search reply. On success the map carries the coach list under "coach";
		// otherwise it carries a message under "info".
		@Override
		public void notifyChange(Map<String, Object> dataInfo, int code) {
			// Ends the list's load-more state first, without a refresh time, whatever the result.
			resetLoad(false);
			
			if (Constants.TASK_SUCCESS == code)
			{
				// 加载提示框
				if (pgView.isShowing()) 
				{
					pgView.loadSuccess();
				}
				
				// 获取数据
				@SuppressWarnings("unchecked")
				List<CoachListDataStruct> lstData = (List<CoachListDataStruct>)dataInfo.get("coach");

				// Only an empty first page counts as no results; an empty later page falls through
				// to the else branch and leaves the list as it is.
				if((null == lstData || 0 == lstData.size()) && 0 == iOffset)
				{
					// 无教练，则教练列表隐藏， 提示为空
					tvEmpty.setVisibility(View.VISIBLE);
					coachLayout.setVisibility(View.GONE);
				}
				else 
				{
					lvCoach.setVisibility(View.VISIBLE);
					tvEmpty.setVisibility(View.GONE);
					coachLayout.setVisibility(View.VISIBLE);
					
					if (null != lstData)
					{
						lstCoach.addAll(lstData);
					}
					// The adapter holds this same lstCoach, so setting the count to the new size
					// and notifying is enough to show the appended rows.
					adapter.setCount(lstCoach.size());
					adapter.notifyDataSetChanged();

					// A page with fewer than 5 coaches marks the list as having no more data.
					if (null != lstData && lstData.size() < 5)
					{
						lvCoach.setNoMoreData();
					}
				}
				
			}
			else // 错误
			{
				// 取消加载
				if (pgView.isShowing()) 
				{
					// Views are hidden only while the progress view is still showing; otherwise
					// the current list stays on screen and only the toast appears.
					pgView.setVisibility(View.GONE);
					coachLayout.setVisibility(View.GONE);
					tvEmpty.setVisibility(View.GONE);
				}
				
				String strInfo = (String)dataInfo.get("info");
				Toast.makeText(context, strInfo, Toast.LENGTH_SHORT).show();
			}
			
			// Cleared last, after both success and error, so that load-more can start again.
			bLoading = false;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_result);
		
		// getStringExtra gives null when the extra is absent; the value is shown in the edit box
		// and sent as it is.
		strKey = getIntent().getStringExtra("search_extra_keyword"); // 获取搜索关键字
		
		// Must be set before initContentData, because the adapter and the toasts use it.
		context = this;
		initContentData();
		loadData();
	}
	
	// 返回键
	public void clickBack(View view)
	{
		if (ButtonClickUtils.isFastDoubleClick()) {
            return;
        }
		finish();
		CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity()); // 切换出场动画效果
	}
	
	// 初始化数据
	private void initContentData()
	{
		// 控件初始化
		etSearch = (EditText)findViewById(R.id.search_activity_keyword_et);
		pgView = (ProgressView)findViewById(R.id.car_progress_pv);
		coachLayout = (LinearLayout)findViewById(R.id.activity_coach_result_layout);
		lvCoach = (XListView)findViewById(R.id.search_activity_coach_result_list);
		tvEmpty = (TextView)findViewById(R.id.search_activity_empty_result_tv);
		
		// 进度条显示，其他不显示
		pgView.setVisibility(View.VISIBLE);
		pgView.initView();
		tvEmpty.setVisibility(View.GONE);
		
		setEtSearch(); // 设置搜索框属性
		setCancel(); // 取消按钮
		setResultList(); // 结果列表
	}
	
	// 设置搜索框属性
	private void setEtSearch()
	{
		etSearch.setText(strKey);
		
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Input that fails isStringLegal only shows a toast and keeps the previous
                    // results and keyword.
                    if (!MathUtils.isStringLegal(etSearch.getText().toString())) {
                        Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                    } else {
                        strKey = etSearch.getText().toString();
                        // 隐藏软键盘
                        UiUtils.hideKeyboard(etSearch);
                        
                        // 进度条显示，列表隐藏
                        pgView.initView();
                        pgView.setVisibility(View.VISIBLE);
                        lvCoach.setVisibility(View.GONE);
                        
                        // 清空列表，
                    	lstCoach.clear();
                    	iOffset = 0; // 重置从0开始
                    	// Load-more is switched on again for the new keyword.
                    	lvCoach.setPullLoadEnable(true);
                    	loadData(); // 加载数据
                        // Returning true consumes the search action; any other action returns
                        // false and keeps its default handling.
                        return true;
                    }
                }
                return false;
            }
        });
	}
	
	// 设置取消按钮
	private void setCancel()
	{
		TextView tvCancel = (TextView)findViewById(R.id.search_activity_title_tv);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ButtonClickUtils.isFastDoubleClick()) {
		            return;
		        }
				
				finish();
				CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity()); // 切换出场动画效果
			}
		});
	}
	
	// 设置教练结果列表
	private void setResultList()
	{
		// The adapter is given lstCoach itself, which the listener later appends to.
		adapter = new SearchCoachAdapter(context, lstCoach);
		
		lvCoach.setAdapter(adapter);
		lvCoach.setPullLoadEnable(true);
		// Only load-more paging is used here; onRefresh below is left empty.
		lvCoach.setPullRefreshEnable(false);
		// Stays hidden until the first successful reply makes it visible.
		lvCoach.setVisibility(View.GONE);
		lvCoach.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				
			}
			
			@Override
			public void onLoadMore() {
				if (!bLoading) {
					// The next page starts after the coaches already held, e.g. 40 after two full
					// pages of 20.
					iOffset = lstCoach.size(); // 设置从lstCoach尺寸大小开始
					loadData();
				}
			}
		});
	}
	
	// 加载数据
	private void loadData()
	{
		bLoading = true;
		
		List<String> scopeArray = new ArrayList<String>(); // scope_array参数，搜索范围，此处只查询教练
		scopeArray.add("COACH");
		JSONArray jsonScope = new JSONArray(scopeArray); // JSONArray数组格式
		
		// Each request asks for up to 20 coaches, scoped to COACH only. A reply still due for an
		// earlier keyword is dropped.
		if (null != searchTask)
		{
			searchTask.cancel(true);
		}
		// Starts at iOffset with a page size of 20.
		searchTask = new SearchTask(searchListener, strKey, jsonScope, iOffset, 20);
		searchTask.execute();
	}
	
	// 重置加载
	private void resetLoad(Boolean refreshTime)
	{
		// A NullPointerException from the list calls is caught and printed, so the reply is still
		// handled to the end.
		try {
			lvCoach.stopLoadMore();
			
			// Only a true flag stamps the current time as the refresh time; this screen always
			// passes false.
			if (refreshTime) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(new Date());
				lvCoach.setRefreshTime(date);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
