/*
 * Shows one driving school's detail screen, keyed by a school id and name taken from the launching
 * intent. After the layout is set, four requests start one after another: school detail, rating,
 * registration branches and coaches. Each request has its own ProgressView, whose retry callback
 * sends the same request again, and its own listener, which fills only its section of the layout.
 * The favourite icon appears only once the detail response has been stored in schoolDetail. A tap
 * on it writes or deletes a row in a database table and updates the shared in-memory
 * CarApplication.schoolCollectMap.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.BranchListAdapter;
import com.dalvator.car.userclient.adapter.CoachGridAdapter;
import com.dalvator.car.userclient.datastruct.BranchListDataStruct;
import com.dalvator.car.userclient.datastruct.BranchListRequestParam;
import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.datastruct.CoachListRequestParam;
import com.dalvator.car.userclient.datastruct.GetRateRequestParam;
import com.dalvator.car.userclient.datastruct.RateDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolDetailDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolDetailRequestParam;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyBranchList;
import com.dalvator.car.userclient.interfaces.INotifyCoachList;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.interfaces.INotifySchoolDetail;
import com.dalvator.car.userclient.task.BranchListTask;
import com.dalvator.car.userclient.task.CoachListTask;
import com.dalvator.car.userclient.task.GetRateTask;
import com.dalvator.car.userclient.task.SchoolDetailTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.TagsLinearLayoutView;
import com.dalvator.car.userclient.ui.WrapContentGridView;
import com.dalvator.car.userclient.ui.WrapContentListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchoolDetailActivity extends BaseActivity {
    private static String TAG = "SchoolDetailActivity";
    /**
     * 驾校ID
     */
    private long lSchoolId;
    /**
     * Name from the intent, shown in the title bar until setTextData overwrites that title with
     * the name from the detail response.
     */
    private String strName;
    /**
     * 评价标签
     */
    private TagsLinearLayoutView tagView;
    /**
     * Replaced by a new adapter on each successful coach response.
     */
    private CoachGridAdapter adapter;
    private ImageView imgCollect;
    /**
     * Rebuilt on every favourite tap from the current schoolDetail and score, then converted into
     * the inserted row.
     */
    private SchoolListDataStruct listItem;
    /**
     * Stays null until the detail response arrives, and the favourite click handler reads it, so
     * that icon must stay hidden until then.
     */
    private SchoolDetailDataStruct schoolDetail;
    /**
     * Keeps its default 0 until a rating response with a non-zero count arrives, so a favourite
     * saved before that stores 0.
     */
    private float score;
    private TextView tvTitle;
    private ProgressView pvBrief;
    private ProgressView pvRate;
    private TextView tvMoreBranch;
    private RelativeLayout moreBranchLayout;
    private RelativeLayout rateLayout;
    private TextView tvMoreCoach;
    private TextView tvEmptyRate;
    private LinearLayout rateOverallLayout;
    private ProgressView pvBranchList, pvCoachGrid;
    private LinearLayout coachLayout;
    /**
     * Collects coaches from every successful coach response, appended in arrival order. The grid's
     * item click looks coaches up here by grid position.
     */
    private final List<CoachListDataStruct> lCoachList = new ArrayList<CoachListDataStruct>();
    private View tagTopLine;
    /**
     * 背景图地址为空时显示的默认图
     */
    private ImageView imgDefaultBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_detail);
        // Runs first because initTitle uses strName and every request built in initContentView
        // uses lSchoolId.
        getIntentData();
        initTitle();
        initContentView();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // A missing extra yields -1, so starting this screen without an id throws the exception
        // below during onCreate.
        lSchoolId = intent.getLongExtra("school_detail_extra_id", -1);
        strName = intent.getStringExtra("school_detail_extra_name");
        if (lSchoolId < 0) {
            throw new IllegalArgumentException("illegal_para_exception");
        }
    }

    private void initTitle() {
        TitleUtils titleUtils = new TitleUtils(this);
        titleUtils.showTitle(true);
        titleUtils.hideAll();
        titleUtils.showLeftImage(true);
        titleUtils.showCenterText(true);
        titleUtils.showRightImage(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setCenterText(strName);
        titleUtils.setOnClickBack();
        // Both views are looked up here so that setCollectInfo and the coach listener can use the
        // fields later.
        coachLayout = (LinearLayout) findViewById(R.id.activity_school_detail_coach_layout);
        imgCollect = (ImageView) findViewById(R.id.car_title_right_img);
        // Kept hidden until setCollectInfo runs after a successful detail response.
        imgCollect.setVisibility(View.GONE);
    }

    private void setCollectInfo() {
        imgCollect.setVisibility(View.VISIBLE);
        //若本地保存了該驾校收藏信息，则为红心显示
        if (CarApplication.schoolCollectMap.get(lSchoolId + "") != null) {
            // The tag holds a Boolean that the click handler reads back, and the map key is the id
            // as a string, for example 42 becomes "42".
            imgCollect.setTag(R.id.school_collected_tag, true);
            imgCollect.setImageResource(R.drawable.school_detail_nav_collect1);
        } else {
            imgCollect.setTag(R.id.school_collected_tag, false);
            imgCollect.setImageResource(R.drawable.school_detail_nav_collect);
        }

        imgCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCollected = (boolean) imgCollect.getTag(R.id.school_collected_tag);
                // Built before the branch is chosen, so it is created even when the tap removes
                // the favourite.
                listItem = new SchoolListDataStruct(lSchoolId, schoolDetail.strName, schoolDetail.strAddress,
                        schoolDetail.dLongitude, schoolDetail.dLatitude, schoolDetail.iCoachAmount,
                        schoolDetail.iCarAmount, schoolDetail.dPassRate, schoolDetail.strLogo, 1, schoolDetail.strName,
                        MathUtils.getDistanceString(schoolDetail.dLatitude, schoolDetail.dLongitude),
                        schoolDetail.iPrice, score);
                try {
                    // Database and map are updated together, so the next time this screen opens
                    // the lookup above finds the same state.
                    if (isCollected) {
                        CarApplication.dbManager.deleteById("school_collection_table", lSchoolId);
                        imgCollect.setTag(R.id.school_collected_tag, false);
                        imgCollect.setImageResource(R.drawable.school_detail_nav_collect);
                        CarApplication.schoolCollectMap.remove(lSchoolId + "");
                    } else {
                        CarApplication.dbManager.insert("school_collection_table", listItem.convertData());
                        imgCollect.setTag(R.id.school_collected_tag, true);
                        imgCollect.setImageResource(R.drawable.school_detail_nav_collect1);
                        CarApplication.schoolCollectMap.put(lSchoolId + "", true);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initContentView() {
        pvBrief = (ProgressView) findViewById(R.id.activity_school_detail_brief_pv);
        pvRate = (ProgressView) findViewById(R.id.activity_school_detail_rate_pv);
        pvBranchList = (ProgressView) findViewById(R.id.activity_school_detail_pg_list);
        pvCoachGrid = (ProgressView) findViewById(R.id.activity_school_detail_pg_grid);
        tvMoreBranch = (TextView) findViewById(R.id.activity_school_detail_more_sites_tv);
        moreBranchLayout = (RelativeLayout) findViewById(R.id.school_detail_more_sites);
        tvMoreCoach = (TextView) findViewById(R.id.activity_school_detail_more_coach_tv);
        tvEmptyRate = (TextView) findViewById(R.id.school_detail_rate_empty_tv);
        rateLayout = (RelativeLayout) findViewById(R.id.activity_school_detail_rate_info);
        tagView = (TagsLinearLayoutView) findViewById(R.id.activity_school_detail_tags);
        tagTopLine = findViewById(R.id.school_detail_tags_top_line);
        rateOverallLayout = (LinearLayout) findViewById(R.id.activity_school_detail_rate_layout);
        // The center text view is searched inside the title bar layout so that setTextData can
        // replace the intent name with the server name.
        tvTitle = (TextView) findViewById(R.id.main_index_title).findViewById(R.id.car_title_center_text);
        // The "more" links stay hidden until a list response holds enough entries to show them.
        moreBranchLayout.setVisibility(View.GONE);
        tvMoreCoach.setVisibility(View.GONE);
        // The four sections load separately, and each one's result is handled only by its own
        // listener.
        setSchoolBriefInfo();
        setRateInfo();
        setBranchListInfo();
        setCoachGridInfo();
    }

    private void setRateInfo() {
        pvRate.setVisibility(View.VISIBLE);
        pvRate.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                getRateData();
            }
        });
        getRateData();
    }

    private void getRateData() {
        // The request names the target type "SCHOOL" together with the school id.
        GetRateTask getRateTask = new GetRateTask(getRateListener, new GetRateRequestParam("SCHOOL", lSchoolId));
        getRateTask.execute();
    }
    private INotifyCommon getRateListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object data, int resultCode) {
            // The rating task reports success only as 1. Any other code shows the rating progress
            // view's retry text and hands the data to a toast.
            if (Constants.TASK_SUCCESS == resultCode) {
                if (pvRate.isShowing()) {
                    pvRate.loadSuccess();
                }
                RateDataStruct rateInfo = (RateDataStruct) data;
                // Because && binds tighter than ||, this reads as null, or no tags and a zero
                // count; with no tags and a count of 5, the else branch shows the rating and hides
                // the tags.
                if (rateInfo == null || rateInfo.lTags.size() == 0 && rateInfo.iCount == 0) {
                    rateOverallLayout.setClickable(false);
                    tvEmptyRate.setVisibility(View.VISIBLE);
                    rateLayout.setVisibility(View.GONE);
                    tagTopLine.setVisibility(View.GONE);
                    tagView.setVisibility(View.GONE);
                } else if (rateInfo != null) {
                    tvEmptyRate.setVisibility(View.GONE);
                    rateOverallLayout.setVisibility(View.VISIBLE);
                    rateOverallLayout.setClickable(true);
                    if (rateInfo.iCount != 0) {
                        rateLayout.setVisibility(View.VISIBLE);
                        // Saved so that a favourite record built later carries this score.
                        score = (float) rateInfo.dScore;
                        setRatingBar((float) rateInfo.dScore, rateInfo.iCount);
                    } else {
                        rateLayout.setVisibility(View.GONE);
                    }
                    if (rateInfo.lTags.size() != 0) {
                        // Looks up the same view id that initContentView already assigned to
                        // tagView.
                        tagView = (TagsLinearLayoutView) findViewById(R.id.activity_school_detail_tags);
                        tagView.setVisibility(View.VISIBLE);
                        tagTopLine.setVisibility(View.VISIBLE);
                        tagView.setData(rateInfo.lTags);
                    }else {
                        tagView.setVisibility(View.GONE);
                        tagTopLine.setVisibility(View.GONE);
                    }
                    setRateInfoClick();
                }
            } else {
                // Any result code other than TASK_SUCCESS takes this branch.
                pvRate.loadError();
                ToastUtils.showRetInfo(mContext, data);
            }
        }

        // The map-based callback does nothing in this screen.
        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {

        }
    };

    /**
     * 为评价部分添加监听器
     */
    private void setRateInfoClick() {
        // Opens the rating list for the same school, using the same extra key this screen reads.
        rateOverallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchoolDetailActivity.this, SchoolRateActivity.class);
                intent.putExtra("school_detail_extra_id", lSchoolId);
                startActivity(intent);
            }
        });
    }

    private void setSchoolBriefInfo() {
        // Retry simply reissues the detail request, and the listener below handles the new result
        // the same way.
        pvBrief.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadSchoolDetail();
            }
        });
        loadSchoolDetail();
    }

    private void loadSchoolDetail() {
        SchoolDetailTask task = new SchoolDetailTask(schoolDetailListener);
        // Only the school id is sent, and the result comes back through schoolDetailListener.
        task.execute(new SchoolDetailRequestParam(lSchoolId));
    }

    /**
     * 驾校详情Listener
     */
    INotifySchoolDetail schoolDetailListener = new INotifySchoolDetail() {
        public void NotifyChange(SchoolDetailDataStruct schoolDetail, int retCode) {
            // A null detail is treated as a failure even when the code is not TASK_FAIL.
            if (retCode == Constants.TASK_FAIL || schoolDetail == null) {
                if (pvBrief.isShowing()) {
                    pvBrief.loadError();
                }
            } else {
                if (pvBrief.isShowing()) {
                    pvBrief.loadSuccess();
                }
                // The order matters: setDetailView stores schoolDetail before setCollectInfo shows
                // the icon whose click handler reads it.
                setDetailView(schoolDetail);
                setCollectInfo();
            }
        }
    };

    private void setDetailView(SchoolDetailDataStruct schoolDetail) {
        this.schoolDetail = schoolDetail;
        LinearLayout dataLayout = (LinearLayout) findViewById(R.id.activity_school_detail_data);
        dataLayout.setVisibility(View.VISIBLE);
        setLogo(schoolDetail.strLogo, schoolDetail.strImage);
        setTextData(schoolDetail);
        // Attaches the rating click here as well as in the rating listener.
        setRateInfoClick();
    }
    /**
     * 设置驾校logo和底部背景图
     */
    private void setLogo(String strLogo, String strBanner) {
        ImageView imgBanner = (ImageView) findViewById(R.id.activity_school_detail_banner_img);
        imgDefaultBanner = (ImageView) findViewById(R.id.activity_school_detail_banner_default);
        // With no usable banner address, the real banner is hidden and the default image is shown
        // in its place.
        if (MathUtils.isStringLegal(strBanner)) {
            imgBanner.setVisibility(View.VISIBLE);
            UiUtils.setImageSrc(strBanner, R.drawable.global_default_img_icon, imgBanner);
        } else {
            imgBanner.setVisibility(View.GONE);
            imgDefaultBanner.setVisibility(View.VISIBLE);
        }

        ImageView imgLogo = (ImageView) findViewById(R.id.activity_school_detail_logo_img);
        // The logo is loaded with the same placeholder drawable whether or not its address passes
        // the check.
        UiUtils.setImageSrc(strLogo, R.drawable.global_default_img_icon, imgLogo);
    }

    private String getPassRate(double passRate) {
        // A rate of exactly 0 shows the placeholder "暂无数据" ("no data yet"). Any other value is
        // formatted by MathUtils.convertFormat.
        return passRate == 0 ? "暂无数据" : MathUtils.convertFormat(passRate);
    }

    private void setTextData(final SchoolDetailDataStruct schoolDetail) {
        tvTitle.setText(schoolDetail.strName);
        setText(R.id.activity_school_detail_top_fee_tv,getPrice(schoolDetail.iPrice));
        setText(R.id.activity_school_detail_coach_num_tv, schoolDetail.iCoachAmount + "");
        TextView tvPassRate = (TextView) findViewById(R.id.activity_school_detail_pass_rate_num_tv);
        tvPassRate.setText(getPassRate(schoolDetail.dPassRate));
        setText(R.id.activity_school_detail_student_num_tv, schoolDetail.lStudentAmountCurrent + "");
        final ImageView imgPull = (ImageView) findViewById(R.id.activity_school_detail_pull_img);
        // A false tag means collapsed; each tap flips the tag, the arrow image and the visibility
        // of the extra block.
        imgPull.setTag(false);
        imgPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout moreLayout = (LinearLayout) findViewById(R.id.activity_school_detail_global_more);
                if ((boolean) (imgPull.getTag())) {
                    imgPull.setTag(false);
                    imgPull.setImageResource(R.drawable.school_detail_data_pull_img_down);
                    moreLayout.setVisibility(View.GONE);
                } else {
                    imgPull.setTag(true);
                    imgPull.setImageResource(R.drawable.school_detail_data_pull_img_up);
                    moreLayout.setVisibility(View.VISIBLE);
                    // These two figures are filled in only when the block expands, using the
                    // schoolDetail captured by this call.
                    setText(R.id.activity_school_detail_car_amount_tv, schoolDetail.iCarAmount + "");
                    setText(R.id.activity_school_detail_student_total_tv, schoolDetail.lStudentAmountTotal + "");
                }
            }
        });

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.activity_school_detail_ad);
        // The ad row stays visible only when the image, title and URL all pass
        // MathUtils.isStringLegal; otherwise the whole row is hidden.
        if(MathUtils.isStringLegal(schoolDetail.strAdsImage) && MathUtils.isStringLegal(schoolDetail.strAdsTitle)
                && MathUtils.isStringLegal(schoolDetail.strAdsUrl)){
            TextView tvAdTitle = (TextView) findViewById(R.id.school_detail_ad_title_tv);
            tvAdTitle.setText(schoolDetail.strAdsTitle);
            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = schoolDetail.strAdsUrl;
                    // ACTION_VIEW with the parsed URL lets the system pick an app to open the ad
                    // link.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }else{
            adLayout.setVisibility(View.GONE);
        }
    }

    private String getPrice(int price){
        // A price of 0 shows the placeholder "暂无报价" ("no quote yet"); 3500 gives "¥3500".
        return price == 0 ? "暂无报价" : "¥" + price;
    }

    private void setRatingBar(float score, int count) {
        RatingBar ratingBar = (RatingBar) findViewById(R.id.activity_school_detail_rating);
        TextView tvScore = (TextView) findViewById(R.id.activity_school_detail_rating_score_tv);
        TextView tvCount = (TextView) findViewById(R.id.activity_school_detail_rating_people_num_tv);
        ratingBar.setRating(score);
        // One decimal in the default locale, so 3.86 shows as "3.9分" followed by a text such as
        // "12人评价".
        tvScore.setText(String.format("%.1f", score) + "分");
        tvCount.setText(count + "人评价");
    }

    private void setText(int id, String text) {
        // The id must belong to a TextView in this layout, or the cast fails.
        TextView tvView = (TextView) findViewById(id);
        tvView.setText(text);

    }
    private void setBranchListInfo() {
        pvBranchList.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadBranchList();
            }
        });
        loadBranchList();
    }

    private void loadBranchList() {
        // Retry creates a new task each time, and results go to BranchListListener.
        BranchListTask task = new BranchListTask(BranchListListener);
        task.execute(new BranchListRequestParam(lSchoolId));
    }

    /**
     * 报名点信息Listener
     */
    INotifyBranchList BranchListListener = new INotifyBranchList() {
        @Override
        public void NotifyChange(Object retData, int retCode) {
            // The cast happens before the result code is checked; only TASK_FAIL counts as
            // failure, so any other code takes the success path.
            List<BranchListDataStruct> lBranchInfo = (List<BranchListDataStruct>) retData;
            if (retCode == Constants.TASK_FAIL) {
                if (pvBranchList.isShowing()) {
                    pvBranchList.loadError();
                }
            } else {
                if (pvBranchList.isShowing()) {
                    pvBranchList.loadSuccess();
                }
                LinearLayout branchInfoLayout = (LinearLayout) findViewById(R.id.activity_school_detail_branch_info);
                // An empty or null list hides the whole branch section instead of showing an empty
                // list.
                if (lBranchInfo == null || lBranchInfo.size() == 0 ) {
                    branchInfoLayout.setVisibility(View.GONE);
                } else {
                    branchInfoLayout.setVisibility(View.VISIBLE);
                    WrapContentListView lvBranchListView = (WrapContentListView) findViewById(R.id.activity_school_detail_registration_sites_lv);
                    lvBranchListView.setVisibility(View.VISIBLE);
                    BranchListAdapter adapter = new BranchListAdapter(SchoolDetailActivity.this, lBranchInfo);
                    lvBranchListView.setAdapter(adapter);

                    // Fewer than 3 branches hides the link; with 5 branches the link reads
                    // "查看全部5家报名点的信息" and opens BranchListActivity.
                    if (lBranchInfo.size() < 3) {
                        moreBranchLayout.setVisibility(View.GONE);
                    } else {
                        moreBranchLayout.setVisibility(View.VISIBLE);
                        tvMoreBranch.setText("查看全部" + lBranchInfo.size() + "家报名点的信息");
                        moreBranchLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(SchoolDetailActivity.this, BranchListActivity.class);
                                intent.putExtra("school_detail_extra_id", lSchoolId);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        }

    };

    private void setCoachGridInfo() {
        pvCoachGrid.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
            @Override
            public void onRetry() {
                loadCoachGrid();
            }
        });
        loadCoachGrid();
    }

    private void loadCoachGrid() {
        CoachListTask task = new CoachListTask(CoachGridListener);
        // Asks for the first page, starting at offset 0, with up to
        // Constants.COACH_LIST_REQUEST_LIMIT coaches.
        task.execute(new CoachListRequestParam(0, Constants.COACH_LIST_REQUEST_LIMIT, lSchoolId));
    }

    INotifyCoachList CoachGridListener = new INotifyCoachList() {
        @Override
        public void NotifyChange(List<CoachListDataStruct> lCoachInfo, int retCode) {
            // Unlike the branch listener, any code other than TASK_SUCCESS counts as failure here.
            if (retCode != Constants.TASK_SUCCESS) {
                Log.d(TAG, "get coach info failed!");
                if (pvCoachGrid.isShowing()) {
                    pvCoachGrid.loadError();
                    tvMoreCoach.setVisibility(View.GONE);
                }
                // A 401 code replaces the error text with "未登录，无法获取教练信息" (not logged in, so coach
                // info is unavailable), even if the progress view is not showing.
                if (401 == retCode) {
                    pvCoachGrid.setErrorInfo("未登录，无法获取教练信息");
                }
            } else {
                if (pvCoachGrid.isShowing()) {
                    pvCoachGrid.loadSuccess();
                }
                if (lCoachInfo == null || lCoachInfo.size() == 0) {
                    coachLayout.setVisibility(View.GONE);
                    // A success without a list goes on as an empty one.
                    lCoachInfo = new ArrayList<CoachListDataStruct>();
                } else {
                    coachLayout.setVisibility(View.VISIBLE);
                }
                // Appended rather than replaced, so lCoachList keeps coaches from earlier
                // successful responses.
                lCoachList.addAll(lCoachInfo);
                WrapContentGridView gvCoachGridView = (WrapContentGridView) findViewById(R.id.activity_school_detail_coach_list_gv);
                gvCoachGridView.setVisibility(View.VISIBLE);
                // The adapter shows only this response's list, while item clicks look up
                // lCoachList.
                adapter = new CoachGridAdapter(SchoolDetailActivity.this, lCoachInfo);
                gvCoachGridView.setAdapter(adapter);
                gvCoachGridView.setOnItemClickListener(onItemClickListener);
                // The link to the full coach list appears only when the response holds 7 or more
                // coaches.
                if (lCoachInfo.size() < 7) {
                    tvMoreCoach.setVisibility(View.GONE);
                } else {
                    tvMoreCoach.setVisibility(View.VISIBLE);
                    tvMoreCoach.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SchoolDetailActivity.this, CoachListActivity.class);
                            intent.putExtra("school_detail_extra_id", lSchoolId);
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(SchoolDetailActivity.this, CoachDetailActivity.class);
            // The grid position is used as an index into lCoachList to pass the coach's id and uid
            // to CoachDetailActivity.
            intent.putExtra("coach_detail_extra_id", lCoachList.get(position).lId);
            intent.putExtra("coach_detail_extra_uid", lCoachList.get(position).lUid);
            startActivity(intent);
        }
    };
}
