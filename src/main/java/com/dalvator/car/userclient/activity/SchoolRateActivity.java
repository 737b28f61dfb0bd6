/*
 * Shows the ratings of one school, found by the id passed in the intent: an average score with its
 * rating count, a set of tags, and a list of comments. initContentView starts two separate
 * requests, GetRateTask and RateDetailTask, and each has its own ProgressView whose retry reissues
 * the same request. Each listener switches between an empty-state text and its content views.
 */
package com.dalvator.car.userclient.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.CommentListAdapter;
import com.dalvator.car.userclient.datastruct.GetRateRequestParam;
import com.dalvator.car.userclient.datastruct.RateDataStruct;
import com.dalvator.car.userclient.datastruct.RateDetailDataStruct;
import com.dalvator.car.userclient.datastruct.RateDetailRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.GetRateTask;
import com.dalvator.car.userclient.task.RateDetailTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.ui.TagsLinearLayoutView;
import com.dalvator.car.userclient.ui.WrapContentListView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.ToastUtils;

import java.util.List;
import java.util.Map;

public class SchoolRateActivity extends BaseActivity {

	private static final String TAG = "SchoolRateActivity";

	/**
	 * Read with a default of -1, which is sent unchanged when the extra is missing.
	 */
	private long lId;
	/**
	 * Never reassigned here, so every comment request, retries included, uses offset 0.
	 */
	private int iOffset = 0;
	
	// 满意度详情
	private TextView tvRateEmpty;
	private LinearLayout rateLayout;
	private ProgressView pvRate;
	private TagsLinearLayoutView tagView;

	// 评论详情
	private TextView tvCommentEmpty;
	private ProgressView pvComment;	
	private LinearLayout commentLayout;
	
	/**
	 * Divider shown and hidden together with tagView.
	 */
	private View tagTopLine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_rate_detail);
		initTitle();
		lId = getIntent().getLongExtra("school_detail_extra_id", -1);
		initContentView();
	}
	
	private void initTitle() {
		TitleUtils ttUtils = new TitleUtils(this);
		ttUtils.hideAll();
		ttUtils.showCenterText(true);
		ttUtils.showLeftImage(true);
		ttUtils.setLeftImageSrc(R.drawable.back_icon);
		ttUtils.setOnClickBack();
		ttUtils.setCenterText("驾校评价详情");
	}
	
	private void initContentView() {
		pvRate = (ProgressView) findViewById(R.id.coach_detail_rate_pv);
		pvComment = (ProgressView) findViewById(R.id.coach_detail_comment_pv);
		rateLayout = (LinearLayout) findViewById(R.id.coach_detail_rate_layout);
		tagView = (TagsLinearLayoutView) findViewById(R.id.school_rate_detail_tags);
		tagTopLine = findViewById(R.id.school_rate_detail_tag_top_line);
		commentLayout = (LinearLayout) findViewById(R.id.coach_detail_comment_layout);
		tvRateEmpty = (TextView) findViewById(R.id.coach_detail_rate_empty_tv);
		tvCommentEmpty = (TextView) findViewById(R.id.coach_detail_comment_empty_tv);
		// 加载失败时点击重试
		pvRate.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
			@Override
			public void onRetry() {
				loadRateInfo();
			}
		});
		// The retry listener is attached before the first load, so a failure on the first attempt
		// can already be retried.
		loadRateInfo();
		
		pvComment.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
			@Override
			public void onRetry() {
				loadRateDetail();
			}
		});
		loadRateDetail();
	}
	
	private void loadRateInfo() {
		// "SCHOOL" marks the kind of target whose rating is fetched for lId.
		GetRateTask rateTask = new GetRateTask(getRateListener,new GetRateRequestParam("SCHOOL",lId));
		rateTask.execute();
	}

	private INotifyCommon getRateListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int result) {
			if(Constants.TASK_SUCCESS==result){
				if(pvRate.isShowing())
					pvRate.loadSuccess();
				RateDataStruct sInfo = (RateDataStruct)data;
				// Treated as empty when there is no result or when there are neither tags nor
				// ratings; all three content parts are then hidden.
				if(sInfo == null || (sInfo.lTags.size()==0 && sInfo.iCount == 0)){
					tvRateEmpty.setVisibility(View.VISIBLE);
					rateLayout.setVisibility(View.GONE);
					tagTopLine.setVisibility(View.GONE);
					tagView.setVisibility(View.GONE);
				}else{
					if(sInfo != null){
						tvRateEmpty.setVisibility(View.GONE);
						// Score and tags are handled separately: for example, iCount 5 with no
						// tags shows the score block and leaves the tag views as they were.
						if(sInfo.iCount != 0){
							rateLayout.setVisibility(View.VISIBLE);
							setRatingBar((float) sInfo.dScore,sInfo.iCount);
						}
						if(sInfo.lTags.size() !=0){
							tagTopLine.setVisibility(View.VISIBLE);
							tagView.setVisibility(View.VISIBLE);
							tagView.setData(sInfo.lTags);
						}
					}
				}
			}else{
				// On failure the progress view shows its retry text. The content and empty views
				// keep their previous visibility.
				pvRate.loadError();
				ToastUtils.showRetInfo(mContext, data);
			}												
		}
		@Override
		public void notifyChange(Map<String, Object> mData, int resultCode) {
		}
	};
	
	private void loadRateDetail() {
		RateDetailTask detailTask = new RateDetailTask(rateDetailListener,new RateDetailRequestParam("SCHOOL", lId,iOffset, 100));
		detailTask.execute();
	}

	private INotifyCommon rateDetailListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int result) {
			if(Constants.TASK_SUCCESS==result){
				if(pvComment.isShowing())
					pvComment.loadSuccess();
				Log.i(TAG, "get rate detail ok!");
				List<RateDetailDataStruct> lstData = (List<RateDetailDataStruct>)data;
				if(lstData ==null || lstData.size()==0){
					tvCommentEmpty.setVisibility(View.VISIBLE);
					commentLayout.setVisibility(View.GONE);
				}else{
					tvCommentEmpty.setVisibility(View.GONE);
					commentLayout.setVisibility(View.VISIBLE);
					setCommentInfo(lstData);
				}
			}else{
				// Unlike the rating request, a failure here shows only the retry state, with no
				// toast.
				pvComment.loadError();
			}
		}

		@Override
		public void notifyChange(Map<String, Object> mData, int resultCode) {
		}
	};

	/**
	 * Looks up the views on each call; the rating bar gets the raw score while the text is rounded
	 * to one decimal, so 3.46 shows as "3.5分".
	 */
	private void setRatingBar(float fScore,int iRateCount) {
		RatingBar ratingBar = (RatingBar)findViewById(R.id.activity_coach_detail_rating);
		TextView tvScore = (TextView)findViewById(R.id.activity_coach_detail_rating_score_tv);
		TextView tvEvaluationNum = (TextView)findViewById(R.id.activity_coach_detail_rating_people_num_tv);
		ratingBar.setRating(fScore);
		tvScore.setText(String.format("%.1f", fScore)+"分");
		tvEvaluationNum.setText(iRateCount+"人评价");
	}
	
	private void setCommentInfo(List<RateDetailDataStruct> lCommentData) {
		WrapContentListView commentLV = (WrapContentListView)findViewById(R.id.activity_coach_detail_comment_lv); 
		// A new adapter is built each time, replacing any earlier list.
		commentLV.setAdapter(new CommentListAdapter(this, lCommentData));
	}

}
