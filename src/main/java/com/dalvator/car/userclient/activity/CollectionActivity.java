/*
 * Shows the user's saved driving schools and coaches from two local tables, with two tabs that
 * switch a single list between them. Both tables are queried once in initContentData into cursors
 * that back separate adapters, and the two adapters also share lSelectArray. iSelectIndex records
 * which tab is shown and decides which cursor, table and detail screen the click, long-click and
 * delete code use. Tapping a row opens the matching detail screen. A confirmed long press deletes
 * the row from its table and from the in-memory collection map, then requeries. Each onResume
 * requeries the shown cursor, and onDestroy closes both cursors.
 */
package com.dalvator.car.userclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.CoachCollectAdapter;
import com.dalvator.car.userclient.adapter.SchoolCollectAdapter;
import com.dalvator.car.userclient.utils.ButtonClickUtils;
import com.dalvator.car.userclient.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends BaseActivity {
	private static final String TAG = "CollectionActivity";
	/**
	 * These are the only values iSelectIndex ever takes.
	 */
	private static final int COLLECTION_TYPE_SCHOOL = 0;
	private static final int COLLECTION_TYPE_COACH = 1;
	
	private Context mContext;
	
	private ListView lvCollections;
	private TextView tvEmpty;
	
	private LinearLayout linearOp;
	
	private SchoolCollectAdapter schoolCollectAdapter;
	private CoachCollectAdapter coachCollectAdapter;

	/**
	 * Cursors over the whole school and coach collection tables, opened in initContentData and
	 * kept open until onDestroy closes them.
	 */
	private Cursor schoolCursor;
	private Cursor coachCursor;
	/**
	 * Shared by both adapters and cleared on every tab switch.
	 */
	private List<Boolean> lSelectArray = new ArrayList<Boolean>();
	
	private TextView tvSchool;
	private TextView tvCoach;
	
	/**
	 * Starts on the school tab, to match the adapter that initContentData sets first.
	 */
	private int iSelectIndex = COLLECTION_TYPE_SCHOOL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		mContext = this;
		initContentData();
		Log.i(TAG, "onCreate");
	}
	
	// 初始化，获取数据
	private void initContentData()
	{
		lvCollections = (ListView) findViewById(R.id.activity_collection_list);
		lvCollections.setOnItemLongClickListener(itemLongClickListener);
		lvCollections.setOnItemClickListener(itemClickListener);
		tvEmpty = (TextView) findViewById(R.id.activity_collect_empty_tv);
		linearOp = (LinearLayout) findViewById(R.id.collection_op);
		linearOp.setVisibility(View.GONE);
		
		// Reads all columns and rows, with no filter or order.
		schoolCursor = CarApplication.dbManager.query("school_collection_table", null, null, null, null, null, null );
		coachCursor =  CarApplication.dbManager.query("coach_collection_table", null, null, null, null, null, null );
		
		schoolCollectAdapter = new SchoolCollectAdapter(this, schoolCursor, lSelectArray);
		coachCollectAdapter = new CoachCollectAdapter(this, coachCursor, lSelectArray);
		
		tvSchool = (TextView)findViewById(R.id.activity_collection_school_tv);
		tvCoach = (TextView)findViewById(R.id.activity_collection_coach_tv);
		// 默认显示驾校收藏
		tvSchool.setTag(R.id.collect_school_tag_selected, true);
		lvCollections.setAdapter(schoolCollectAdapter);
		
		tvCoach.setTag(R.id.collect_coach_tag_selected, false);
		
		// A cursor with no rows reports isAfterLast as true, so this chooses between the empty
		// hint and the list.
		if (schoolCursor.isAfterLast()) {
			tvEmpty.setVisibility(View.VISIBLE);
			lvCollections.setVisibility(View.GONE);
		} else {
			tvEmpty.setVisibility(View.GONE);
			lvCollections.setVisibility(View.VISIBLE);
		}
		
		tvSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing.
				boolean isSelected=(Boolean) v.getTag(R.id.collect_school_tag_selected);  // 是否已选中驾校
				if (!isSelected) {
					// Selection flags from the other tab are dropped before the list switches.
					lSelectArray.clear();
					iSelectIndex = COLLECTION_TYPE_SCHOOL;
					
					v.setTag(R.id.collect_school_tag_selected, true);
					tvCoach.setTag(R.id.collect_coach_tag_selected, false);
					
					tvSchool.setBackgroundResource(R.color.car_orange);
					tvCoach.setBackgroundResource(R.drawable.collect_unselected_bg);
					
					tvCoach.setTextColor(mContext.getResources().getColor(R.color.car_orange));
					tvSchool.setTextColor(mContext.getResources().getColor(R.color.car_white));
					
					// Swapping the adapter switches the rows; no query runs here, so the cursor
					// shows the data from its last query or requery.
					lvCollections.setAdapter(schoolCollectAdapter);
					if (schoolCursor.isAfterLast()) {
						tvEmpty.setVisibility(View.VISIBLE);
						lvCollections.setVisibility(View.GONE);
					} else {
						tvEmpty.setVisibility(View.GONE);
						lvCollections.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		tvCoach.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isSelected=(Boolean) v.getTag(R.id.collect_coach_tag_selected);  // 是否已选中教练
				if (!isSelected) {
					lSelectArray.clear();
					iSelectIndex = COLLECTION_TYPE_COACH;
					
					v.setTag(R.id.collect_coach_tag_selected, true);
					tvSchool.setTag(R.id.collect_school_tag_selected, false);
					
					tvCoach.setBackgroundResource(R.color.car_orange);
					tvSchool.setBackgroundResource(R.drawable.collect_unselected_bg);
					
					tvSchool.setTextColor(mContext.getResources().getColor(R.color.car_orange));
					tvCoach.setTextColor(mContext.getResources().getColor(R.color.car_white));
					
					lvCollections.setAdapter(coachCollectAdapter);
					if (coachCursor.isAfterLast()) {
						tvEmpty.setVisibility(View.VISIBLE);
						lvCollections.setVisibility(View.GONE);
					} else {
						tvEmpty.setVisibility(View.GONE);
						lvCollections.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	// 点击条目，进入详情
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			Class<?> activityClass;
			String strExtra;
			
			// Coach rows open the coach detail screen and also pass coach_uid; any other index
			// opens the school detail screen.
			if (COLLECTION_TYPE_COACH == iSelectIndex) {
				activityClass = CoachDetailActivity.class;
				strExtra = "coach_detail_extra_id";
			} else {
				activityClass = SchoolDetailActivity.class;
				strExtra = "school_detail_extra_id";
			}
			
			Intent intent = new Intent(CollectionActivity.this, activityClass);
			intent.putExtra(strExtra, getIdByPos(position)); // 传递ID
			if (COLLECTION_TYPE_COACH == iSelectIndex) {
				intent.putExtra("coach_detail_extra_uid", getUidByPos(position));
			}
			// onActivityResult only logs the result; the list is refreshed by onResume when this
			// screen comes back.
			startActivityForResult(intent, Constants.UPDATE_COLLECTION_REQUEST);
		}
	};
	
	// 长按删除收藏
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			
			new AlertDialog.Builder(mContext)
			.setTitle("删除收藏")
			.setMessage("确定删除吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes first, then requeries, so the removed row disappears or the empty
					// hint shows.
					deleteCollectItem(position);
					notifyDataChange();
					dialog.dismiss();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setIcon(R.drawable.icon_small).show();
			
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	};
	
	// 返回键
	public void clickBack(View view)
	{
		if (ButtonClickUtils.isFastDoubleClick()) {
            return;
        }
		finish();
		CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity()); // 切换出场动画效果
	}
	
	// 刷新当前列表数据
	private void notifyDataChange()
	{
		// Only the cursor of the shown tab is requeried; the other cursor keeps its last results.
		if (COLLECTION_TYPE_COACH == iSelectIndex && null != coachCollectAdapter)
		{
			coachCursor.requery(); // 重新查询
			if (coachCursor.isAfterLast()) { // 数据为空
				showNoData(); // 显示空提示
			} else {
				tvEmpty.setVisibility(View.GONE);
				lvCollections.setVisibility(View.VISIBLE);
				
				coachCollectAdapter.notifyDataSetChanged();
			}
		}
		else if (COLLECTION_TYPE_SCHOOL == iSelectIndex && null != schoolCollectAdapter)
		{
			schoolCursor.requery(); // 重新查询
			if (schoolCursor.isAfterLast()) { // 数据为空
				showNoData(); // 显示空提示
			} else {
				tvEmpty.setVisibility(View.GONE);
				lvCollections.setVisibility(View.VISIBLE);
				
				schoolCollectAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * deleteCollectItem:(删除第n项收藏). <br/>
	 * 
	 * @param n
	 */
	private void deleteCollectItem(int n) 
	{
		String strTableName;
		Cursor cursor;
		
		// Picks the table and cursor for the shown tab; the default branch throws.
		switch (iSelectIndex) {
        case COLLECTION_TYPE_SCHOOL:
        	strTableName = "school_collection_table";
        	cursor = schoolCursor;
        	break;
        case COLLECTION_TYPE_COACH:
        	strTableName = "coach_collection_table";
        	cursor = coachCursor;
        	break;
        default:
            throw new IllegalArgumentException("illegal_argment_exception");
		}
		
		// 从数据库删除
		cursor.moveToPosition(n);
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
		CarApplication.dbManager.deleteById(strTableName, id);
		
		// 从收藏记录中删除
		switch (iSelectIndex) {
        case COLLECTION_TYPE_SCHOOL:
        	// The map is keyed by the id as a string, e.g. id 42 removes key "42".
        	CarApplication.schoolCollectMap.remove(""+id);
        	break;
        case COLLECTION_TYPE_COACH:
        	CarApplication.coachCollectMap.remove(""+id);
        	break;
        default:
            throw new IllegalArgumentException("illegal_argment_exception");
		}
	}
	
	/**
	 * getIdByPos:(获取iPos行对应的id). <br/>
	 * 
	 * @param iPos
	 * @return
	 */
	private long getIdByPos(int iPos)
	{
		Cursor cursor;
		
		switch (iSelectIndex) {
        case COLLECTION_TYPE_SCHOOL:
        	cursor = schoolCursor;
        	break;
        case COLLECTION_TYPE_COACH:
        	cursor = coachCursor;
        	break;
        default:
            throw new IllegalArgumentException("illegal_argment_exception");
		}
		
		// 获取
		cursor.moveToPosition(iPos);
		// Reads the id column of row iPos in the shown tab's cursor.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
		return id;
	}
	
	/**
	 * getUidByPos:(获取iPos行对应的coach_uid). <br/>
	 * 
	 * @param iPos
	 * @return
	 */
	private long getUidByPos(int iPos)
	{
		// This always reads the coach cursor. It is only called while the coach tab is selected.
		// 获取
		coachCursor.moveToPosition(iPos);
		long lUid = coachCursor.getLong(coachCursor.getColumnIndexOrThrow("coach_uid"));
		return lUid;
	}
	
	// 刷新数据
	@Override
	public void onResume() {
		super.onResume();
		
		// Requeries on each return, including from a detail screen started here, so the list
		// reflects the table's current contents.
		notifyDataChange();
		
		Log.i(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.i(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursors are closed here, so nothing may use them after this point.
		schoolCursor.close();
		coachCursor.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: resultCode " + resultCode + ", requestCode " + requestCode);
	}
	
	// 数据为空时显示提示
	public void showNoData() {
		// Only swaps visibility; the adapter and cursor are left unchanged.
		tvEmpty.setVisibility(View.VISIBLE);
		lvCollections.setVisibility(View.GONE);
	}
	
}
