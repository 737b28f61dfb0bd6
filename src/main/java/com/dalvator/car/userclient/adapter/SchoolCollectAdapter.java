/*
 * Feeds a list of saved driving schools from a database Cursor, one row per school, with an edit
 * mode that shows a selection mark on each row. CursorAdapter calls newView to inflate a row and
 * bindView to fill it. bindView reads every column by name into a SchoolListDataStruct,
 * setItemData writes the logo, text and rating, and setSelectImg shows or hides the mark.
 * Selection flags live in the caller's lSelectArray, indexed by cursor position, so while edit
 * mode is on that list must have an entry for every row the cursor holds. updateEdit switches the
 * mode and redraws the visible rows.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.SchoolDetailActivity;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.utils.ButtonClickUtils;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

/**
 * 驾校收藏适配器
 *
 */
public class SchoolCollectAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Owned by the caller and shared with it: entry i belongs to cursor row i and is read without
     * a bounds check whenever edit mode is on.
     */
    private List<Boolean> lSelectArray;
    /**
     * Assigned only in the constructor, so it keeps pointing at the first cursor even if the base
     * class is later given another one.
     */
    private Cursor cursor;

    //是否进入编辑状态
    private Boolean bEdit = false;

    /**
     * adapter构造函数
     *
     * @param context
     * @param c
     * @param lSelectArray
     */
    public SchoolCollectAdapter(Context context, Cursor c, List<Boolean> lSelectArray) {
        super(context, c);
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.lSelectArray = lSelectArray;
        this.cursor = c;
    }

    /**
     * 设置编辑状态并刷新
     *
     * @param bEdit 是否编辑状态
     */
    public void updateEdit(Boolean bEdit) {
        this.bEdit = bEdit;
        // Makes the list rebind every visible row, so setSelectImg applies the new mode straight
        // away.
        notifyDataSetChanged();
    }

    /**
     * newView是被CursorAdapter使用的方法,用来创建列表里面的一个视图，数据并不绑定在这里，所以里面做的事情很少
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; parent still supplies the
        // layout params for the root.
        return mLayoutInflater.inflate(R.layout.school_list_item, parent, false);
    }


    /**
     * bindView重用newView方法返回的view对象，填充不同的数据
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SchoolListDataStruct item = null;

        // The base class has already moved the cursor to the row being bound, and this position is
        // also the index into lSelectArray.
        int position = cursor.getPosition();
        // Each column is looked up by name on every bind, and getColumnIndexOrThrow raises
        // IllegalArgumentException if the query did not select it.
        long lId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        double dLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("school_longitude"));
        double dLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("school_latitude"));
        double dPassRate = cursor.getDouble(cursor.getColumnIndexOrThrow("pass_rate"));
        double dScore = cursor.getDouble(cursor.getColumnIndexOrThrow("score"));
        int iCoachAmount = cursor.getInt(cursor.getColumnIndexOrThrow("coach_amount"));
        int iCarAmount = cursor.getInt(cursor.getColumnIndexOrThrow("car_amount"));
        int iIsBranch = cursor.getInt(cursor.getColumnIndexOrThrow("is_branch"));
        int iPrice = cursor.getInt(cursor.getColumnIndexOrThrow("fee"));

        String strLogo = cursor.getString(cursor.getColumnIndexOrThrow("logo_url"));
        String strTitle = cursor.getString(cursor.getColumnIndexOrThrow("school_title"));
        String strName = cursor.getString(cursor.getColumnIndexOrThrow("school_name"));
        String strAddr = cursor.getString(cursor.getColumnIndexOrThrow("school_address"));

        // Packs the row into the same struct the in-memory school list uses, so the shared
        // formatting helpers apply. An empty string fills the one slot no column is read for.
        item = new SchoolListDataStruct(lId, strName, strAddr, dLongitude, dLatitude,
                iCoachAmount, iCarAmount, dPassRate, strLogo, iIsBranch, strTitle, "", iPrice, dScore);

        // 初始化view holder
        ViewHolder viewHolder = initViewHolder(view);

        // 填充数据
        setItemData(viewHolder, item, position);
        // The selection mark depends only on bEdit and lSelectArray at this position, not on the
        // item built above.
        setSelectImg(viewHolder, position);
    }

    /**
     * 初始化view holder
     */
    private ViewHolder initViewHolder(View convertView) {
        // A new holder is built on every bind and never stored in the view's tag, so each bind
        // repeats all the findViewById lookups.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgSelect = (ImageView) convertView.findViewById(R.id.user_collection_list_item_delete_select);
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
    private void setItemData(ViewHolder viewHolder, SchoolListDataStruct item, int position) {
        setItemLogo(item.strLogo, viewHolder);

        // Distance is computed from the school's coordinates each time a row is bound, not read
        // from a stored string.
        viewHolder.tvDistance.setText(MathUtils.getDistanceString(item.dLatitude, item.dLongitude));

        setStringText(item.strTitle, viewHolder.tvTitle);
        setStringText(item.strAddress, viewHolder.tvAddress);

        // The score drives both the rating bar (cast to float) and a one-decimal label, e.g. 4.25
        // shows as "4.3分". The format uses the default locale, so the decimal separator may be a
        // comma.
        viewHolder.pbProgress.setRating((float) item.dScore);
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
        // Only a price of exactly 0 counts as "no quote". Any other value, including a negative
        // one, gets a yen sign, e.g. 3800 becomes "¥3800".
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
        // The exact comparison with 0 means only a stored 0.0 shows the no-data text. Any other
        // value is formatted by MathUtils.convertFormat.
        if (0 == passRate) {
            return "通过率：暂无数据";
        } else {
            return "通过率:" + MathUtils.convertFormat(passRate);
        }
    }


    /**
     * Holds a row's child views so the fill methods can reach them through fields.
     */
    private class ViewHolder {
        ImageView imgLogo;
        TextView tvTitle;
        TextView tvDistance;
        TextView tvAddress;
        TextView tvFee;
        TextView tvPassRate;
        RatingBar pbProgress;
        TextView tvScore;
        ImageView imgSelect;

    }

    /**
     * 设置图像
     */
    private void setItemLogo(String strLogo, ViewHolder viewHolder) {
        // Passes the logo URL, a default drawable and the target ImageView to UiUtils, which fills
        // the image.
        UiUtils.setImageSrc(strLogo, R.drawable.global_default_img_icon, viewHolder.imgLogo);
    }

    /**
     * 给文字控件设置文字
     */
    private void setStringText(String text, TextView view) {
        // Text that MathUtils.isStringLegal rejects goes to the per-view default. Accepted text
        // gets a prefix chosen by view id; for example an address "X" shows as "X" because the
        // address prefix is empty.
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
        // A switch on R.id values needs those ids to be compile-time constants, which they are in
        // an app module but not in an Android library module.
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
        // Repeats the check made in setStringText, so passing acceptable text leaves the view
        // unchanged.
        if (!MathUtils.isStringLegal(text)) {// 非法字符
            switch (view.getId()) {// 根据id设置默认文字
                case R.id.school_list_item_title_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_title_default));
                    break;
                case R.id.school_list_item_address_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_address_default));
                    break;
                case R.id.school_list_item_fee_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_fee_default));
                    break;
                case R.id.school_list_item_pass_rate_tv:
                    view.setText(MathUtils.getStringFromId(R.string.school_list_item_fee_default));
                    break;
                default:
                    // Any view id other than the four listed throws, so callers may pass only the
                    // title, address, fee or pass-rate views.
                    throw new IllegalArgumentException("illegal_argment_exception");
            }
        }
    }

    /**
     * 设置选择图标
     *
     * @param viewHolder view holder
     * @param index      index
     */
    private void setSelectImg(ViewHolder viewHolder, int index) {
        // Rows are recycled, so both branches must set the visibility on every bind. Outside edit
        // mode GONE hides the mark and frees its space.
        if (bEdit) {
            viewHolder.imgSelect.setVisibility(View.VISIBLE);
            // Unboxes the stored flag, so a null entry or an index past the end of the list throws
            // here.
            if (lSelectArray.get(index)) {// 当前为选择状态
                viewHolder.imgSelect.setImageResource(R.drawable.friend_list_radio_ok);
            } else {
                viewHolder.imgSelect.setImageResource(R.drawable.friend_list_radio);
            }
        } else {// 非编辑状态，没有选择图标
            viewHolder.imgSelect.setVisibility(View.GONE);
        }
    }

    /**
     * 为item视图设置点击函数
     *
     * @param view view of view holder
     */
    private void setViewClick(final View view) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ButtonClickUtils.isFastDoubleClick()) {
                    if (bEdit) {// 编辑状态
                        int iIndex = (Integer) view.getTag(R.id.coach_collect_position_tag);
                        lSelectArray.set(iIndex, !lSelectArray.get(iIndex));
                        notifyDataSetChanged();
                    } else {// 查看驾校详情
                        int position = (Integer) view.getTag(R.id.coach_collect_position_tag);
                        cursor.moveToPosition(position);
                        long lSchoolId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                        intent.putExtra("coach_detail_extra_id", lSchoolId);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }
}
