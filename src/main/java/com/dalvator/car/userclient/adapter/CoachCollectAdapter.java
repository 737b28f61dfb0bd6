/*
 * Shows the user's collected coaches from a database cursor. CursorAdapter calls newView to
 * inflate a row and bindView to fill it. bindView reads one coach's columns by name from the
 * cursor's current row, wraps them in CoachCollectDataStruct and writes them into views it looks
 * up on each bind.
 */
package com.dalvator.car.userclient.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.CoachCollectDataStruct;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.List;

public class CoachCollectAdapter extends CursorAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Boolean> lSelectArray;
    private Boolean bEdit = false;
    private Cursor cursor;

    public CoachCollectAdapter(Context context, Cursor c, List<Boolean> lSelectArray) {
        super(context, c);
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.lSelectArray = lSelectArray;
        this.cursor = c;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating against parent without attaching keeps the layout parameters from the XML, and
        // the ListView adds the row itself.
        return mLayoutInflater.inflate(R.layout.activity_collect_coach_item,parent,false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){
        int iPos = cursor.getPosition();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // query behind the cursor must select all six column names read here.
        long lId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        long lUid = cursor.getLong(cursor.getColumnIndexOrThrow("coach_uid"));
        String strPhoto = cursor.getString(cursor.getColumnIndexOrThrow("coach_photo"));
        String strName = cursor.getString(cursor.getColumnIndexOrThrow("coach_name"));
        String strBelong = cursor.getString(cursor.getColumnIndexOrThrow("coach_belong"));
        int iLevel = cursor.getInt(cursor.getColumnIndexOrThrow("coach_level"));
        CoachCollectDataStruct item = new CoachCollectDataStruct(lId, lUid, strName, strPhoto, strBelong, iLevel);
        // A new holder is built and the views are looked up again on every bind, because no holder
        // is kept in the view's tag.
        ViewHolder viewHolder = initViewHolder(view);
        setItemData(viewHolder, item);
    }

    private class ViewHolder {
        ImageView imgSelect;
        ImageView imgPhoto;
        TextView tvName;
        TextView tvBelongTo;
        TextView tvLevel;
    }

    private ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgSelect = (ImageView) convertView.findViewById(R.id.user_collection_list_item_delete_select);
        viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.activity_collect_coach_img);
        viewHolder.tvName = (TextView) convertView.findViewById(R.id.activity_collect_coach_name_tv);
        viewHolder.tvBelongTo = (TextView) convertView.findViewById(R.id.activity_collect_coach_school_tv);
        viewHolder.tvLevel = (TextView) convertView.findViewById(R.id.activity_collect_coach_level_tv);
        return viewHolder;
    }

    private void setItemData(ViewHolder viewHolder, CoachCollectDataStruct item) {
        // R.drawable.my_default_head_img is the placeholder passed to UiUtils for the coach photo.
        UiUtils.setImageSrc(item.strPhoto, R.drawable.my_default_head_img, viewHolder.imgPhoto);
        viewHolder.tvName.setText(item.strName);
        viewHolder.tvBelongTo.setText(item.strBelongTo);
        // The level is wrapped in fixed text; for example, level 4 shows as "好评度:4级".
        viewHolder.tvLevel.setText("好评度:" + item.iLevel + "级");
    }
}
