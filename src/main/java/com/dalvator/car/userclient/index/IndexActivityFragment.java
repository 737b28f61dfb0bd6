/*
 * Shows a learner's home tab: a profile header, a four-step exam progress strip and a paged
 * timeline list. onCreateView builds the views and starts two loads. The summary task's result
 * drives setSummeryData. The state task's list is kept whole in lstActivityData and shown in pages
 * of LIMIT_NUM through lstDisplayData. The current step comes from
 * CarApplication.userProfileInfo.iExamStatus, while the summary result only supplies completion
 * times. Pull-to-refresh, a status change raised from a list item, and notifications from
 * MainActivity all lead back to loadListData and loadSummeryData, but the bLoading flag guards
 * only the pull-to-refresh path.
 */
package com.dalvator.car.userclient.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.MainActivity;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.ProfileSettingActivity;
import com.dalvator.car.userclient.adapter.ActivityListAdapter;
import com.dalvator.car.userclient.datastruct.LearnStateDataStruct;
import com.dalvator.car.userclient.datastruct.LearnSummeryDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyChange;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.interfaces.INotifyLearnStatus;
import com.dalvator.car.userclient.task.LearnStateTask;
import com.dalvator.car.userclient.task.LearnSummeryTask;
import com.dalvator.car.userclient.ui.CircleImageView;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class IndexActivityFragment extends Fragment {
    final private static String TAG = "IndexActivityFragment";
    /**
     * Page size for client-side paging. The first result shows this many rows, and each load-more
     * adds this many more from lstActivityData.
     */
    private final static int LIMIT_NUM = 20;

    private ActivityListAdapter adapter;
    private XListView lvActivity;
    /**
     * Set by loadListData and cleared when stateListener gets any result. Only onRefresh checks
     * it; the other callers of loadListData start a task even while one is running.
     */
    private boolean bLoading = false;
    /**
     * Full list from the last successful state task, replaced by reference on each success. Being
     * static, it is shared by every instance of this fragment.
     */
    private static List<LearnStateDataStruct> lstActivityData = new ArrayList<LearnStateDataStruct>();
    /**
     * Rows the adapter is given; always a prefix of lstActivityData. It is cleared and refilled in
     * place rather than reassigned, so the same list object handed to the adapter is the one that
     * changes. It is static like lstActivityData.
     */
    private static List<LearnStateDataStruct> lstDisplayData = new ArrayList<LearnStateDataStruct>();
    /**
     * Number of LIMIT_NUM pages currently shown. It is reset to 1 on each successful load and
     * raised by onLoadMore.
     */
    private int iOffset = 1;
    private Activity mContext;
    private View rootView;

    private ImageView imgSetting;
    private CircleImageView imgPhoto;
    private TextView tvName;
    private ImageView imgGender;

    /**
     * The four subject blocks use the same child view ids. Each child field below is found inside
     * its own block, so index 1 to 4 always refers to subjects one to four.
     */
    private RelativeLayout subjectLayout1, subjectLayout2, subjectLayout3, subjectLayout4;
    private View halfLine1, endHalfLine1, bottomLine1, halfLine2, endHalfLine2, bottomLine2, endHalfLine3, halfLine3, halfLine4, endHalfLine4, bottomLine3, bottomLine4;
    private TextView tvSubject1, tvSubject2, tvSubject3, tvSubject4;
    private ImageView imgFlag1, imgFlag2, imgFlag3, imgFlag4;
    private TextView tvEndTime1, tvEndTime2, tvEndTime3, tvEndTime4;
    private LinearLayout topTextLayout1, movingLayout1, topTextLayout2, movingLayout2, topTextLayout3, movingLayout3, topTextLayout4, movingLayout4;
    private HorizontalScrollView progressLayout;
    private ProgressView pvSummery;
    private ProgressView pvList;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * setup happens in onCreateView.
     */
    public IndexActivityFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for building intents, toasts and the adapter in the callbacks below, which may run
        // long after this call.
        mContext = getActivity();
        rootView = inflater.inflate(R.layout.activity_index_activity_fragment, container, false);
        ((MainActivity) this.getActivity()).initNotifyInterface(changeInterface);
        // Runs before setUserInfo and setClickSetting and starts both network loads. The task
        // callbacks therefore rely on rootView and every view field being assigned by this point.
        initContentView();

        setUserInfo();//设置个人信息 包括（头像名字性别图标）

        setClickSetting();//设置按钮点击事件
        Log.i(TAG, "onCreateView");
        return rootView;
    }

    /**
     * Reads the shared profile object each time it is called, so calling it again from
     * notifyProfileUpdate shows edits made elsewhere without rebuilding the view.
     */
    public void setUserInfo() {
        imgPhoto = (CircleImageView) this.rootView.findViewById(R.id.activity_index_activity_fragment_photo_img);
        tvName = (TextView) this.rootView.findViewById(R.id.activity_index_activity_fragment_name_tv);
        imgGender = (ImageView) this.rootView.findViewById(R.id.activity_index_activity_fragment_gender_img);
        UiUtils.setImageSrc(CarApplication.userProfileInfo.strPhoto, R.drawable.frame_index_order_content_face_default, imgPhoto);
        tvName.setText(CarApplication.userProfileInfo.strNick);

        // Only a value of 2 picks the woman icon; any other value, including unset ones, shows the
        // man icon.
        imgGender.setImageResource(CarApplication.userProfileInfo.iSex == 2 ? R.drawable.frame_index_my_content_woman : R.drawable.frame_index_my_content_man);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        Log.i(TAG, "onHiddenChanged, hidden:" + isHidden);
    }

    private void initContentView() {
        // Order matters only in that each init call finds its views and then starts its own load,
        // so the summary request is sent before the list request.
        initProgressView();
        initListView();
    }

    //设置按钮点击事件
    private void setClickSetting() {
        imgSetting = (ImageView) this.rootView.findViewById(R.id.activity_index_activity_fragment_setting_img);
        // Opens the profile settings screen and then runs the app's enter animation helper for it.
        imgSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileSettingActivity.class);
                mContext.startActivity(intent);
                CarApplication.animEnterLeftToRight(mContext);
            }
        });
    }

    private void initProgressView() {
        progressLayout = (HorizontalScrollView) rootView.findViewById(R.id.progress_content_layout);
        pvSummery = (ProgressView) rootView.findViewById(R.id.loading_summery_pv);

        // Kept hidden until a summary load succeeds; summeryListener shows it on success and hides
        // it again on failure.
        progressLayout.setVisibility(View.GONE);
        pvSummery.initView();
        // Retry from the error state simply re-sends the summary request.
        pvSummery.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadSummeryData();
            }
        });

        //init view
        subjectLayout1 = (RelativeLayout) rootView.findViewById(R.id.index_activity_fragment_progress_subject1);
        subjectLayout2 = (RelativeLayout) rootView.findViewById(R.id.index_activity_fragment_progress_subject2);
        subjectLayout3 = (RelativeLayout) rootView.findViewById(R.id.index_activity_fragment_progress_subject3);
        subjectLayout4 = (RelativeLayout) rootView.findViewById(R.id.index_activity_fragment_progress_subject4);

        // Searched inside each subject block rather than rootView, because a root-level lookup
        // would return only the first block's copy of the shared id.
        topTextLayout1 = (LinearLayout) subjectLayout1.findViewById(R.id.progress_top_text_layout);
        topTextLayout2 = (LinearLayout) subjectLayout2.findViewById(R.id.progress_top_text_layout);
        topTextLayout3 = (LinearLayout) subjectLayout3.findViewById(R.id.progress_top_text_layout);
        topTextLayout4 = (LinearLayout) subjectLayout4.findViewById(R.id.progress_top_text_layout);

        // The defaults below match the not-yet-passed-subject-one look: only the first half line
        // is orange and only block 1 shows its moving text. Bottom lines and subject text colors
        // are left as the layout defines them until setSummeryData runs.
        topTextLayout1.setVisibility(View.INVISIBLE);
        topTextLayout2.setVisibility(View.INVISIBLE);
        topTextLayout3.setVisibility(View.INVISIBLE);
        topTextLayout4.setVisibility(View.INVISIBLE);

        imgFlag1 = (ImageView) subjectLayout1.findViewById(R.id.index_activity_fragment_progress_flag);
        imgFlag2 = (ImageView) subjectLayout2.findViewById(R.id.index_activity_fragment_progress_flag);
        imgFlag3 = (ImageView) subjectLayout3.findViewById(R.id.index_activity_fragment_progress_flag);
        imgFlag4 = (ImageView) subjectLayout4.findViewById(R.id.index_activity_fragment_progress_flag);

        imgFlag1.setVisibility(View.INVISIBLE);
        imgFlag2.setVisibility(View.INVISIBLE);
        imgFlag3.setVisibility(View.INVISIBLE);
        imgFlag4.setVisibility(View.INVISIBLE);

        halfLine1 = subjectLayout1.findViewById(R.id.progress_horizontal_line_half);
        halfLine2 = subjectLayout2.findViewById(R.id.progress_horizontal_line_half);
        halfLine3 = subjectLayout3.findViewById(R.id.progress_horizontal_line_half);
        halfLine4 = subjectLayout4.findViewById(R.id.progress_horizontal_line_half);
        halfLine1.setBackgroundResource(R.color.car_orange);
        halfLine2.setBackgroundResource(R.color.car_top_bottom_gray);
        halfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
        halfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

        endHalfLine1 = subjectLayout1.findViewById(R.id.progress_horizontal_line_end_half);
        endHalfLine2 = subjectLayout2.findViewById(R.id.progress_horizontal_line_end_half);
        endHalfLine3 = subjectLayout3.findViewById(R.id.progress_horizontal_line_end_half);
        endHalfLine4 = subjectLayout4.findViewById(R.id.progress_horizontal_line_end_half);
        endHalfLine1.setBackgroundResource(R.color.car_top_bottom_gray);
        endHalfLine2.setBackgroundResource(R.color.car_top_bottom_gray);
        endHalfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
        endHalfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

        tvEndTime1 = (TextView) subjectLayout1.findViewById(R.id.index_activity_fragment_progress_end_date_tv);
        tvEndTime2 = (TextView) subjectLayout2.findViewById(R.id.index_activity_fragment_progress_end_date_tv);
        tvEndTime3 = (TextView) subjectLayout3.findViewById(R.id.index_activity_fragment_progress_end_date_tv);
        tvEndTime4 = (TextView) subjectLayout4.findViewById(R.id.index_activity_fragment_progress_end_date_tv);
        // Cleared so that no completion date shows before the summary arrives; setSummeryData only
        // fills the dates of completed subjects.
        tvEndTime1.setText("");
        tvEndTime2.setText("");
        tvEndTime3.setText("");
        tvEndTime4.setText("");

        movingLayout1 = (LinearLayout) subjectLayout1.findViewById(R.id.progress_moving_text_layout);
        movingLayout2 = (LinearLayout) subjectLayout2.findViewById(R.id.progress_moving_text_layout);
        movingLayout3 = (LinearLayout) subjectLayout3.findViewById(R.id.progress_moving_text_layout);
        movingLayout4 = (LinearLayout) subjectLayout4.findViewById(R.id.progress_moving_text_layout);
        movingLayout1.setVisibility(View.VISIBLE);
        movingLayout2.setVisibility(View.INVISIBLE);
        movingLayout3.setVisibility(View.INVISIBLE);
        movingLayout4.setVisibility(View.INVISIBLE);

        bottomLine1 = subjectLayout1.findViewById(R.id.progress_bottom_line_view);
        bottomLine2 = subjectLayout2.findViewById(R.id.progress_bottom_line_view);
        bottomLine3 = subjectLayout3.findViewById(R.id.progress_bottom_line_view);
        bottomLine4 = subjectLayout4.findViewById(R.id.progress_bottom_line_view);

        tvSubject1 = (TextView) subjectLayout1.findViewById(R.id.progress_bottom_subject_tv);
        tvSubject2 = (TextView) subjectLayout2.findViewById(R.id.progress_bottom_subject_tv);
        tvSubject3 = (TextView) subjectLayout3.findViewById(R.id.progress_bottom_subject_tv);
        tvSubject4 = (TextView) subjectLayout4.findViewById(R.id.progress_bottom_subject_tv);
        // Fixed labels for subjects one to four, in block order.
        tvSubject1.setText("科目一");
        tvSubject2.setText("科目二");
        tvSubject3.setText("科目三");
        tvSubject4.setText("科目四");


        // Sent last, after every view it updates has been found, because setSummeryData touches
        // all of them when the result arrives.
        loadSummeryData();
    }

    private void initListView() {
        pvList = (ProgressView) rootView.findViewById(R.id.loading_list_pv);
        pvList.initView();
        // Retry from the list error state re-sends the whole list request.
        pvList.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadListData();
            }
        });
        lvActivity = (XListView) this.rootView.findViewById(R.id.activity_index_activity_fragment_timeline_lst);
        // The list stays hidden until stateListener gets a non-null successful result.
        lvActivity.setVisibility(View.GONE);
        // Both pull gestures are on. Refresh goes to the network, while load-more only pages
        // through data already held in lstActivityData.
        lvActivity.setPullLoadEnable(true);
        lvActivity.setPullRefreshEnable(true);
        lvActivity.setXListViewListener(listViewListener);
        this.loadListData();
    }

    private XListView.IXListViewListener listViewListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            // Skipped while a list task is running. Even when skipped, the header indicator is not
            // stopped here; it stops when the running task's result reaches resetList.
            if (!bLoading)
                loadListData();
        }

        @Override
        public void onLoadMore() {
            // Paging is done in memory. With 45 rows and iOffset 1: iTotal is 20 and 45 > 20, so
            // the first min(45, 40) = 40 rows are shown and iOffset becomes 2. Next, iTotal is 40
            // and 45 > 40, so all 45 show and iOffset becomes 3. Next, iTotal is 60, so
            // setNoMoreData is called.
            int iTotal = iOffset * LIMIT_NUM;
            if (lstActivityData.size() > iTotal) {
                lstDisplayData.clear();
                // Rebuilds the display list from the start of the full list rather than appending,
                // so it always stays an exact prefix even if lstActivityData was replaced in
                // between.
                lstDisplayData.addAll(lstActivityData.subList(0, Math.min(lstActivityData.size(), iTotal + LIMIT_NUM)));
                iOffset++;
                adapter.notifyDataSetChanged();
            } else {
                lvActivity.setNoMoreData();
            }
            // Always stops the footer indicator. The refresh time is not stamped because nothing
            // was fetched.
            resetList(false);
        }
    };

    /**
     * Stops both pull indicators after any load outcome. When bUpdate is true it records the
     * current local time as the last refresh, for example "2020-01-05 14:03:09" in the given
     * pattern.
     */
    private void resetList(Boolean bUpdate) {
        try {
            lvActivity.stopRefresh();
            lvActivity.stopLoadMore();
            if (bUpdate) {
                SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String date = sDateFormat.format(new Date());
                lvActivity.setRefreshTime(date);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void loadSummeryData() {

        // A new task object is made on every call, so each call, including a retry, sends its own
        // request and reports back through summeryListener.
        LearnSummeryTask summeryTask = new LearnSummeryTask(this.summeryListener);
        summeryTask.execute();
    }

    public void loadListData() {
        // Set before the task starts so that onRefresh ignores pulls until stateListener clears
        // the flag.
        bLoading = true;

        // The same fixed arguments are sent on every call; paging past LIMIT_NUM rows is done
        // locally in onLoadMore.
        LearnStateTask stateTask = new LearnStateTask(this.stateListener, 0, 10);
        stateTask.execute();
    }

    private INotifyCommon summeryListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object mModel, int resultCode) {
            // On success the loading view is closed and the progress strip takes its place. On any
            // other result code, mModel is handed to ToastUtils to show the returned message, and
            // the strip is hidden.
            if (Constants.TASK_SUCCESS == resultCode) {
                if (pvSummery.isShowing()) {
                    pvSummery.loadSuccess();
                }
                pvSummery.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                setSummeryData(mModel);
            } else {
                if (pvSummery.isShowing()) {
                    pvSummery.loadError();
                }
                progressLayout.setVisibility(View.GONE);
                ToastUtils.showRetInfo(mContext, mModel);
            }

        }

        @Override
        public void notifyChange(Map<String, Object> mModels, int resultCode) {
        }
    };

    private INotifyCommon stateListener = new INotifyCommon() {

        @Override
        public void notifyChange(Object mModel, int resultCode) {
            // Any non-success code leaves the list views as they were, shows the returned message
            // and stops the indicators without a new refresh time.
            if (Constants.TASK_SUCCESS == resultCode) {
                if (pvList.isShowing()) {
                    pvList.loadSuccess();
                }
                pvList.setVisibility(View.GONE);
                // A successful but null result leaves the list hidden and shows a toast. The
                // earlier list contents are kept.
                if (mModel != null) {
                    lvActivity.setVisibility(View.VISIBLE);
                    // Taken by reference, not copied; from here on, onLoadMore pages through this
                    // list.
                    lstActivityData = (List<LearnStateDataStruct>) mModel;
                    // A new adapter is set on each successful load, over the shared
                    // lstDisplayData. The adapter also receives statusChangeListener so that a row
                    // can trigger a full reload of both sections.
                    adapter = new ActivityListAdapter(mContext, lstDisplayData, statusChangeListener);
                    lvActivity.setAdapter(adapter);
                    // Paging restarts from the first page, whatever depth the user had scrolled
                    // to.
                    iOffset = 1;
                    lstDisplayData.clear();
                    // Shows at most LIMIT_NUM rows: 45 results show 20, and 7 results show all 7.
                    lstDisplayData.addAll(lstActivityData.subList(0, Math.min(lstActivityData.size(), LIMIT_NUM)));
                    adapter.notifyDataSetChanged();

                    resetList(true);
                } else {
                    Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
                    resetList(false);
                }
            } else {
                if (pvList.isShowing()) {
                    pvList.loadError();
                }
                ToastUtils.showRetInfo(mContext, mModel);
                resetList(false);
            }
            // Cleared on every path, success or failure, so a failed load never blocks later
            // pull-to-refresh.
            bLoading = false;
        }

        @Override
        public void notifyChange(Map<String, Object> mModels, int resultCode) {
        }
    };

    private void setSummeryData(Object mModel) {
        // The result is expected to be a map from subject number "1" to "4" to its summary; only
        // strEndTime is read from it.
        Map<String, LearnSummeryDataStruct> mData = (Map<String, LearnSummeryDataStruct>) mModel;
        // The step shown comes from the stored profile's iExamStatus, not from the summary map.
        // Values -1 and 1 to 4 each set every element of all four blocks. Any other value leaves
        // the strip as it was. In each case, subjects before the current one get orange lines,
        // flags, top text and end dates, and the current one shows its moving text.
        switch (CarApplication.userProfileInfo.iExamStatus) {
            case -1://全部科目完成
                halfLine1.setBackgroundResource(R.color.car_orange);
                halfLine2.setBackgroundResource(R.color.car_orange);
                halfLine3.setBackgroundResource(R.color.car_orange);
                halfLine4.setBackgroundResource(R.color.car_orange);
                endHalfLine1.setBackgroundResource(R.color.car_orange);
                endHalfLine2.setBackgroundResource(R.color.car_orange);
                endHalfLine3.setBackgroundResource(R.color.car_orange);
                endHalfLine4.setBackgroundResource(R.color.car_orange);

                // A date is written only when the entry and its time are both present. Otherwise
                // the text view keeps whatever it showed before, which after initProgressView is
                // empty.
                if (mData.get("1") != null && mData.get("1").strEndTime != null) {
                    tvEndTime1.setText(mData.get("1").strEndTime);
                }
                if (mData.get("2") != null && mData.get("2").strEndTime != null) {
                    tvEndTime2.setText(mData.get("2").strEndTime);
                }
                if (mData.get("3") != null && mData.get("3").strEndTime != null) {
                    tvEndTime3.setText(mData.get("3").strEndTime);
                }
                if (mData.get("4") != null && mData.get("4").strEndTime != null) {//科目四完成
                    tvEndTime4.setText(mData.get("4").strEndTime);

                }

                movingLayout1.setVisibility(View.INVISIBLE);
                movingLayout2.setVisibility(View.INVISIBLE);
                movingLayout3.setVisibility(View.INVISIBLE);
                movingLayout4.setVisibility(View.INVISIBLE);

                topTextLayout1.setVisibility(View.VISIBLE);
                topTextLayout2.setVisibility(View.VISIBLE);
                topTextLayout3.setVisibility(View.VISIBLE);
                topTextLayout4.setVisibility(View.VISIBLE);

                imgFlag1.setVisibility(View.VISIBLE);
                imgFlag2.setVisibility(View.VISIBLE);
                imgFlag3.setVisibility(View.VISIBLE);
                imgFlag4.setVisibility(View.VISIBLE);

                bottomLine1.setBackgroundResource(R.color.car_orange);
                bottomLine2.setBackgroundResource(R.color.car_orange);
                bottomLine3.setBackgroundResource(R.color.car_orange);
                bottomLine4.setBackgroundResource(R.color.car_orange);

                tvSubject1.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject2.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject3.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject4.setTextColor(getResources().getColor(R.color.car_orange));

                // With every subject done, all moving layouts are INVISIBLE, but an invisible view
                // keeps its layout position, so scrolling to block 4's left edge still brings the
                // last subject into view.
                progressLayout.scrollTo(movingLayout4.getLeft(), 0);

                break;
            // Current step is subject one: only its first half line is orange and no dates, flags
            // or top text show anywhere. It matches the initProgressView defaults, plus gray
            // bottom lines and labels.
            case 1://科一未通过
                halfLine1.setBackgroundResource(R.color.car_orange);
                halfLine2.setBackgroundResource(R.color.car_top_bottom_gray);
                halfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
                halfLine4.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine1.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine2.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

                tvEndTime1.setText("");
                tvEndTime2.setText("");
                tvEndTime3.setText("");
                tvEndTime4.setText("");

                movingLayout1.setVisibility(View.VISIBLE);
                movingLayout2.setVisibility(View.INVISIBLE);
                movingLayout3.setVisibility(View.INVISIBLE);
                movingLayout4.setVisibility(View.INVISIBLE);

                topTextLayout1.setVisibility(View.INVISIBLE);
                topTextLayout2.setVisibility(View.INVISIBLE);
                topTextLayout3.setVisibility(View.INVISIBLE);
                topTextLayout4.setVisibility(View.INVISIBLE);

                imgFlag1.setVisibility(View.INVISIBLE);
                imgFlag2.setVisibility(View.INVISIBLE);
                imgFlag3.setVisibility(View.INVISIBLE);
                imgFlag4.setVisibility(View.INVISIBLE);

                bottomLine1.setBackgroundResource(R.color.car_text_gray);
                bottomLine2.setBackgroundResource(R.color.car_text_gray);
                bottomLine3.setBackgroundResource(R.color.car_text_gray);
                bottomLine4.setBackgroundResource(R.color.car_text_gray);

                tvSubject1.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject2.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject3.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject4.setTextColor(getResources().getColor(R.color.car_text_gray));

                // Scrolls the strip so that the block showing the moving text starts at the left
                // edge; each case scrolls to its own current block.
                progressLayout.scrollTo(movingLayout1.getLeft(), 0);
                break;
            // Subject one done, subject two current. Half lines are orange up to block 2 and
            // end-half lines only for block 1, so the connector stops at the current block.
            case 2://科一通过
                halfLine1.setBackgroundResource(R.color.car_orange);
                halfLine2.setBackgroundResource(R.color.car_orange);
                halfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
                halfLine4.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine1.setBackgroundResource(R.color.car_orange);
                endHalfLine2.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

                if (mData.get("1") != null && mData.get("1").strEndTime != null) {
                    tvEndTime1.setText(mData.get("1").strEndTime);
                }
                // Dates of subjects not yet done are cleared explicitly, so a date left from an
                // earlier, further-along result does not linger.
                tvEndTime2.setText("");
                tvEndTime3.setText("");
                tvEndTime4.setText("");

                movingLayout1.setVisibility(View.INVISIBLE);
                movingLayout2.setVisibility(View.VISIBLE);
                movingLayout3.setVisibility(View.INVISIBLE);
                movingLayout4.setVisibility(View.INVISIBLE);

                topTextLayout1.setVisibility(View.VISIBLE);
                topTextLayout2.setVisibility(View.INVISIBLE);
                topTextLayout3.setVisibility(View.INVISIBLE);
                topTextLayout4.setVisibility(View.INVISIBLE);

                imgFlag1.setVisibility(View.VISIBLE);
                imgFlag2.setVisibility(View.INVISIBLE);
                imgFlag3.setVisibility(View.INVISIBLE);
                imgFlag4.setVisibility(View.INVISIBLE);

                bottomLine1.setBackgroundResource(R.color.car_orange);
                bottomLine2.setBackgroundResource(R.color.car_text_gray);
                bottomLine3.setBackgroundResource(R.color.car_text_gray);
                bottomLine4.setBackgroundResource(R.color.car_text_gray);

                tvSubject1.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject2.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject3.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject4.setTextColor(getResources().getColor(R.color.car_text_gray));

                progressLayout.scrollTo(movingLayout2.getLeft(), 0);
                break;
            // Subjects one and two done, subject three current. For example, block 2 shows the
            // date from the map's "2" entry, a flag and orange labels, while blocks 3 and 4 stay
            // gray.
            case 3://科二通过
                halfLine1.setBackgroundResource(R.color.car_orange);
                halfLine2.setBackgroundResource(R.color.car_orange);
                halfLine3.setBackgroundResource(R.color.car_orange);
                halfLine4.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine1.setBackgroundResource(R.color.car_orange);
                endHalfLine2.setBackgroundResource(R.color.car_orange);
                endHalfLine3.setBackgroundResource(R.color.car_top_bottom_gray);
                endHalfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

                if (mData.get("1") != null && mData.get("1").strEndTime != null) {
                    tvEndTime1.setText(mData.get("1").strEndTime);
                }
                if (mData.get("2") != null && mData.get("2").strEndTime != null) {
                    tvEndTime2.setText(mData.get("2").strEndTime);
                }
                tvEndTime3.setText("");
                tvEndTime4.setText("");

                movingLayout1.setVisibility(View.INVISIBLE);
                movingLayout2.setVisibility(View.INVISIBLE);
                movingLayout3.setVisibility(View.VISIBLE);
                movingLayout4.setVisibility(View.INVISIBLE);

                topTextLayout1.setVisibility(View.VISIBLE);
                topTextLayout2.setVisibility(View.VISIBLE);
                topTextLayout3.setVisibility(View.INVISIBLE);
                topTextLayout4.setVisibility(View.INVISIBLE);
                imgFlag1.setVisibility(View.VISIBLE);
                imgFlag2.setVisibility(View.VISIBLE);
                imgFlag3.setVisibility(View.INVISIBLE);
                imgFlag4.setVisibility(View.INVISIBLE);

                bottomLine1.setBackgroundResource(R.color.car_orange);
                bottomLine2.setBackgroundResource(R.color.car_orange);
                bottomLine3.setBackgroundResource(R.color.car_text_gray);
                bottomLine4.setBackgroundResource(R.color.car_text_gray);

                tvSubject1.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject2.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject3.setTextColor(getResources().getColor(R.color.car_text_gray));
                tvSubject4.setTextColor(getResources().getColor(R.color.car_text_gray));

                progressLayout.scrollTo(movingLayout3.getLeft(), 0);
                break;
            // Subjects one to three done, subject four current: every half line is orange, and
            // only block 4's end-half line, flag, top text and date stay off.
            case 4://科三通过
                halfLine1.setBackgroundResource(R.color.car_orange);
                halfLine2.setBackgroundResource(R.color.car_orange);
                halfLine3.setBackgroundResource(R.color.car_orange);
                halfLine4.setBackgroundResource(R.color.car_orange);
                endHalfLine1.setBackgroundResource(R.color.car_orange);
                endHalfLine2.setBackgroundResource(R.color.car_orange);
                endHalfLine3.setBackgroundResource(R.color.car_orange);
                endHalfLine4.setBackgroundResource(R.color.car_top_bottom_gray);

                if (mData.get("1") != null && mData.get("1").strEndTime != null) {
                    tvEndTime1.setText(mData.get("1").strEndTime);
                }
                if (mData.get("2") != null && mData.get("2").strEndTime != null) {
                    tvEndTime2.setText(mData.get("2").strEndTime);
                }
                if (mData.get("3") != null && mData.get("3").strEndTime != null) {
                    tvEndTime3.setText(mData.get("3").strEndTime);
                }
                tvEndTime4.setText("");

                movingLayout1.setVisibility(View.INVISIBLE);
                movingLayout2.setVisibility(View.INVISIBLE);
                movingLayout3.setVisibility(View.INVISIBLE);
                movingLayout4.setVisibility(View.VISIBLE);

                topTextLayout1.setVisibility(View.VISIBLE);
                topTextLayout2.setVisibility(View.VISIBLE);
                topTextLayout3.setVisibility(View.VISIBLE);
                topTextLayout4.setVisibility(View.INVISIBLE);

                imgFlag1.setVisibility(View.VISIBLE);
                imgFlag2.setVisibility(View.VISIBLE);
                imgFlag3.setVisibility(View.VISIBLE);
                imgFlag4.setVisibility(View.INVISIBLE);

                bottomLine1.setBackgroundResource(R.color.car_orange);
                bottomLine2.setBackgroundResource(R.color.car_orange);
                bottomLine3.setBackgroundResource(R.color.car_orange);
                bottomLine4.setBackgroundResource(R.color.car_text_gray);

                tvSubject1.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject2.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject3.setTextColor(getResources().getColor(R.color.car_orange));
                tvSubject4.setTextColor(getResources().getColor(R.color.car_text_gray));

                progressLayout.scrollTo(movingLayout4.getLeft(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Given to each new ActivityListAdapter. When an item reports a status change, both loading
     * views are reset and both sections are fetched again, since the change can alter the list and
     * the progress strip.
     */
    private INotifyLearnStatus statusChangeListener = new INotifyLearnStatus() {
        @Override
        public void onStatusChange() {
            pvList.initView();
            loadListData();
            pvSummery.initView();
            loadSummeryData();
        }
    };

    /**
     * Registered with MainActivity in onCreateView. Location and time notices are ignored.
     */
    private INotifyChange changeInterface = new INotifyChange() {
        @Override
        public void notifyLocation(Intent intent) {
        }

        @Override
        public void notifyTime(Intent intent) {
        }

        @Override
        public void notifyRefresh() {
            // Reloads the list without checking bLoading, so it can start a second task while one
            // is still running.
            loadListData();
        }

        @Override
        public void notifyProfileUpdate() {
            // Rereads the shared profile into the header views, which setUserInfo finds again on
            // each call.
            setUserInfo();
        }
    };

}
