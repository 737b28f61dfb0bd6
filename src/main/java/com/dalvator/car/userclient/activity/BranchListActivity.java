/*
 * Shows the branch sign-up points of one school, identified by the long extra
 * school_detail_extra_id, which must be present or creation throws. onCreate sets up the title bar
 * and a list with both pull gestures off, then starts BranchListTask. Its result arrives in
 * BranchListListener, which appends items to lstData, the list shared with BranchListAdapter, and
 * reveals the list. The progress view shows load errors, and its retry starts the same task again.
 * Tapping a row opens SchoolDetailActivity with that entry's lId under the same extra key.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.BranchListAdapter;
import com.dalvator.car.userclient.datastruct.BranchListDataStruct;
import com.dalvator.car.userclient.datastruct.BranchListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyBranchList;
import com.dalvator.car.userclient.task.BranchListTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.TitleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报名点列表
 */
public class BranchListActivity extends BaseActivity {
    // log tag word
    private String TAG = "BranchListActivity";

    // 上下拉刷新列表
    private XListView lvContentView;

    /**
     * Owned by the activity and handed to the adapter. The adapter shows additions made here once
     * setCount and notifyDataSetChanged run.
     */
    private List<BranchListDataStruct> lstData;

    private BranchListAdapter adapter;

    /**
     * Holds -1 when the extra is missing; that value is rejected in onCreate and again in
     * initViewData.
     */
    private long lSchoolId;

    // 提示状态组件
    private ProgressView pgView;

    INotifyBranchList BranchListListener = new INotifyBranchList() {
        @Override
        public void NotifyChange(Object retData, int retCode) {
            // On failure the list stays hidden. A progress view that is already showing switches
            // to its error state, from which retry reloads.
            if (retCode != Constants.TASK_SUCCESS) {
                Log.d(TAG, "get coach info failed!");
                if (pgView.isShowing()) {
                    pgView.loadError();
                }
            } else {
                if (pgView.isShowing()) {
                    pgView.loadSuccess();
                }

                lvContentView.setVisibility(View.VISIBLE);

                if (retData != null) {
                    // Results are appended rather than replacing earlier items, and the adapter
                    // count is synced to the new size before the redraw.
                    lstData.addAll((List<BranchListDataStruct>) retData);
                    adapter.setCount(lstData.size());
                    adapter.notifyDataSetChanged();
                }
                resetList(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_list);
        lSchoolId = getIntent().getLongExtra("school_detail_extra_id",
                -1L);
        if (lSchoolId == -1) {
            throw new IllegalArgumentException(
                    "illegal_argment_exception");
        }
        initTitle();
        initViewData();
    }

    private void initTitle() {
        TitleUtils titleUtils = new TitleUtils(this);
        titleUtils.hideAll();
        titleUtils.showCenterText(true);
        titleUtils.setCenterText("报名点");

        titleUtils.showLeftImage(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setOnClickBack();
    }

    private void initViewData() {
        lSchoolId = getIntent().getLongExtra("school_detail_extra_id",
                -1L);
        if (lSchoolId == -1) {
            throw new IllegalArgumentException(
                    "illegal_argment_exception");
        }

        initListView();

        setBranchListInfo();

    }

    private void initListView() {
        lvContentView = (XListView) findViewById(R.id.activity_branch_list_content);
        // With both pull gestures off, the whole list comes from one task result, and the list
        // stays hidden until that result succeeds.
        lvContentView.setPullLoadEnable(false);
        lvContentView.setPullRefreshEnable(false);
        lvContentView.setVisibility(View.GONE);
        lstData = new ArrayList<BranchListDataStruct>();
        adapter = new BranchListAdapter(this, lstData);
        lvContentView.setAdapter(adapter);
        lvContentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(BranchListActivity.this,
                        SchoolDetailActivity.class);
                // The data index is position minus one, so tapped position 1 opens lstData entry
                // 0.
                intent.putExtra("school_detail_extra_id", lstData
                        .get(position - 1).lId);
                startActivity(intent);
            }
        });

    }

    private void setBranchListInfo() {

        // pgView is looked up here, before the first load starts, because the listener reads it
        // when the task reports.
        pgView = (ProgressView) findViewById(R.id.car_progress_pv);
        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadBranchList();
            }
        });

        loadBranchList();

    }

    private void loadBranchList() {

        BranchListTask task = new BranchListTask(BranchListListener);
        task.execute(new BranchListRequestParam(lSchoolId));
    }

    /**
     * Stops any refresh or load-more indicator. When bUpdate is true, it also sets the current
     * time in yyyy-MM-dd HH:mm:ss form as the refresh time. A NullPointerException from these
     * calls is printed and then ignored.
     */
    private void resetList(Boolean bUpdate) {
        try {
            lvContentView.stopRefresh();
            lvContentView.stopLoadMore();

            if (bUpdate) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String date = sDateFormat.format(new Date());
                lvContentView.setRefreshTime(date);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }



}
