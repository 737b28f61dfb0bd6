/*
 * Lists all coaches of one school page by page. Each load asks for the next page, starting at the
 * number of coaches already held, then appends the result and tells the list when a short page
 * arrives. A flag prevents a second load-more while one is in flight, and the ProgressView covers
 * the first load and its retries. Tapping a row opens that coach's detail with its id and uid.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.CoachListAdapter;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.datastruct.CoachListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCoachList;
import com.dalvator.car.userclient.task.CoachListTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.TitleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 驾校的全部教练列表，上拉加载更多
 */
public class CoachListActivity extends BaseActivity {
    // log tag word
    private String TAG = "CoachListActivity";

    // 上下拉刷新列表
    private XListView lvContentView;

    /**
     * Backs the adapter directly; its size is also the offset of the next request.
     */
    private List<CoachListDataStruct> lstData;

    private CoachListAdapter adapter;

    private long lSchoolId;

    /**
     * Set when a request starts and cleared in the listener on both outcomes.
     */
    private boolean bLoading = false;

    // 提示状态组件
    private ProgressView pgView;

    INotifyCoachList CoachListListener = new INotifyCoachList() {
        @Override
        public void NotifyChange(List<CoachListDataStruct> lCoachInfo, int retCode) {
            // Cleared first so a later pull can load again even after a failure.
            bLoading = false;
            if (retCode != Constants.TASK_SUCCESS) {
                Log.d(TAG, "get coach info failed!");
                if (pgView.isShowing()) {
                    pgView.loadError();
                }
                // Only stops the footer spinner; the list keeps what it had, so the next pull
                // retries the same offset.
                resetList(false);
            } else {
                if (pgView.isShowing()) {
                    pgView.loadSuccess();
                }

                lvContentView.setVisibility(View.VISIBLE);

                // A null list on success adds nothing and does not mark the end.
                if (lCoachInfo != null) {
                    // Example: if the limit were 10, a first page of 10 makes the next offset 10;
                    // a second page of 4 brings the total to 14 and marks the end.
                    lstData.addAll(lCoachInfo);
                    adapter.setCount(lstData.size());
                    adapter.notifyDataSetChanged();
                    // 不满一页说明已加载完
                    if (lCoachInfo.size() < Constants.COACH_LIST_REQUEST_LIMIT) {
                        lvContentView.setNoMoreData();
                    }
                }
                // Stops the footer and stamps the current time as the refresh time.
                resetList(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_list);
        lSchoolId = getIntent().getLongExtra("school_detail_extra_id",
                -1L);
        // A missing school id throws at once, so the screen never requests with -1.
        if (lSchoolId == -1) {
            throw new IllegalArgumentException(
                    "illegal_argment_exception");
        }
        initTitle();
        initListView();
        setCoachListInfo();
    }

    private void initTitle() {
        TitleUtils titleUtils = new TitleUtils(this);
        titleUtils.hideAll();
        titleUtils.showCenterText(true);
        titleUtils.setCenterText("全部教练");

        titleUtils.showLeftImage(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setOnClickBack();
    }

    private void initListView() {
        lvContentView = (XListView) findViewById(R.id.activity_coach_list_content);
        lvContentView.setPullLoadEnable(true);
        // Load-more only; onRefresh below is empty because pull-down is off.
        lvContentView.setPullRefreshEnable(false);
        lvContentView.setVisibility(View.GONE);
        lstData = new ArrayList<CoachListDataStruct>();
        adapter = new CoachListAdapter(this, lstData);
        lvContentView.setAdapter(adapter);
        lvContentView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Ignores pulls while a request is running, so overlapping pulls do not request
                // the same offset twice.
                if (!bLoading) {
                    loadCoachList();
                }
            }
        });
        lvContentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // XListView有表头，position比lstData下标大1
                CoachListDataStruct item = lstData.get(position - 1);
                Intent intent = new Intent(CoachListActivity.this,
                        CoachDetailActivity.class);
                intent.putExtra("coach_detail_extra_id", item.lId);
                // Passes the uid as well so the detail screen can save it when the coach is
                // collected.
                intent.putExtra("coach_detail_extra_uid", item.lUid);
                startActivity(intent);
            }
        });
    }

    private void setCoachListInfo() {
        pgView = (ProgressView) findViewById(R.id.car_progress_pv);
        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                // Retry skips the bLoading check and reloads from the current offset.
                loadCoachList();
            }
        });

        loadCoachList();
    }

    private void loadCoachList() {
        bLoading = true;
        // 从已加载的条数开始取下一页
        CoachListTask task = new CoachListTask(CoachListListener);
        task.execute(new CoachListRequestParam(lstData.size(),
                Constants.COACH_LIST_REQUEST_LIMIT, lSchoolId));
    }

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
