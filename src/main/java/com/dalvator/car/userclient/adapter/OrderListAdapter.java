/*
 * Binds a list of driving-practice orders to rows of an Android list, where each row's status
 * decides its colours, its visible sections and its action buttons. getView inflates or recycles a
 * row and setViewData fills it, delegating to the status lookups, setCoachInfo and setClickCancel.
 * The row's buttons start dialler, coach-detail and comment activities on the host Activity, or
 * run an OrderUpdateTask. When a finish or cancel update succeeds, notifyInterface.updateStatus()
 * is called so the owner can reload the data behind this adapter.
 */
package com.dalvator.car.userclient.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.CoachDetailActivity;
import com.dalvator.car.userclient.activity.CommitCommentActivity;
import com.dalvator.car.userclient.datastruct.OrderItemDataStruct;
import com.dalvator.car.userclient.datastruct.OrderUpdateDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.interfaces.INotifyUpdateStatus;
import com.dalvator.car.userclient.task.OrderUpdateTask;
import com.dalvator.car.userclient.ui.CircleImageView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {
	
	private static final String TAG = "OrderListAdapter";
	
	/**
	 * Typed as Activity rather than Context because the comment flows call startActivityForResult,
	 * so results go back to this host's onActivityResult.
	 */
	private Activity mContext;
	/**
	 * Called after a successful finish or cancel so the owner can reload the orders.
	 */
	private INotifyUpdateStatus notifyInterface;
	private LayoutInflater mInflater;
	/**
	 * Holds the caller's list reference, not a copy; changes made to that list show up here after
	 * the owner calls notifyDataSetChanged.
	 */
	private List<OrderItemDataStruct> lData;
	/**
	 * True for the history screen; only changes whether the call icon shows on finished, cancelled
	 * or commented orders.
	 */
	private boolean bHistory;
	
	public OrderListAdapter(Activity ctxActivity, INotifyUpdateStatus t_notifyInterface, 
			List<OrderItemDataStruct> data, boolean t_bHistory) {
		mContext = ctxActivity;
		notifyInterface = t_notifyInterface;
		mInflater = LayoutInflater.from(ctxActivity);
		lData = data;
		bHistory = t_bHistory;
	}
	
	@Override
	public int getCount() {
		return lData.size();
	}

	@Override
	public Object getItem(int position) {
		return lData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view; its holder is stored under a
		// keyed tag so later binds skip the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.order_list_item, null);
			ViewHolder viewHolder = initViewHolder(convertView);
			convertView.setTag(R.id.order_list_tag_view, viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag(R.id.order_list_tag_view);
		// Every bind resets text, visibility and listeners, because a recycled row still carries
		// the state of whichever order it showed before.
		setViewData(viewHolder, position);
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views, grouped as they appear in the row layout from top to bottom.
	 */
	private class ViewHolder {
		// top
		TextView tvId;
		TextView tvStatus;
		TextView tvTitle;
		TextView tvStartTime;
		TextView tvPrice;
		TextView tvLocation;
		
		// middle
		RelativeLayout vCoachInfo;
		LinearLayout vCoachBrief;
		CircleImageView imgPhoto;
		TextView tvCoachName;
		TextView tvCoachBelong;
		ImageView imgCall;
		
		// push
		LinearLayout vPushInfo;
		TextView tvPushNum;
		TextView tvPushText;
		
		// bottom
		TextView tvEndTime;
		TextView tvCancelOrder;
		TextView tvComment;
	}
	
	private ViewHolder initViewHolder(View vItem) {
		ViewHolder viewHolder = new ViewHolder();

		/** top view */
		viewHolder.tvId = (TextView) vItem.findViewById(R.id.order_list_item_id_tv);
		viewHolder.tvStatus = (TextView) vItem.findViewById(R.id.order_list_item_status_tv);
		viewHolder.tvTitle = (TextView) vItem.findViewById(R.id.order_list_item_title_tv);
		viewHolder.tvStartTime = (TextView) vItem.findViewById(R.id.order_list_item_start_time_tv);
		viewHolder.tvPrice = (TextView) vItem.findViewById(R.id.order_list_item_price_tv);
		viewHolder.tvLocation = (TextView) vItem.findViewById(R.id.order_list_item_location_tv);
		
		// middle view
		viewHolder.vCoachInfo = (RelativeLayout) vItem.findViewById(R.id.order_list_item_coach_info);
		viewHolder.vCoachBrief = (LinearLayout) vItem.findViewById(R.id.order_list_item_coach_brief_layout);
		viewHolder.imgPhoto = (CircleImageView) vItem.findViewById(R.id.order_list_item_coach_photo);
		viewHolder.tvCoachName = (TextView) vItem.findViewById(R.id.order_list_item_coach_name_tv);
		viewHolder.tvCoachBelong = (TextView) vItem.findViewById(R.id.order_list_item_coach_belong_tv);
		viewHolder.imgCall = (ImageView) vItem.findViewById(R.id.order_list_item_coach_phone_img);
		
		// push Info view
		viewHolder.vPushInfo = (LinearLayout) vItem.findViewById(R.id.order_list_item_push_info);
		viewHolder.tvPushNum = (TextView) vItem.findViewById(R.id.order_list_item_push_num_tv);
		viewHolder.tvPushText = (TextView) vItem.findViewById(R.id.order_list_item_push_text_tv);
		
		// bottom view
		viewHolder.tvEndTime = (TextView) vItem.findViewById(R.id.order_list_item_bottom_time_tv);
		viewHolder.tvCancelOrder = (TextView) vItem.findViewById(R.id.order_list_item_bottom_cancel_tv);
		viewHolder.tvComment = (TextView) vItem.findViewById(R.id.order_list_item_comment_tv);
		
		return viewHolder;
	}
	
	/**
	 * Precondition: strExamType and strPriceType must be non-null, since equals is called on them.
	 * A status outside the known constants makes isOrderActive throw.
	 */
	private void setViewData(ViewHolder viewHolder, int position) {
		final OrderItemDataStruct item = lData.get(position);
		int iColor = getItemColor(item.iStatus);
		viewHolder.tvId.setText("订单编号："+item.lId);
		viewHolder.tvStatus.setText(getStatusString(item.iStatus));
		viewHolder.tvStatus.setBackgroundResource(iColor);
		// Only "2" picks the first title; any other value, including unexpected ones, gets the
		// second.
		viewHolder.tvTitle.setText(item.strExamType.equals("2")?"科目二陪练":"科目三陪练");
		viewHolder.tvTitle.setTextColor(mContext.getResources().getColor(iColor));
		viewHolder.tvStartTime.setText(item.strStartTime);
		// Example: iPrice 120 with BY_HOUR and fDuration 5400 gives "¥ 120 * 1.5" followed by the
		// hours unit. With BY_OCCUR it gives just "¥ 120".
		viewHolder.tvPrice.setText("¥ "+item.iPrice+getPriceType(item.strPriceType, item.fDuration));
		viewHolder.tvLocation.setText(item.strPickLocation);
		
		setCoachInfo(viewHolder, item);
		// This tag is not read here; the coach-brief click handler uses the captured item instead.
		viewHolder.vCoachBrief.setTag(item.lCoachId);
		
		// push info, shown for waiting orders (0, 1, 6)
		if (item.iStatus == Constants.INT_PUSHING || 
				item.iStatus == Constants.INT_NEW ||
				item.iStatus == Constants.INT_PUSHED) {
			viewHolder.vPushInfo.setVisibility(View.VISIBLE);
			viewHolder.tvPushText.setText("已推送");
			if (item.iStatus == Constants.INT_NEW) {
				// A new order reports zero pushes whatever lPushNum holds.
				viewHolder.tvPushNum.setText("0");
			} else {
				viewHolder.tvPushNum.setText(""+item.lPushNum);
			}
		} else {
			viewHolder.vPushInfo.setVisibility(View.GONE);
		}
		
		// comment 
		if (item.iStatus == Constants.INT_FINISHED_BY_STU) {
			viewHolder.tvComment.setVisibility(View.VISIBLE);
			viewHolder.tvComment.setText("待评价");
			// The order id is boxed into a Long under a keyed tag, so the shared listeners can
			// tell which row was clicked.
			viewHolder.tvComment.setTag(R.id.order_list_order_id, item.lId);
			viewHolder.tvComment.setOnClickListener(clickCommentListener);
		} else if (item.iStatus == Constants.INT_ACCEPTED){
			viewHolder.tvComment.setVisibility(View.VISIBLE);
			viewHolder.tvComment.setText("完成订单");
			viewHolder.tvComment.setTag(R.id.order_list_order_id, item.lId);
			viewHolder.tvComment.setOnClickListener(clickFinishListener);
		} else {
			viewHolder.tvComment.setVisibility(View.GONE);
		}
		
		// bottom view
		if (isOrderActive(item.iStatus)) {
			viewHolder.tvEndTime.setVisibility(View.GONE);
			viewHolder.tvCancelOrder.setVisibility(View.VISIBLE);
			String strText = "<u>取消订单</u>";
			viewHolder.tvCancelOrder.setText(Html.fromHtml(strText));
			viewHolder.tvCancelOrder.setTextColor(mContext.getResources().getColor(R.color.car_gray));
			viewHolder.tvCancelOrder.setTag(R.id.order_list_order_id, item.lId);
			// Attached on every bind so the dialog text matches this row's current status.
			setClickCancel(viewHolder, item.iStatus);
		} else {
			viewHolder.tvEndTime.setVisibility(View.VISIBLE);
			viewHolder.tvEndTime.setText(item.strEndTime);
			viewHolder.tvCancelOrder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * get order status String
	 * @param iStatus - order status
	 * @return status text
	 */
	private String getStatusString(int iStatus) {
		// Fallback text kept for any status not listed below.
		String strStatus = "异常";
		switch (iStatus) {

			case Constants.INT_NEW:
				strStatus = "等待推送";
				break;
			case Constants.INT_PUSHING:
			case Constants.INT_PUSHED:
				strStatus = "等待中";
				break;
			case Constants.INT_ACCEPTED:
				strStatus = "已接单";
				break;
			case Constants.INT_FINISHED_BY_STU:
				strStatus = "已完成";
				break;
			case Constants.INT_STU_CANCEL:
			case Constants.INT_COACH_CANCEL:
				strStatus = "已取消";
				break;
			case Constants.INT_COMMENTED:
				strStatus = "已评论";
				break;
			default:
				break;
		}
		
		return strStatus;
	}
	
	/**
	 * get color by status
	 * @param iStatus status
	 * @return color resource id
	 */
	private int getItemColor(int iStatus) {
		// Unknown statuses keep this main colour. The result is a color resource id, used both as
		// a background resource and for a text colour.
		int iColor = R.color.car_main_color;
		switch (iStatus) {

			case Constants.INT_NEW:
			case Constants.INT_PUSHING:
			case Constants.INT_PUSHED:
				iColor = R.color.car_orange;
				break;
			case Constants.INT_ACCEPTED:
				iColor = R.color.car_blue;
				break;
			case Constants.INT_FINISHED_BY_STU:
				iColor = R.color.car_black;
				break;
			case Constants.INT_STU_CANCEL:
			case Constants.INT_COMMENTED:
			case Constants.INT_COACH_CANCEL:
				iColor = R.color.car_gray_4;
				break;
			default:
				break;
		}
		return iColor;
	}
	
	/**
	 * get price type
	 * @param strPriceType type
	 * @param fDur time in seconds
	 * @return price suffix text
	 */
	private String getPriceType(String strPriceType, float fDur) {
		// fDur is in seconds; it is divided by 3600 and shown with one decimal, for example 5400
		// gives "1.5".
		String strPrice = "";
		if (strPriceType.equals("BY_HOUR")) {
			strPrice = " * "+String.format("%.1f", fDur/3600f)+"小时";
		} else if (strPriceType.equals("BY_OCCUR")){
			
		} else {
			// Any other price type aborts binding of the row with this exception.
			throw new IllegalArgumentException("illegal_argment_exception");
		}
		
		return strPrice;
	}
	
	/**
	 * set coach info
	 * @param viewHolder item views
	 * @param item data
	 */
	private void setCoachInfo(ViewHolder viewHolder, final OrderItemDataStruct item) {
		// Sets which coach sections are visible. The default case changes nothing, but an unknown
		// status throws later in isOrderActive anyway.
		switch (item.iStatus) {
			case Constants.INT_NEW:
			case Constants.INT_PUSHING:
			case Constants.INT_PUSHED:
				viewHolder.vCoachInfo.setVisibility(View.GONE);
				break;
			case Constants.INT_ACCEPTED:
				viewHolder.imgCall.setVisibility(View.VISIBLE);
				viewHolder.vCoachInfo.setVisibility(View.VISIBLE);
				break;
			case Constants.INT_FINISHED_BY_STU:
			case Constants.INT_STU_CANCEL:
			case Constants.INT_COMMENTED:
			case Constants.INT_COACH_CANCEL:
				// A zero coach id means no coach was ever assigned, for example an order cancelled
				// while it was still waiting, so the coach block is hidden.
				if (item.lCoachId != 0){
					if (bHistory) {
						viewHolder.imgCall.setVisibility(View.GONE);
					} else {
						viewHolder.imgCall.setVisibility(View.VISIBLE);
					}
					viewHolder.vCoachInfo.setVisibility(View.VISIBLE);
				} else {
					viewHolder.vCoachInfo.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}

		// Photo, name and school are set even when the block is hidden, so a recycled row never
		// shows another order's coach.
		UiUtils.setImageSrc(item.strPhoto,
				R.drawable.frame_index_order_content_face_default,
				viewHolder.imgPhoto);
		
		viewHolder.tvCoachName.setText(item.strName);
		viewHolder.tvCoachBelong.setText(item.strBelongsToSchool);
		viewHolder.imgCall.setImageResource(getCallImage(item.iStatus));
		// The mobile number travels in the plain tag and is read back by clickPhoneListener.
		viewHolder.imgCall.setTag(item.strMobile);
		viewHolder.imgCall.setOnClickListener(clickPhoneListener);
		
		// A new listener is made each bind so it captures this row's item for the coach id and uid
		// extras.
		viewHolder.vCoachBrief.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CoachDetailActivity.class);
				intent.putExtra("coach_detail_extra_id", item.lCoachId);
				intent.putExtra("coach_detail_extra_uid", item.lCoachUid);
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * get images
	 * @param iStatus status
	 * @return drawable resource id
	 */
	private int getCallImage(int iStatus) {
		// The status is ignored; every row gets the same icon.
		return R.drawable.order_list_item_coach_phone_blue;
	}
	
	/**
	 * Shared by all rows; it reads the number from the clicked view's tag.
	 */
	private View.OnClickListener clickPhoneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strMobile = (String)v.getTag();
			if (MathUtils.isStringLegal(strMobile)) {
				String strcmds = "tel:" + strMobile;
				Log.i(TAG, strcmds);
				// ACTION_DIAL only opens the dialler with the number filled in, so the user still
				// has to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(strcmds));
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, "无号码信息", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener clickCommentListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CommitCommentActivity.class);
			intent.putExtra("comment_extra_orderid", ((Long)v.getTag(R.id.order_list_order_id)).longValue());
			intent.putExtra("comment_extra_type", Constants.COMMENT_TYPE_ORDER);
			// The request code lets the host Activity recognise the comment screen's result.
			mContext.startActivityForResult(intent, Constants.COMMIT_COMMENT_REQUEST);
		}
	};
	
	private View.OnClickListener clickFinishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			OrderUpdateTask updateTask =
					new OrderUpdateTask(finishOrderListener, new OrderUpdateDataStruct((Long)v.getTag(R.id.order_list_order_id), "FINISHED_BY_STU"));
			updateTask.execute(new Void[0]);
		}
	};
	
	/**
	 * Receives the result of the finish task. Non-success results are ignored with no message, and
	 * the Map overload does nothing.
	 */
	private INotifyCommon finishOrderListener = new INotifyCommon() {
		
		@Override
		public void notifyChange(Object object, int resultValue) {
			if (Constants.TASK_SUCCESS == resultValue) {
				// Expects the task to pass back the order id as a Long; the dialog's confirm
				// button needs it to open the comment screen.
				final long orderId = (Long)object;
				Log.i(TAG, "完成订单成功, object");
				Toast.makeText(mContext, "完成订单成功", Toast.LENGTH_SHORT).show();
				// Refreshes the list before the dialog opens, so the row is already redrawn when
				// the user chooses whether to comment.
				notifyInterface.updateStatus();
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle("评价订单");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, CommitCommentActivity.class);
						intent.putExtra("comment_extra_orderid", orderId);
						intent.putExtra("comment_extra_type", Constants.COMMENT_TYPE_ORDER);
						mContext.startActivityForResult(intent, Constants.COMMIT_COMMENT_REQUEST);
						dialog.dismiss();
					}
				});
				
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setMessage("现在去评价订单吧");
				dialog.show();
			}
		}
		
		@Override
		public void notifyChange(Map<String, Object> mData, int resultValue) {
		}
	};
	
	/**
	 * Handles a successful cancel the same way through either overload, since the task may report
	 * through either one.
	 */
	private INotifyCommon cancelOrderListener = new INotifyCommon() {
		
		@Override
		public void notifyChange(Object object, int resultValue) {
			if (Constants.TASK_SUCCESS == resultValue) {
				Log.i(TAG, "取消订单成功，object");
				Toast.makeText(mContext, "取消订单成功", Toast.LENGTH_SHORT).show();
				notifyInterface.updateStatus();
			}
		}
		
		@Override
		public void notifyChange(Map<String, Object> mData, int resultValue) {
			if (Constants.TASK_SUCCESS == resultValue) {
				Log.i(TAG, "取消订单成功，map");
				Toast.makeText(mContext, "取消订单成功", Toast.LENGTH_SHORT).show();
				notifyInterface.updateStatus();
			}
		}
	};
	
	private void setClickCancel(ViewHolder viewHolder, final int iStatus) {
		viewHolder.tvCancelOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Kept so the confirm button reads the order id from the clicked view's tag at
				// confirm time.
				final View cancelView = v;
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle("取消订单");
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrderUpdateTask updateTask = 
								new OrderUpdateTask(cancelOrderListener, 
										new OrderUpdateDataStruct((Long)cancelView.getTag(R.id.order_list_order_id), "CANCELED_BY_STU"));
						updateTask.execute(new Void[0]);
						dialog.dismiss();
					}
				});
				
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// Accepted orders get a stronger warning, because cancelling one affects the
				// user's future orders.
				if (iStatus == Constants.INT_ACCEPTED) {
					dialog.setMessage("取消订单，会影响用户发单，是否确认取消订单？");
				} else {
					dialog.setMessage("确定取消订单？");
				}
				dialog.show();
			}
		});
	}
	
	/**
	 * if order is on, 0, 1, 2, 6 is true, else is false
	 * @param iStatus order status
	 * @return whether the order is active
	 */
	private boolean isOrderActive(int iStatus) {
		// Waiting and accepted orders count as active, and cancelled, finished or commented ones
		// do not. Any other value throws, which ends the row bind in setViewData.
		boolean bRet;
		switch(iStatus) {
		case Constants.INT_NEW:
		case Constants.INT_PUSHING:
		case Constants.INT_PUSHED:
		case Constants.INT_ACCEPTED:
			bRet = true;
			break;
		case Constants.INT_STU_CANCEL:
		case Constants.INT_FINISHED_BY_STU:
		case Constants.INT_COACH_CANCEL:
		case Constants.INT_COMMENTED:
			bRet = false;
			break;
		default:
			throw new IllegalArgumentException("illegal_argment_exception");
		}
		return bRet;
	}
}
