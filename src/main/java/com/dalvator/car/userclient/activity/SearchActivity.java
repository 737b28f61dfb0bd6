/*
 * Lets the user type a keyword and shows the first matching schools and coaches as two sections of
 * one scrolling view. The keyboard's search action checks the text, stores it in strKey and starts
 * one SearchTask covering both scopes. searchListener then shows the empty-result text, the filled
 * sections, or an error toast. Each section hides itself when it has no rows. A section with more
 * than three rows gets a link that opens the matching full result screen with the same keyword.
 * Nothing is searched until the user submits, so the result area, progress view and empty text all
 * start hidden.
 */
package com.dalvator.car.userclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.SearchCoachAdapter;
import com.dalvator.car.userclient.adapter.SearchSchoolAdapter;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.SearchTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.WrapContentListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity {
	private static final String TAG = "SearchActivity";
	
	private EditText etSearch;
	private ScrollView svContent;
	private ProgressView pgView;
	
	private LinearLayout schoolLayout;
	private WrapContentListView lvSchool;
	
	private LinearLayout coachLayout;
	private WrapContentListView lvCoach;
	private TextView tvEmpty;
	
	private RelativeLayout moreCoachLayout;
	private RelativeLayout moreSchoolLayout;
	
	/**
	 * Set to this in onCreate before initContentData, so the listeners, toasts and adapters below
	 * can use it.
	 */
	private Context context;
	
	/**
	 * The last keyword the search action accepted; both more links read it when tapped.
	 */
	private String strKey;
	
	private INotifyCommon searchListener = new INotifyCommon() {
		
		@Override
		public void notifyChange(Map<String, Object> map, int resultCode) {
			if (Constants.TASK_SUCCESS == resultCode) {
				if (pgView.isShowing()) {
					pgView.loadSuccess();
				}
				
				@SuppressWarnings("unchecked")
				List<SchoolListDataStruct> schoolList = (List<SchoolListDataStruct>) map.get("school");
				
				@SuppressWarnings("unchecked")
				List<CoachListDataStruct> coachList = (List<CoachListDataStruct>) map.get("coach");
				
				// The empty text appears only when both lists are null or empty; one non-empty
				// list is enough to show the scroll view, and the other section then hides itself.
				if ((schoolList == null || schoolList.size() == 0) && (coachList == null || coachList.size() == 0)) {
					tvEmpty.setVisibility(View.VISIBLE);
					svContent.setVisibility(View.GONE);
				} else {
					tvEmpty.setVisibility(View.GONE);
					svContent.setVisibility(View.VISIBLE);
					
					setSchoolData(schoolList);
					setCoachData(coachList);
				}
			} else {
				// Only a failure while the progress view is up hides the result area; in every
				// failure the reply's info entry is shown as a toast.
				if (pgView.isShowing()) {
					pgView.setVisibility(View.GONE);
					
					svContent.setVisibility(View.GONE);
					tvEmpty.setVisibility(View.GONE);
				}
				String info = (String) map.get("info");
				Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
			}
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
        setContentView(R.layout.activity_search);
        this.context = this;
        
		initContentData();
    }

	
    private void initContentData() {
    	etSearch = (EditText) findViewById(R.id.search_activity_keyword_et);
    	svContent = (ScrollView) findViewById(R.id.search_activity_result_content);
    	pgView = (ProgressView) findViewById(R.id.car_progress_pv);
    	
    	schoolLayout = (LinearLayout) findViewById(R.id.search_activity_school_result_layout);
    	coachLayout = (LinearLayout) findViewById(R.id.search_activity_coach_result_layout);
    	lvSchool = (WrapContentListView) findViewById(R.id.search_activity_school_result_list);
    	lvCoach = (WrapContentListView) findViewById(R.id.search_activity_coach_result_list);
    	
    	tvEmpty = (TextView) findViewById(R.id.search_activity_empty_result_tv);
    	
    	moreCoachLayout = (RelativeLayout) findViewById(R.id.search_activity_coach_result_more);
    	moreSchoolLayout = (RelativeLayout) findViewById(R.id.search_activity_school_result_more);
    	
    	TextView tvCancel = (TextView) findViewById(R.id.search_activity_title_tv);
    	tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
			}
    		
    	});
    	
    	svContent.setVisibility(View.GONE);
    	pgView.setVisibility(View.GONE);
    	tvEmpty.setVisibility(View.GONE);
    	
    	etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					// Text that MathUtils.isStringLegal rejects gets a prompt, and the event falls
					// through to return false.
					if (!MathUtils.isStringLegal(etSearch.getText().toString())) {
						Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
					} else {
						strKey = etSearch.getText().toString();
						UiUtils.hideKeyboard(etSearch);
						
						pgView.initView();
						pgView.setVisibility(View.VISIBLE);
						
						List<String> scopeArray = new ArrayList<String>();
						scopeArray.add("SCHOOL");
						scopeArray.add("COACH");
						JSONArray jsonScope = new JSONArray(scopeArray);
						// Both scopes in one request, taking the first 100 rows from offset 0;
						// paging is left to the full result screens.
						SearchTask searchTask = new SearchTask(searchListener ,strKey, jsonScope, 0, 100);
						searchTask.execute();
						
						// Returning true marks the search action as handled.
						return true;

					}
				}
				
				return false;
			}
			
		});
    	
    	showKeyboard();

    }
    
    /**
     * Shows the school section only when the list has rows. The more-link check sits outside that
     * branch, so a null or empty list also hides the link.
     */
    private void setSchoolData(List<SchoolListDataStruct> schoolList) {
    	if (schoolList == null || schoolList.size() == 0) {
    		schoolLayout.setVisibility(View.GONE);
    	} else {
    		schoolLayout.setVisibility(View.VISIBLE);
    		SearchSchoolAdapter adapter = new SearchSchoolAdapter(context, schoolList);
    		lvSchool.setAdapter(adapter);
    	}
    	
    	// More than three rows shows the link: 4 schools gives 4 > 3 and the link appears, while 3
    	// schools hides it.
    	if (schoolList != null && schoolList.size() > 3) {
    		moreSchoolLayout.setVisibility(View.VISIBLE);
    		moreSchoolLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, SchoolResultActivity.class);
					// The extra key must match what the result screens read. strKey is read when
					// the link is tapped, so it is the last keyword the search action accepted.
					intent.putExtra("search_extra_keyword", strKey);
					startActivity(intent);
				}
    			
    		});
    	} else {
    		moreSchoolLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * The coach more link is only updated when the list has rows; for a null or empty list only
     * coachLayout is hidden.
     */
    private void setCoachData(List<CoachListDataStruct> coachList) {
    	if (coachList == null || coachList.size() == 0) {
    		coachLayout.setVisibility(View.GONE);
    	} else {
    		coachLayout.setVisibility(View.VISIBLE);
    		SearchCoachAdapter adapter = new SearchCoachAdapter(context, coachList);
    		lvCoach.setAdapter(adapter);
    		
    		if (coachList.size() > 3) {
    			moreCoachLayout.setVisibility(View.VISIBLE);
    			moreCoachLayout.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// Uses the same keyword extra as the school link, read at tap time, so
    					// CoachResultActivity receives the last accepted keyword.
    					Intent intent = new Intent(context, CoachResultActivity.class);
    					intent.putExtra("search_extra_keyword", strKey);
    					startActivity(intent);
    				}
        			
        		});
        	} else {
        		moreCoachLayout.setVisibility(View.GONE);
        	}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the soft keyboard whenever the screen leaves the foreground, including when a more
    	// link opens a result screen.
    	manager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

    }
}
