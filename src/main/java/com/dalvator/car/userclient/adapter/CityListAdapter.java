/*
 * Lists cities for the user to pick. Each row has its own click handler, which writes the chosen
 * city's name and ad code to shared preferences through CarApplication.basicCache and then ends
 * the hosting activity with RESULT_OK. The choice travels only through those preferences, not
 * through the result intent.
 */
package com.dalvator.car.userclient.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.CityInfoDataStruct;

import java.util.List;

/**
 * 城市列表适配器。点击城市后保存城市名和编码，返回上一页
 */
public class CityListAdapter extends BaseAdapter {
    private static final String TAG = "CityListAdapter";
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Must not be null, since getCount and getView read it directly.
     */
    private List<CityInfoDataStruct> lData;

    public CityListAdapter(Activity activity, List<CityInfoDataStruct> data) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        lData = data;
    }

    /**
     * 替换显示的列表，调用者随后notifyDataSetChanged
     */
    public void setData(List<CityInfoDataStruct> data) {
        // Keeps the reference as given; changes show after the caller's next notifyDataSetChanged.
        lData = data;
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
        final CityInfoDataStruct item = lData.get(position);
        if (convertView == null) {
            // Recycled rows are reused as they are; only new rows are inflated.
            convertView = mInflater.inflate(R.layout.switch_city_list_item, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.switch_city_list_item_name_tv);
        tvName.setText(item.strName);
        // Set on every bind, so a recycled row saves the city it currently shows, not the one it
        // was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarApplication.basicCache.WriteSharedPreferences("CACHE_CITY_NAME", item.strName);
                CarApplication.basicCache.WriteSharedPreferences("CACHE_AD_CODE", item.strAdCode);
                // No data intent is attached; the choice lives only in the two preferences written
                // above.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
                CarApplication.animExitTopToBottom(mActivity);
            }
        });
        return convertView;
    }
}
