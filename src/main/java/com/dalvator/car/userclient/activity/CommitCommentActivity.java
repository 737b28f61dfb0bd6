/*
 * Lets the user rate and comment on a coach, a driving school or a lesson order, with the target
 * chosen by the "comment_extra_type" intent extra. Tags are collected in lstTags, either picked
 * from the preset options for that type or typed in, and are shown in one TagsLinearLayoutView
 * while the other shows the options. Tapping the title's right text after a rating has been set
 * swaps it for a spinning loader and starts the matching comment task. taskListener then restores
 * the title and, on success, returns RESULT_OK and closes the screen.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.CoachCommentDataStruct;
import com.dalvator.car.userclient.datastruct.OrderCommentDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolCommentDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.CoachCommentTask;
import com.dalvator.car.userclient.task.OrderCommentTask;
import com.dalvator.car.userclient.task.SchoolCommentTask;
import com.dalvator.car.userclient.ui.TagsLinearLayoutView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 提交评论界面
 * 
 */
public class CommitCommentActivity extends BaseActivity {
	/**
	 * 日志标志
	 */
	private static final String TAG = "CommitCommentActivity";
	/**
	 * 标签列表
	 */
	private List<String> lstTags = new ArrayList<String>();
	/**
	 * 选择标签的选项列表
	 */
	private List<String> lstSelection = new ArrayList<String>();
	/**
	 * 自定义标签输入框
	 */
	private EditText etCommentTag;
	/**
	 * 展示标签的LinearLayout
	 */
	private TagsLinearLayoutView tagsLinearLayoutView;
	/**
	 * 标签选项
	 */
	private TagsLinearLayoutView tagSelectionsView;
	/**
	 * 评论类型
	 */
	private int iCommentType;
	/**
	 * 星级评定
	 */
	private RatingBar ratingBar;
	/**
	 * 是否已评定
	 */
	private boolean bScored = false;

	/**
	 * 当前输入的自定义标签
	 */
	private String strEditTag;
	/**
	 * 是否按了删除件
	 */
	private boolean keyDel = false;
	/**
	 * 进度条
	 */
	private ImageView imgProgress;
	/**
	 * loading动画
	 */
	private Animation loadAnim;
	/**
	 * 提交评论按钮
	 */
	private TextView tvRight;
	/**
	 * 订单id
	 */
	private long lOrderId;

	/**
	 * 添加自定义标签的listener,当前的标签大于10个字时，将截取前10个字
	 */
	private View.OnClickListener addEditTagListener = new View.OnClickListener() {

		// Duplicates are checked against the cut-down form, so a 12-character entry is compared by
		// its first 10 characters. A duplicate is dropped silently and stays in the input box.
		@Override
		public void onClick(View v) {
			strEditTag = etCommentTag.getText().toString();
			if (MathUtils.isStringLegal(strEditTag)) {
				if (!lstTags.contains(strEditTag.length() > 10 ? strEditTag.substring(0, 10) : strEditTag)) {
					// lstTags always ends with the blank placeholder added in initContentView, so
					// a size below 9 means at most 8 real tags, and inserting at size() - 1 keeps
					// the placeholder last.
					if (lstTags.size() < 9) {
						if (strEditTag.length() > 10) {
							strEditTag = strEditTag.substring(0, 10);
						}
						lstTags.add(lstTags.size() - 1, strEditTag);
						tagsLinearLayoutView.updateData(lstTags);
						// The input is cleared only once a tag has actually been added.
						etCommentTag.setText("");
					} else {
						Toast.makeText(mContext, "最多只能添加8个标签", Toast.LENGTH_SHORT)
								.show();
						Log.i(TAG, "标签个数已经达到8个，不能继续添加了.");
					}
				}
			} else {
				etCommentTag.setError("请输入有效的字符串");
			}
		}
	};

	/**
	 * 选择选项的标签的事件监听器
	 */
	private View.OnClickListener tagSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The index comes from the view tag R.id.comment_tag_index and is looked up in
			// lstSelection. A preset that was already chosen is ignored, and the same 8-tag limit
			// as for typed tags applies.
			int iTagPosition = (Integer) v.getTag(R.id.comment_tag_index);
			String strLabelInfo = lstSelection.get(iTagPosition);
			if (!lstTags.contains(strLabelInfo)) {
				if (lstTags.size() < 9) {
					lstTags.add(lstTags.size() - 1, strLabelInfo);
					tagsLinearLayoutView.updateData(lstTags);
				} else {
					Toast.makeText(mContext, "最多只能添加8个标签", Toast.LENGTH_SHORT)
							.show();
					Log.i(TAG, "标签个数已经达到8个，不能继续添加了.");
				}
			}
		}
	};

	/**
	 * 删除标签事件监听器
	 */
	private View.OnClickListener deleteTagListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int iTagPosition = (Integer) v.getTag(R.id.comment_tag_index);
			// The last item is the blank placeholder, so clicking it removes nothing.
			if (iTagPosition == lstTags.size() - 1)
				return;
			lstTags.remove(iTagPosition);
			tagsLinearLayoutView.updateData(lstTags);
		}
	};

	/**
	 * 提交评论事件任务监听器
	 */
	private INotifyCommon taskListener = new INotifyCommon() {

		@Override
		public void notifyChange(Map<String, Object> mData, int resultCode) {
		}

		@Override
		public void notifyChange(Object data, int resultCode) {
			// This runs on failure as well as on success, so the loader always gives way to the
			// submit text again.
			imgProgress.setVisibility(View.GONE);
			imgProgress.clearAnimation();
			tvRight.setVisibility(View.VISIBLE);
			if (Constants.TASK_SUCCESS == resultCode) {
				Log.i(TAG, "提交评论成功");
				Toast.makeText(CommitCommentActivity.this, "评论成功",
						Toast.LENGTH_SHORT).show();
				// Only order comments broadcast BROAD_RATE_ORDER.
				if (iCommentType == Constants.COMMENT_TYPE_ORDER) {
					// 如果是评价订单，操作了之后要通知评价到订单列表
					Intent intent = new Intent(Constants.BROAD_RATE_ORDER);
					// 发送广播
					sendBroadcast(intent);
				}

				setResult(RESULT_OK);
				finish();
				// After finish(), the exit animation is applied to whichever activity AppManager
				// reports as current.
				CarApplication.animExitRightToLeft(AppManager.getAppManager()
						.currentActivity());
			} else {
				// On failure, the task's data is handed to ToastUtils to report.
				ToastUtils.showRetInfo(CommitCommentActivity.this, data);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commit_comment);

		// initData must run before initTitle, because getTitleText reads iCommentType. It must
		// also run before initContentView, which configures the tag views that initData looks up.
		initAnim();
		initData();
		initTitle();
		initContentView();

	}

	/**
	 * 初始化loading动画
	 */
	private void initAnim() {
		loadAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		loadAnim.setInterpolator(lin);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		tagSelectionsView = (TagsLinearLayoutView) findViewById(R.id.activity_commit_comment_select);
		tagsLinearLayoutView = (TagsLinearLayoutView) findViewById(R.id.activity_commit_comment_tags);
		// 获取订单id,如果是对订单进行评价的话会用到
		lOrderId = getIntent().getLongExtra("comment_extra_orderid", -1);
		// 设置选择项列表
		iCommentType = getIntent().getIntExtra("comment_extra_type", -1);
		// A missing type (default -1) or any unknown type throws, so the screen cannot open
		// without one of the three comment types.
		switch (iCommentType) {
		// 对教练评价
		case Constants.COMMENT_TYPE_COACH:
			// lstSelection now refers to the list held by CarApplication rather than its own empty
			// list.
			lstSelection = CarApplication.lCoachTags;
			break;
		// 对驾校评价
		case Constants.COMMENT_TYPE_SCHOOL:
			lstSelection = CarApplication.lSchoolTags;
			break;
		// 对课程订单评价
		case Constants.COMMENT_TYPE_ORDER:
			lstSelection = CarApplication.lOrderTags;
			break;
		default:
			throw new IllegalArgumentException(
					"illegal_argment_exception");
		}

	}

	/**
	 * 初始化头部、星级评定等内容
	 */
	private void initTitle() {
		TitleUtils titleUtils = new TitleUtils(this);
		titleUtils.showTitle(true);
		titleUtils.hideAll();
		titleUtils.showLeftImage(true);
		titleUtils.showCenterText(true);
		titleUtils.showRightText(true);
		// 头部返回事件
		titleUtils.setOnClickBack();
		titleUtils.setLeftImageSrc(R.drawable.back_icon);

		titleUtils.setRightText("发表");
		titleUtils.setCenterText(getTitleText());

		ratingBar = (RatingBar) findViewById(R.id.activity_commit_comment_Rating);
		// loading动画
		imgProgress = (ImageView) findViewById(R.id.car_title_right_img);
		imgProgress.setImageResource(R.drawable.loading);
		imgProgress.setVisibility(View.GONE);
		// 提交评论按钮
		tvRight = (TextView) findViewById(R.id.car_title_right_text);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// bScored is set only by the rating listener below, so the user must change the
				// rating at least once before submitting.
				if (!bScored) {
					Toast.makeText(mContext, "请评分", Toast.LENGTH_SHORT).show();
				} else {
					imgProgress.setVisibility(View.VISIBLE);
					imgProgress.startAnimation(loadAnim);
					// Hiding the submit text blocks a second submission until taskListener shows
					// it again.
					tvRight.setVisibility(View.GONE);
					float score = ratingBar.getRating();

					// The tags sent are the displayed list minus its last entry, the placeholder.
					// A list of size 1 or 0 yields no tags.
					EditText etContent = (EditText) findViewById(R.id.activity_commit_comment_content_et);
					// 评论内容
					String strContent = etContent.getText().toString();
					// 获取标签内容
					List<String> lData = tagsLinearLayoutView.getDataList();
					// 去掉多余的标签" "
					List<String> lTags = lData.subList(0, lData.size() > 1 ? lData.size() - 1 : 0);
					// 按照评论类型进行评论
					switch (iCommentType) {
					// 评论教练
					case Constants.COMMENT_TYPE_COACH:
						// Only the coach comment also carries the exam status from the cached user
						// profile.
						CoachCommentDataStruct coachData = new CoachCommentDataStruct(
								score, strContent, lTags,
								CarApplication.userProfileInfo.iExamStatus);
						CoachCommentTask coachCommentTask = new CoachCommentTask(
								taskListener, coachData);
						coachCommentTask.execute();
						break;
					// 评论驾校
					case Constants.COMMENT_TYPE_SCHOOL:
						SchoolCommentDataStruct schoolData = new SchoolCommentDataStruct(
								score, strContent, lTags);
						SchoolCommentTask schoolCommentTask = new SchoolCommentTask(
								taskListener, schoolData);
						schoolCommentTask.execute();
						break;
					// 评论课程订单
					case Constants.COMMENT_TYPE_ORDER:
						// The order id comes from the intent and is -1 when no extra was given.
						OrderCommentDataStruct orderData = new OrderCommentDataStruct(
								lOrderId, score, strContent, lTags);
						OrderCommentTask orderCommentTask = new OrderCommentTask(
								taskListener, orderData);
						orderCommentTask.execute();
						break;

					// initData has already rejected every other type, so nothing is sent here.
					default:
						break;
					}

				}
			}
		});

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Any rating change counts, whatever fromUser says.
				bScored = true;
			}
		});
	}

	/**
	 * 初始化布局内容
	 */
	private void initContentView() {
		// 初始化标签选项
		tagSelectionsView.setItemBackground(R.color.car_white);
		tagSelectionsView.setTextColor(getResources().getColor(R.color.car_gray));
		tagSelectionsView.setData(lstSelection);
		tagSelectionsView.setItemClickListener(tagSelectListener);

		// 初始化标签列表
		tagsLinearLayoutView.setDeletable(true);
		tagsLinearLayoutView
				.setItemBackground(R.drawable.car_comment_round_corner_bg);
		tagsLinearLayoutView.setItemClickListener(deleteTagListener);
		// This blank entry is a permanent placeholder kept as the last element of lstTags. The
		// add, delete and submit code all rely on its position.
		lstTags.add("         ");
		tagsLinearLayoutView.setData(lstTags);

		etCommentTag = (EditText) findViewById(R.id.activity_commit_comment_et);
		// 初始不显示软件盘
		UiUtils.hideKeyboard(etCommentTag);

		TextView tvCommitTag = (TextView) findViewById(R.id.activity_commit_comment_commit_tag_tv);

		tvCommitTag.setOnClickListener(addEditTagListener);
	}

	/**
	 * 获取头部标题内容
	 * 
	 * @return 头部标题内容
	 */
	private String getTitleText() {
		String strCenterText;
		// The title covers the same three types as initData and throws for anything else.
		switch (iCommentType) {
		case Constants.COMMENT_TYPE_COACH:
			strCenterText = "评价教练";
			break;
		case Constants.COMMENT_TYPE_SCHOOL:
			strCenterText = "评价驾校";
			break;
		case Constants.COMMENT_TYPE_ORDER:
			strCenterText = "评价订单";
			break;
		default:
			throw new IllegalArgumentException(
					"illegal_argment_exception");
		}
		return strCenterText;
	}

}
