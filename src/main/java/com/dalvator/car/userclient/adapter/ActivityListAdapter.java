/*
 * Binds a timeline of learning-state items to a ListView and picks one of five row layouts for
 * each item from its iType: a new-post button, a subject progress row, a start-next-subject row,
 * an activity post with photos and location, and a practice record with time and distance. getView
 * inflates a row once per type and caches its views in a ViewHolder, and setViewHolder refills
 * that holder on every call. The start-next row and openSubjectListener share
 * CarApplication.userProfileInfo.iExamStatus. Confirming the dialog runs OpenNextTask, and its
 * callback advances that status and then notifies statusChangeListener.
 */
package com.dalvator.car.userclient.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.GalleryActivity;
import com.dalvator.car.userclient.blog.activity.BlogNewActivity;
import com.dalvator.car.userclient.datastruct.LearnStateDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.interfaces.INotifyLearnStatus;
import com.dalvator.car.userclient.task.OpenNextTask;
import com.dalvator.car.userclient.ui.SectorProgressBar;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityListAdapter extends BaseAdapter {
    private final static String TAG = "ActivityListAdapter";
    /**
     * Only the reference is stored, so the caller's later edits to this list show here once the
     * list view refreshes. It must not be null, because the constructor reads its size.
     */
    private List<LearnStateDataStruct> lstData;
    private LayoutInflater inflater;
    private Activity mContext;
    /**
     * Called after openSubjectListener changes the exam status, so the owner can rebuild the rows.
     */
    private INotifyLearnStatus statusChangeListener;
    /**
     * These values also serve as the view-type indices that ListView recycles by, so they must
     * stay between 0 and MAX_TYPE_COUNT - 1.
     */
    private static final int ITEM_TYPE_POST_NEW = 0;    // 新发表按钮
    private static final int ITEM_TYPE_SUBJECT_STANDARD = 1;  // 标准科目条目
    private static final int ITEM_TYPE_START_NEXT_SUBJECT = 2;  // 开启下一科目按钮
    private static final int ITEM_TYPE_ACTIVITY = 3; // 活动
    private static final int ITEM_TYPE_PROGRESS = 4; // 练车记录
    /**
     * Must be one more than the largest ITEM_TYPE value, because ListView requires every
     * getItemViewType result to be below getViewTypeCount.
     */
    private static final int MAX_TYPE_COUNT = 5;

    public ActivityListAdapter(Activity context, List<LearnStateDataStruct> lData, INotifyLearnStatus statusChangeListener) {
        inflater = LayoutInflater.from(context);
        lstData = lData;
        Log.i(TAG, "list size:" + lstData.size());
        mContext = context;
        this.statusChangeListener = statusChangeListener;
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the item's message type to a row layout. Any other iType throws, so the list may
        // hold only these five kinds, and a given item always yields the same type.
        LearnStateDataStruct item = lstData.get(position);
        int viewType = -1;
        switch (item.iType) {
            case Constants.MESSAGE_TYPE_INFO_TITLE:  // 标准条目
                viewType = ITEM_TYPE_SUBJECT_STANDARD;
                break;
            case Constants.MESSAGE_TYPE_PROGRESS:  // 练车记录
                viewType = ITEM_TYPE_PROGRESS;
                break;
            case Constants.MESSAGE_TYPE_ACTIVITY:   // 活动
                viewType = ITEM_TYPE_ACTIVITY;
                break;
            case Constants.MESSAGE_TYPE_POST_NEW: // 新发表按钮
                viewType = ITEM_TYPE_POST_NEW;
                break;
            case Constants.MESSAGE_TYPE_START_NEXT:  // 开启下一科目
                viewType = ITEM_TYPE_START_NEXT_SUBJECT;
                break;
            default:
                throw new IllegalArgumentException("illegal_argment_exception");
        }
        return viewType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        // ListView pools recycled views by getItemViewType, so a non-null convertView always comes
        // from a row of the same type, and its tag holds the matching ViewHolder.
        if(convertView == null) {
            convertView = inflateViewByType(type);
        }
        viewHolder = (ViewHolder) convertView.getTag();
        if(type == ITEM_TYPE_START_NEXT_SUBJECT) { // 所有考试通过时不透明，否则半透明
            // For example, with iExamStatus at 2 this row is drawn at 0.5 alpha, and once the
            // status becomes -1 it is drawn at full opacity.
            convertView.setAlpha(CarApplication.userProfileInfo.iExamStatus == -1 ? 1 : 0.5f);
        }
        // Binding runs on every call, for fresh and recycled rows alike, so each value set in
        // setViewHolder is set in both branches of its condition to overwrite what the previous
        // row left.
        setViewHolder(position, viewHolder);
        return convertView;
    }

    /**
     * Inflates the layout for one row type and caches its child views in a new ViewHolder kept as
     * the view's tag. Only the fields whose views exist in that layout are filled, and the rest
     * stay null; setViewHolder relies on those nulls to decide what to bind. Because the parent
     * passed is null, root layout parameters from the XML are not applied.
     */
    private View inflateViewByType(int type) {
        View convertView;
        ViewHolder viewHolder = new ViewHolder();
        switch (type) {
            case ITEM_TYPE_POST_NEW: // 新发表按钮
                convertView = inflater.inflate(R.layout.timeline_post_new, null);
                viewHolder.postNewLayout = (LinearLayout) convertView.findViewById(R.id.activity_timeline_new_post);
                break;
            case ITEM_TYPE_SUBJECT_STANDARD: // 标准科目条目
                convertView = inflater.inflate(R.layout.timeline_subject_standard, null);
                viewHolder.tvMessage = (EmojiconTextView) convertView.findViewById(R.id.activity_timeline_header_item_tv); //留言
                viewHolder.progressBar = (SectorProgressBar) convertView.findViewById(R.id.activity_timeline_header_item_progress_bar); // 进度条
                viewHolder.tvSubject = (TextView) convertView.findViewById(R.id.activity_timeline_header_item_title_tv); // 科目
                break;
            case ITEM_TYPE_START_NEXT_SUBJECT: // 开启下一科目
                // This layout reuses the view ids of the standard subject row, so the same holder
                // fields serve both.
                convertView = inflater.inflate(R.layout.timeline_start_next_subject, null);
                viewHolder.tvMessage = (EmojiconTextView) convertView.findViewById(R.id.activity_timeline_header_item_tv); //留言
                viewHolder.tvSubject = (TextView) convertView.findViewById(R.id.activity_timeline_header_item_title_tv); // 科目
                // getView sets the alpha again on every bind, so a recycled row follows the
                // current status.
                if(CarApplication.userProfileInfo.iExamStatus == -1) { // 所有考试通过
                    convertView.setAlpha(1);
                }
                break;
            case ITEM_TYPE_ACTIVITY: // 活动类型
                convertView = inflater.inflate(R.layout.timeline_activity, null);
                viewHolder.tvMoreImages = (TextView) convertView.findViewById(R.id.timeline_content_item_more_image_tv); // 大于一张图片时显示
                viewHolder.tvMessage = (EmojiconTextView) convertView.findViewById(R.id.activity_timeline_content_item_message_tv); // 留言
                viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.activity_timeline_content_item_message_img); // 图片
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.activity_timeline_content_item_date_tv); // 日期
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.activity_timeline_content_item_time_tv); // 时间
                viewHolder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.timeline_content_item_more_image_layout); // 照片包布局
                viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.activity_timeline_content_item_message);
                viewHolder.tvLocation = (TextView) convertView.findViewById(R.id.activity_timeline_content_item_location_tv);
                break;
            case ITEM_TYPE_PROGRESS:
                convertView = inflater.inflate(R.layout.timeline_progress, null);
                viewHolder.tvDate = (TextView) convertView.findViewById(R.id.activity_timeline_content_item_date_tv); // 日期
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.activity_timeline_content_item_time_tv); // 时间
                viewHolder.tvMinute = (TextView) convertView.findViewById(R.id.progress_minute_tv);
                viewHolder.tvMiles = (TextView) convertView.findViewById(R.id.progress_miles_tv);
                viewHolder.minutesLayout = (LinearLayout) convertView.findViewById(R.id.timeline_progress_minutes_layout);
                viewHolder.milesLayout = (LinearLayout) convertView.findViewById(R.id.timeline_progress_miles_layout);
                viewHolder.tvMilesText = (TextView) convertView.findViewById(R.id.progress_miles_text_tv);
                viewHolder.tvMinuteText = (TextView) convertView.findViewById(R.id.progress_minute_text_tv);
                viewHolder.tvDivider = (TextView) convertView.findViewById(R.id.timeline_progress_divider_tv);
                break;
            default:
                throw new IllegalArgumentException("illegal_argment_exception");
        }
        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Fills one row from the item at position. Every block is guarded by a null test on its holder
     * field, which lets this one method serve all five row types.
     */
    private void setViewHolder(final int position, ViewHolder viewHolder) {
        final LearnStateDataStruct item = lstData.get(position);
        if(viewHolder.postNewLayout != null) {
            viewHolder.postNewLayout.setOnClickListener(newPostListener);
        }
        // Only start-next rows get the dialog listener on their message text. Standard rows also
        // have tvMessage, but views recycle only within a type, so they never receive this
        // listener.
        if(getItemViewType(position) == ITEM_TYPE_START_NEXT_SUBJECT && viewHolder.tvMessage != null) {
            viewHolder.tvMessage.setOnClickListener(startNextListener);
        }
        if(viewHolder.tvMessage != null) {
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
            // When the text fails MathUtils.isStringLegal, the message view is set to GONE, so it
            // takes no space, instead of being left blank.
            if(MathUtils.isStringLegal(item.strMessage)) {
                viewHolder.tvMessage.setVisibility(View.VISIBLE);
                viewHolder.tvMessage.setText(item.strMessage); // text
            } else {
                viewHolder.tvMessage.setVisibility(View.GONE);
            }
        }
        if(viewHolder.imgPhoto != null) {
            // Only the first URI is shown as the thumbnail. item.lstUri is read here without a
            // null test, so activity items need a non-null list. With an empty list or an unusable
            // first entry, the whole photo layout is hidden.
            if(item.lstUri.size() > 0 && MathUtils.isStringLegal(item.lstUri.get(0))) {
                viewHolder.photoLayout.setVisibility(View.VISIBLE);
                viewHolder.imgPhoto.setVisibility(View.VISIBLE);
                UiUtils.setImageSrc(item.lstUri.get(0), R.drawable.car_image_place_holder, viewHolder.imgPhoto); // photo
            } else {
                viewHolder.photoLayout.setVisibility(View.GONE);
            }
        }
        if(viewHolder.tvDate != null) {
            viewHolder.tvDate.setText(item.strDate); // date
        }
        if(viewHolder.tvTime != null) {
            viewHolder.tvTime.setText(item.strTime); // time
        }
        if(viewHolder.tvSubject != null) {
            viewHolder.tvSubject.setText(item.strSubject); // subject,科目
        }
        if(viewHolder.progressBar != null) {
            viewHolder.progressBar.setPercentage(item.ratio); // 进度百分比
        }
        // The more-images marker appears only for two or more URIs; for example, 3 URIs show it
        // and 1 hides it. The thumbnail's click listener opens the gallery with the full list.
        if(viewHolder.tvMoreImages != null) {
            if(viewHolder.imgPhoto != null && item.lstUri != null) {
                if(item.lstUri.size() > 1) {
                    viewHolder.tvMoreImages.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvMoreImages.setVisibility(View.GONE);
                }
                setClickPhoto(viewHolder.imgPhoto, item.lstUri);
            } else {
                viewHolder.tvMoreImages.setVisibility(View.GONE);
            }
        }
        // Duration: 0 hides the block, values under 60 show whole minutes, and larger values show
        // hours to one decimal. For example, 45 shows "45" 分钟, and 90 gives 90 / 60.0, shown as
        // "1.5" 小时. String.format uses the default locale, so the decimal mark depends on the
        // device.
        if(viewHolder.tvMinute != null && viewHolder.tvMinuteText != null) {
            if (item.iMinutes == 0) {
                viewHolder.minutesLayout.setVisibility(View.GONE);
            } else if (item.iMinutes < 60) {
                viewHolder.minutesLayout.setVisibility(View.VISIBLE);
                viewHolder.tvMinute.setText(item.iMinutes + "");
                viewHolder.tvMinuteText.setText("分钟");
            } else {
                viewHolder.minutesLayout.setVisibility(View.VISIBLE);
                viewHolder.tvMinute.setText(String.format("%.1f", item.iMinutes / 60.0F));
                viewHolder.tvMinuteText.setText("小时");
            }
        }
        // Distance: 0 hides both the block and the divider, values under 1000 show meters, and
        // larger values show kilometers to one decimal; for example, 2500 shows "2.5" 千米. The
        // divider is visible only when both minutes and miles are non-zero.
        if(viewHolder.tvMiles != null && viewHolder.tvMilesText != null) {
            if(item.iMiles == 0) {
                viewHolder.tvDivider.setVisibility(View.GONE);
                viewHolder.milesLayout.setVisibility(View.GONE);
            } else if(item.iMiles < 1000) {
                if(item.iMinutes == 0) {
                    viewHolder.tvDivider.setVisibility(View.GONE);
                } else {
                    viewHolder.tvDivider.setVisibility(View.VISIBLE);
                }
                viewHolder.milesLayout.setVisibility(View.VISIBLE);
                viewHolder.tvMiles.setText(item.iMiles + "");
                viewHolder.tvMilesText.setText("米");
            } else {
                if(item.iMinutes == 0) {
                    viewHolder.tvDivider.setVisibility(View.GONE);
                } else {
                    viewHolder.tvDivider.setVisibility(View.VISIBLE);
                }
                viewHolder.milesLayout.setVisibility(View.VISIBLE);
                viewHolder.tvMiles.setText(String.format("%.1f", item.iMiles / 1000.0F));
                viewHolder.tvMilesText.setText("千米");
            }
        }
        // Location follows the same rule as the message text and is hidden when the string fails
        // the check.
        if(viewHolder.tvLocation != null) {
            if(MathUtils.isStringLegal(item.strLocation)) {
                viewHolder.tvLocation.setVisibility(View.VISIBLE);
                viewHolder.tvLocation.setText(item.strLocation);
            } else {
                viewHolder.tvLocation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the confirm-dialog text for an exam status. Statuses 1 to 3 ask the user to confirm
     * finishing that subject, 4 says all exams are passed, and any other value gives an empty
     * string.
     */
    private static String getSubjectInfo(int examStatus) {
        String subjectInfo;
        switch (examStatus) {
            case 1:
                subjectInfo = "确定完成科目一的学习";
                break;
            case 2:
                subjectInfo = "确定完成科目二的学习";
                break;
            case 3:
                subjectInfo = "确定完成科目三的学习";
                break;
            case 4:
                subjectInfo = "你已经通过所有考试啦！";
                break;
            default:
                subjectInfo = "";
                break;
        }
        return subjectInfo;
    }

    /**
     * Callback for OpenNextTask. It ignores data and errCode and raises the shared iExamStatus by
     * one, except at 4, where it becomes -1 to mark all exams passed; for example, 2 becomes 3 and
     * 4 becomes -1. It then notifies statusChangeListener, so rows drawn afterwards use the new
     * status.
     */
    private INotifyCommon openSubjectListener = new INotifyCommon() {

        @Override
        public void notifyChange(Object data, int errCode) {
            if(4 != CarApplication.userProfileInfo.iExamStatus) {
                CarApplication.userProfileInfo.iExamStatus++;
                statusChangeListener.onStatusChange();
            } else {
                CarApplication.userProfileInfo.iExamStatus = -1;
                statusChangeListener.onStatusChange();
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int errCode) {

        }
    };

    /**
     * Per-row cache of child views. A field stays null when the row's layout does not contain that
     * view.
     */
    class ViewHolder {
        LinearLayout postNewLayout; // new post button
        LinearLayout contentLayout;
        TextView tvMoreImages;
        RelativeLayout photoLayout;
        TextView tvDate;
        TextView tvTime;
        ImageView imgPhoto;
        SectorProgressBar progressBar; //进度条
        EmojiconTextView tvMessage; // 留言
        TextView tvSubject; // 科目
        TextView tvMinute;
        TextView tvMinuteText;
        TextView tvMiles;
        TextView tvMilesText;
        TextView tvLocation;
        LinearLayout minutesLayout;
        LinearLayout milesLayout;
        TextView tvDivider;
    }

    /**
     * The request code Constants.NEW_POST sends the post screen's result back to the hosting
     * Activity's onActivityResult.
     */
    private View.OnClickListener newPostListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, BlogNewActivity.class);
            mContext.startActivityForResult(intent, Constants.NEW_POST);
            CarApplication.animEnterBottomToTop(mContext);
        }
    };

    /**
     * Reads the shared status when tapped. At -1 (all exams passed) nothing happens. Otherwise a
     * confirmation dialog is shown, and only its positive button starts OpenNextTask. A status
     * outside 1 to 4 still shows the dialog, but with an empty message.
     */
    private View.OnClickListener startNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            int curStatus = CarApplication.userProfileInfo.iExamStatus;
            if(-1 != curStatus) {
                String strMessage = getSubjectInfo(curStatus);
                builder.setMessage(strMessage);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getNextSubject is read when the button is pressed; for example, status 3
                        // requests subject 4. The result comes back through openSubjectListener.
                        OpenNextTask openNextTask = new OpenNextTask(openSubjectListener, getNextSubject());
                        openNextTask.execute();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    };

    /**
     * Replaces any earlier listener on the recycled ImageView, so a tap opens the gallery with the
     * current row's URIs. The list is copied into a new ArrayList because the Intent extra takes
     * an ArrayList, sent under "photo_url".
     */
    private void setClickPhoto(ImageView imageView, final List<String> lstUrl) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GalleryActivity.class);
                List<String> url = new ArrayList<String>();
                url.addAll(lstUrl);
                intent.putStringArrayListExtra("photo_url", (ArrayList<String>)url);
                mContext.startActivity(intent);
            }
        });

    }

    /**
     * Returns the subject after the current status. Values below 4 give status + 1 (for example, 1
     * gives 2), and 4 or more give -1.
     */
    private int getNextSubject() {
        if(CarApplication.userProfileInfo.iExamStatus < 4) {
            return CarApplication.userProfileInfo.iExamStatus + 1;
        } else {
            return -1;
        }
    }
}
