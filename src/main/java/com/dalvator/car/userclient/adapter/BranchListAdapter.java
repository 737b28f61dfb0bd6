/*
 * Lists school branches, each with its name, distance and a call button, and shows at most
 * Constants.BRANCH_LIST_DISPLAY_LIMIT rows until setCount changes the count. getView recycles rows
 * through a ViewHolder stored under a keyed tag. It re-attaches both click listeners on every
 * bind, so a recycled row acts on its current branch. Tapping the title opens SchoolDetailActivity
 * for the branch id, and tapping the phone icon opens the dialer or shows a toast when there is no
 * number.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.SchoolDetailActivity;
import com.dalvator.car.userclient.datastruct.BranchListDataStruct;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.List;

public class BranchListAdapter extends BaseAdapter {
    private static final String TAG = "BranchListAdapter" ;
    private LayoutInflater mInflater;
    private Context mContext;
    private List<BranchListDataStruct> lData;
    /**
     * Number of rows reported to the ListView. It starts as the list size capped at the display
     * limit and can be changed by setCount.
     */
    private int iSize;

    public BranchListAdapter(Context context, List<BranchListDataStruct> lBranchInfo) {
        this.mContext = context;
        this.lData = lBranchInfo;
        mInflater = LayoutInflater.from(context);
        iSize = lData.size() <= Constants.BRANCH_LIST_DISPLAY_LIMIT ? lData.size() : Constants.BRANCH_LIST_DISPLAY_LIMIT;
    }

    @Override
    public int getCount() {
        return iSize;
    }

    /**
     * The count must not exceed lData.size(), because getView reads lData.get(position) for every
     * position below it. The ListView sees the new count only after notifyDataSetChanged.
     */
    public void setCount(int count) {
        this.iSize = count;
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
        final BranchListDataStruct item = lData.get(position);
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.school_detail_branch_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.branch_list_item_title_tv);
            viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.branch_list_item_distance_tv);
            viewHolder.imgCall = (ImageView) convertView.findViewById(R.id.branch_list_item_tel_img);
            viewHolder.branchLayout = (LinearLayout) convertView.findViewById(R.id.branch_list_item_title_layout);
            // The holder is stored under a keyed tag, which leaves the plain tag free. setTag(int,
            // Object) requires that key to be a resource id.
            convertView.setTag(R.id.branch_list_item_tag_view, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.id.branch_list_item_tag_view);
        }
        viewHolder.tvTitle.setText(item.strName); //分公司名称
        // MathUtils.getDistanceString builds the distance text from this branch's latitude and
        // longitude.
        viewHolder.tvDistance.setText(MathUtils.getDistanceString(item.dLatitude, item.dLongitude)); // 距离
        setPhoneClickListener(viewHolder.imgCall, item.strTel); // 电话
        setInfoClickListener(viewHolder.branchLayout, item.lId); // 详情
        return convertView;
    }

    private class ViewHolder {
        ImageView imgCall;
        TextView tvTitle;
        TextView tvDistance;
        LinearLayout branchLayout;
    }

    private void setInfoClickListener(View view, final long branchId) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                intent.putExtra("school_detail_extra_id", branchId);
                mContext.startActivity(intent);
            }
        });
    }

    private void setPhoneClickListener(View view, final String tel) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number that fails the check shows a toast instead of starting the dialer.
                if(!MathUtils.isStringLegal(tel)) {
                    Toast.makeText(mContext, "号码不存在", Toast.LENGTH_SHORT).show();
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is involved.
                    String uri = "tel:" + tel;
                    Log.i(TAG, uri);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    mContext.startActivity(intent);
                }
            }
        });
    }


}
