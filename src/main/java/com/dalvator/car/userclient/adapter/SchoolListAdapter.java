/*
 * Shows an in-memory list of driving schools in a ListView and reuses each row view through a
 * holder kept in its tag. getView inflates the row layout only when no recycled view is offered,
 * stores a ViewHolder under a tag key, and on every call fills it from lData at that position via
 * setItemData. The row count is kept in iCount, separate from the list itself. The constructor
 * sets it to the list's size, and setCount can change it, after which the caller must call
 * notifyDataSetChanged. iCount must not exceed lData's size, or getView will index past the end of
 * the list.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

/**
 * 驾校列表适配器
 *
 */
public class SchoolListAdapter extends BaseAdapter {
    private static final String TAG = "SchoolListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SchoolListDataStruct> lData;
    /**
     * The row count reported to the list view; it can differ from lData.size() once setCount has
     * been called.
     */
    private int iCount;

    /**
     * adapter构造函数
     *
     * @param context context
     * @param data    data
     */
    public SchoolListAdapter(Context context, List<SchoolListDataStruct> data) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.lData = data;
        // Takes the size at construction time, so items later added to the caller's list stay
        // hidden until setCount is called again.
        setCount(lData.size());
    }


    @Override
    public int getCount() {
        return iCount;
    }

    /**
     * 设置要显示的子项数目，必须在外部设置后调用notifyDataSetChanged才能有效
     *
     * @param count 显示的子项的数目
     */
    public void setCount(int count) {
        iCount = count;
    }

    @Override
    public Object getItem(int position) {
        return lData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // With a null parent, the layout_ attributes on the XML root are not applied.
            convertView = mInflater.inflate(R.layout.school_list_item, null);
            // 初始化view holder
            viewHolder = initViewHolder(convertView);
            // The holder is stored under a key id, not the plain tag, so it must be read back with
            // that same key.
            convertView.setTag(R.id.school_list_item_tag_view, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.id.school_list_item_tag_view);
        }

        // 填充数据
        setItemData(viewHolder, position);
        return convertView;
    }


    private class ViewHolder {
        ImageView imgLogo;
        TextView tvTitle;
        TextView tvDistance;
        TextView tvAddress;
        TextView tvFee;
        TextView tvPassRate;
        RatingBar pbProgress;
        TextView tvScore;
    }

    /**
     * 初始化view holder
     */
    private ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgLogo = (ImageView) convertView.findViewById(R.id.school_list_item_logo_img);
        viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.school_list_item_title_tv);
        viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.school_list_item_distance_tv);
        viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.school_list_item_address_tv);
        viewHolder.tvFee = (TextView) convertView.findViewById(R.id.school_list_item_fee_tv);
        viewHolder.tvPassRate = (TextView) convertView.findViewById(R.id.school_list_item_pass_rate_tv);
        viewHolder.pbProgress = (RatingBar) convertView.findViewById(R.id.school_list_item_rating);
        viewHolder.tvScore = (TextView) convertView.findViewById(R.id.school_list_item_score_tv);
        return viewHolder;
    }


    /**
     * 给view填充数据
     */
    private void setItemData(ViewHolder viewHolder, int position) {

        SchoolListDataStruct item = lData.get(position);
        UiUtils.setImageSrc(item.strLogo, R.drawable.global_default_img_icon, viewHolder.imgLogo);

        // Distance arrives already formatted on the item instead of being computed from
        // coordinates.
        viewHolder.tvDistance.setText(item.strDistance);

        setStringText(item.strTitle, viewHolder.tvTitle);
        setStringText(item.strAddress, viewHolder.tvAddress);

        viewHolder.pbProgress.setRating((float) item.dScore);
        // Uses the same one-decimal format with the score unit as the collect list, e.g. 3.96
        // shows as "4.0分".
        viewHolder.tvScore.setText(String.format("%.1f", item.dScore) + "分");

        viewHolder.tvFee.setText(getPrice(item.iPrice));

        viewHolder.tvPassRate.setText(getPassRate(item.dPassRate));

    }

    /**
     * 格式化费用
     *
     * @param price
     * @return
     */
    private String getPrice(int price) {
        // Zero means no quote is available; otherwise 2500, for example, shows as "¥2500".
        if (0 == price) {
            return "暂无报价";
        } else {
            return "¥" + price;
        }
    }

    /**
     * 格式化通过率
     *
     * @param passRate
     * @return
     */
    private String getPassRate(double passRate) {
        // Only an exact 0.0 counts as missing data.
        if (0 == passRate) {
            return "通过率：暂无数据";
        } else {
            return "通过率:" + MathUtils.convertFormat(passRate);
        }
    }


    /**
     * 给文字控件设置文字
     */
    private void setStringText(String text, TextView view) {
        // Rejected text falls back to a default picked by view id; accepted text gets that view's
        // prefix.
        if (!MathUtils.isStringLegal(text)) {// 非法字符
            setDefaultText(text, view);
        } else {
            String strPreFix = getPrefix(view.getId());
            view.setText(strPreFix + text);
        }
    }

    /**
     * 获得字段前缀
     */
    private String getPrefix(int id) {
        String strPrefix = "";
        switch (id) {// 根据id设置前缀
            case R.id.school_list_item_title_tv:
                strPrefix = "";
                break;
            case R.id.school_list_item_address_tv:
                strPrefix = "";
                break;
            case R.id.school_list_item_fee_tv:
                strPrefix = "¥ ";
                break;
            case R.id.school_list_item_pass_rate_tv:
                strPrefix = "通过率：";
                break;
            default:
                strPrefix = "";
        }

        return strPrefix;
    }

    /**
     * 设置默认字段
     */
    private void setDefaultText(String text, TextView view) {
        // An address that is rejected leaves the view blank instead of showing a default string.
        if (!MathUtils.isStringLegal(text)) {// 非法字符
            switch (view.getId()) {// 根据id设置默认文字
                case R.id.school_list_item_title_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_title_default));
                    break;
                case R.id.school_list_item_address_tv:
                    view.setText("");
                    break;
                case R.id.school_list_item_fee_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_fee_default));
                    break;
                case R.id.school_list_item_pass_rate_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_pass_rate_default));
                    break;
                default:
                    // Any other view id throws, so only the four listed views may be passed here.
                    throw new IllegalArgumentException("illegal_argment_exception");
            }
        }
    }
}
