/*
 * Looks up nearby schools and returns them to an INotifySchoolList listener. The caller's
 * SchoolListRequestParam supplies paging, a position, a range and a sort value. doInBackground
 * posts them, reads "retcode" and parses the "data" array into SchoolListDataStruct items. The
 * listener is held weakly, so a closed screen is not kept in memory, and a collected listener gets
 * no callback.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifySchoolList;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 驾校列表任务
 */
public class SchoolListTask extends AsyncTask<SchoolListRequestParam, Void, List<SchoolListDataStruct>> {
    private static final String TAG = "SchoolListTask";

    private WeakReference<INotifySchoolList> listener;
    /**
     * Stays 0 if the reply cannot be parsed as JSON.
     */
    private int retCode = 0;

    public SchoolListTask(INotifySchoolList caller) {
        this.listener = new WeakReference<INotifySchoolList>(caller);
    }

    @Override
    protected List<SchoolListDataStruct> doInBackground(SchoolListRequestParam... params) {
        // All values are appended as plain text without encoding, with longitude before latitude.
        // For example, offset 0 and limit 10 start the body with "offset=0&limit=10".
        String strParam = "offset=" + params[0].lOffset + "&limit=" + params[0].iLimit + "&longitude=" + params[0].dLongitude
                + "&latitude=" + params[0].dLatitude + "&range=" + params[0].lRange + "&sort=" + params[0].sort;
        Log.i(TAG, "request param:" + strParam);

        String strData = HttpUtils.sendPost(Constants.SCHOOL_LIST_POST_URL, strParam);

        List<SchoolListDataStruct> lSchoolProfile = null;

        try {
            JSONObject jsonData = new JSONObject(strData);
            retCode = jsonData.getInt("retcode");


            // A reply without a "data" array throws, which leaves the list null even though
            // retCode has already been set.
            lSchoolProfile = SchoolListDataStruct.parseJsonData(jsonData.getJSONArray("data"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lSchoolProfile;
    }

    @Override
    protected void onPostExecute(List<SchoolListDataStruct> lSchoolProfile) {
        INotifySchoolList listener = this.listener.get();
        if (null != listener)
            listener.NotifyChange(lSchoolProfile, retCode);
    }
}
