/*
 * Shows one coach's profile, rating summary and comments. Each section is loaded by its own task
 * and backed by its own ProgressView, whose retry reruns only that task. All three loads start
 * together in initContentView and may finish in any order, and each listener updates only its own
 * section. The collect button appears once the profile has loaded, because collecting stores the
 * profile's name, photo, school and level. Its state is read from and written back to the shared
 * coachCollectMap together with the collection table.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.CommentListAdapter;
import com.dalvator.car.userclient.datastruct.CoachCollectDataStruct;
import com.dalvator.car.userclient.datastruct.CoachDetailDataStruct;
import com.dalvator.car.userclient.datastruct.CoachDetailRequestParam;
import com.dalvator.car.userclient.datastruct.GetRateRequestParam;
import com.dalvator.car.userclient.datastruct.RateDataStruct;
import com.dalvator.car.userclient.datastruct.RateDetailDataStruct;
import com.dalvator.car.userclient.datastruct.RateDetailRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCoachDetail;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.CoachDetailTask;
import com.dalvator.car.userclient.task.GetRateTask;
import com.dalvator.car.userclient.task.RateDetailTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.TagsLinearLayoutView;
import com.dalvator.car.userclient.ui.WrapContentListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;
import java.util.Map;

/**
 * 教练详情：资料、满意度和评论三部分各自加载，可收藏/取消收藏
 */
public class CoachDetailActivity extends BaseActivity {
    private static final String TAG = "CoachDetailActivity";

    /**
     * Required intent extra; it must be non-negative or onCreate throws.
     */
    private long lCoachId;
    /**
     * Optional extra, -1 when absent; it is only stored in the collection row.
     */
    private long lCoachUid;
    /**
     * Null until the profile load succeeds; the collect click handler reads it.
     */
    private CoachDetailDataStruct coachDetail;
    private ImageView imgCollect;

    private ProgressView pvBrief;
    // 满意度详情
    private ProgressView pvRate;
    private TextView tvRateEmpty;
    private LinearLayout rateLayout;
    private TagsLinearLayoutView tagView;
    private View tagTopLine;
    // 评论详情
    private ProgressView pvComment;
    private TextView tvCommentEmpty;
    private LinearLayout commentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_detail);
        Intent intent = getIntent();
        lCoachId = intent.getLongExtra("coach_detail_extra_id", -1);
        lCoachUid = intent.getLongExtra("coach_detail_extra_uid", -1);
        // A missing id fails the screen at once rather than sending requests with -1.
        if (lCoachId < 0) {
            throw new IllegalArgumentException("illegal_para_exception");
        }
        initTitle();
        initContentView();
    }

    private void initTitle() {
        TitleUtils titleUtils = new TitleUtils(this);
        titleUtils.hideAll();
        // Only the back arrow and title are shown; the right collect image gets its source here
        // but is made visible later in setCollectInfo.
        titleUtils.showLeftImage(true);
        titleUtils.showCenterText(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setRightImageSrc(R.drawable.school_detail_nav_collect);
        titleUtils.setCenterText("教练详情");
        titleUtils.setOnClickBack();
        // 详情加载成功后才显示收藏按钮，点击时要用到详情数据
        imgCollect = (ImageView) findViewById(R.id.car_title_right_img);
    }

    private void initContentView() {
        pvBrief = (ProgressView) findViewById(R.id.activity_coach_detail_brief_pv);
        pvRate = (ProgressView) findViewById(R.id.coach_detail_rate_pv);
        pvComment = (ProgressView) findViewById(R.id.coach_detail_comment_pv);
        rateLayout = (LinearLayout) findViewById(R.id.coach_detail_rate_layout);
        tagView = (TagsLinearLayoutView) findViewById(R.id.coach_detail_tags);
        tagTopLine = findViewById(R.id.coach_detail_tag_top_line);
        commentLayout = (LinearLayout) findViewById(R.id.coach_detail_comment_layout);
        tvRateEmpty = (TextView) findViewById(R.id.coach_detail_rate_empty_tv);
        tvCommentEmpty = (TextView) findViewById(R.id.coach_detail_comment_empty_tv);
        // Each retry reloads only its own section; the other two are left as they are.
        pvBrief.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadCoachDetail();
            }
        });
        pvRate.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadRateInfo();
            }
        });
        pvComment.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadRateDetail();
            }
        });
        // Fired together; nothing orders their callbacks.
        loadCoachDetail();
        loadRateInfo();
        loadRateDetail();
    }

    private void loadCoachDetail() {
        CoachDetailTask task = new CoachDetailTask(coachDetailListener);
        // Each call starts a new task; the listener fields are built when the activity object is
        // constructed, so they are ready for the first load.
        task.execute(new CoachDetailRequestParam(lCoachId));
    }

    private INotifyCoachDetail coachDetailListener = new INotifyCoachDetail() {
        @Override
        public void NotifyChange(CoachDetailDataStruct detail, int retCode) {
            // A success code with a null detail is handled as a failure.
            if (retCode != Constants.TASK_SUCCESS || detail == null) {
                if (pvBrief.isShowing()) {
                    pvBrief.loadError();
                }
            } else {
                if (pvBrief.isShowing()) {
                    pvBrief.loadSuccess();
                }
                // Saved before setCollectInfo so a later collect click has the name, photo, school
                // and level to store.
                coachDetail = detail;
                setDetailView();
                setCollectInfo();
            }
        }
    };

    private void setDetailView() {
        // Makes the data block visible; it is filled only after a successful load.
        findViewById(R.id.activity_coach_detail_data).setVisibility(View.VISIBLE);
        ImageView imgPhoto = (ImageView) findViewById(R.id.activity_coach_detail_photo_img);
        UiUtils.setImageSrc(coachDetail.strPhoto, R.drawable.my_default_head_img, imgPhoto);
        setText(R.id.activity_coach_detail_name_tv, coachDetail.strName);
        setText(R.id.activity_coach_detail_age_tv, coachDetail.iAge + "岁");
        setText(R.id.activity_coach_detail_school_tv, coachDetail.strBelongsToSchool);
        setText(R.id.activity_coach_detail_level_tv, "好评度:" + coachDetail.iLevel + "级");
        // Numbers are joined into the labels as plain decimal text, for example 5 working years
        // gives "教龄:5年".
        setText(R.id.activity_coach_detail_years_tv, "教龄:" + coachDetail.iWorkingYears + "年");
        // 通过率为0时显示暂无数据
        setText(R.id.activity_coach_detail_pass_rate_tv, "通过率:"
                + (coachDetail.dPassRate == 0 ? "暂无数据" : MathUtils.convertFormat(coachDetail.dPassRate)));
        setText(R.id.activity_coach_detail_student_num_tv, "在学学员:" + coachDetail.lStudentAmountCurrent
                + "人  累计学员:" + coachDetail.lStudentAmountTotal + "人");
        setText(R.id.activity_coach_detail_description_tv, coachDetail.strDescription);
    }

    /**
     * Precondition: id must name a TextView in activity_coach_detail.
     */
    private void setText(int id, String text) {
        TextView tvView = (TextView) findViewById(id);
        tvView.setText(text);
    }

    /**
     * 收藏状态以coachCollectMap为准，表、图标tag和map一起修改
     */
    private void setCollectInfo() {
        // Runs after every successful profile load, including retries, so the click listener is
        // simply attached again.
        imgCollect.setVisibility(View.VISIBLE);
        // Map keys are the coach id as a decimal string, for example 42 becomes "42", the same
        // form loadCollectMap reads from the table at startup.
        if (CarApplication.coachCollectMap.get(lCoachId + "") != null) {
            // The tag on the button holds the current state, so the click handler can toggle
            // without consulting the map again.
            imgCollect.setTag(R.id.school_collected_tag, true);
            imgCollect.setImageResource(R.drawable.school_detail_nav_collect1);
        } else {
            imgCollect.setTag(R.id.school_collected_tag, false);
            imgCollect.setImageResource(R.drawable.school_detail_nav_collect);
        }

        imgCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag set above; it is always set before this listener is attached.
                boolean isCollected = (boolean) imgCollect.getTag(R.id.school_collected_tag);
                try {
                    // The database changes first and the icon tag and map follow, so the in-memory
                    // state only changes after the write has gone through.
                    if (isCollected) {
                        // The literal table name must be the same table CarApplication loads
                        // coachCollectMap from, or the map and table drift apart across restarts.
                        CarApplication.dbManager.deleteById("coach_collection_table", lCoachId);
                        imgCollect.setTag(R.id.school_collected_tag, false);
                        imgCollect.setImageResource(R.drawable.school_detail_nav_collect);
                        CarApplication.coachCollectMap.remove(lCoachId + "");
                    } else {
                        // Stores a summary of the loaded profile plus lCoachUid, which may be -1
                        // if the caller did not pass it.
                        CoachCollectDataStruct item = new CoachCollectDataStruct(lCoachId, lCoachUid,
                                coachDetail.strName, coachDetail.strPhoto, coachDetail.strBelongsToSchool,
                                coachDetail.iLevel);
                        CarApplication.dbManager.insert("coach_collection_table", item.convertData());
                        imgCollect.setTag(R.id.school_collected_tag, true);
                        imgCollect.setImageResource(R.drawable.school_detail_nav_collect1);
                        // The key uses the same string form as the check above, so reopening the
                        // screen shows the new state.
                        CarApplication.coachCollectMap.put(lCoachId + "", true);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadRateInfo() {
        GetRateTask rateTask = new GetRateTask(getRateListener, new GetRateRequestParam("COACH", lCoachId));
        rateTask.execute();
    }

    /**
     * Receives a RateDataStruct on success; the Map variant is not used by this screen.
     */
    private INotifyCommon getRateListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object data, int result) {
            if (Constants.TASK_SUCCESS == result) {
                if (pvRate.isShowing()) {
                    pvRate.loadSuccess();
                }
                RateDataStruct rateInfo = (RateDataStruct) data;
                // Empty means a null result or one with no tags and a zero rating count.
                if (rateInfo == null || (rateInfo.lTags.size() == 0 && rateInfo.iCount == 0)) {
                    tvRateEmpty.setVisibility(View.VISIBLE);
                    rateLayout.setVisibility(View.GONE);
                    tagTopLine.setVisibility(View.GONE);
                    tagView.setVisibility(View.GONE);
                } else {
                    tvRateEmpty.setVisibility(View.GONE);
                    // The rating row needs a nonzero count and the tag block a non-empty tag list;
                    // either can show without the other.
                    if (rateInfo.iCount != 0) {
                        rateLayout.setVisibility(View.VISIBLE);
                        // The double score is narrowed to float for the RatingBar.
                        setRatingBar((float) rateInfo.dScore, rateInfo.iCount);
                    }
                    if (rateInfo.lTags.size() != 0) {
                        tagTopLine.setVisibility(View.VISIBLE);
                        tagView.setVisibility(View.VISIBLE);
                        tagView.setData(rateInfo.lTags);
                    }
                }
            } else {
                // Failure shows the error state with retry, which calls loadRateInfo again.
                pvRate.loadError();
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {
        }
    };

    private void setRatingBar(float score, int count) {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.activity_coach_detail_rating);
        TextView tvScore = (TextView) findViewById(R.id.activity_coach_detail_rating_score_tv);
        TextView tvCount = (TextView) findViewById(R.id.activity_coach_detail_rating_people_num_tv);
        ratingBar.setRating(score);
        // One decimal place, for example a score of 4.36 reads "4.4分"; the rating bar gets the
        // unrounded value.
        tvScore.setText(String.format("%.1f", score) + "分");
        tvCount.setText(count + "人评价");
    }

    private void loadRateDetail() {
        // 与驾校评价详情相同，只取前100条评论
        RateDetailTask detailTask = new RateDetailTask(rateDetailListener, new RateDetailRequestParam("COACH", lCoachId, 0, 100));
        detailTask.execute();
    }

    private INotifyCommon rateDetailListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object data, int result) {
            if (Constants.TASK_SUCCESS == result) {
                if (pvComment.isShowing()) {
                    pvComment.loadSuccess();
                }
                // Unchecked cast: on success the task is expected to deliver a list of
                // RateDetailDataStruct.
                List<RateDetailDataStruct> lstData = (List<RateDetailDataStruct>) data;
                // A null or empty list shows the empty text instead of the list.
                if (lstData == null || lstData.size() == 0) {
                    tvCommentEmpty.setVisibility(View.VISIBLE);
                    commentLayout.setVisibility(View.GONE);
                } else {
                    tvCommentEmpty.setVisibility(View.GONE);
                    commentLayout.setVisibility(View.VISIBLE);
                    WrapContentListView commentLV = (WrapContentListView) findViewById(R.id.activity_coach_detail_comment_lv);
                    // A new adapter replaces the old one on every successful load, including after
                    // a retry.
                    commentLV.setAdapter(new CommentListAdapter(CoachDetailActivity.this, lstData));
                }
            } else {
                // 失败时data是列表而不是提示文字，只显示错误，点击重试
                pvComment.loadError();
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {
        }
    };
}
